/*
 * Fetches a card configuration from a server over HTTPS and keeps the result as public fields. The
 * constructor gives the JSON HTTP client an SSL socket factory built from the supplied server
 * certificate store. fetchScript posts a Ticket's JSON bundle to the ticket's URL, fills every
 * field from the reply and returns the script. Each call overwrites all fields, so they reflect
 * only the latest response.
 */
package team.sls.wallet;

import static team.sls.ApduCommand.require;

import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;

import team.sls.log.Logger;
import team.sls.net.HttpClient;
import team.sls.net.SslSocketFactoryBuilder;
import team.sls.tlv.JsonBuilder;

public class CardConfig {
	public int    version;
	public String script;
	public String cardImage;
	public String cardNumber;
	public long   issueDate;
	public long   expiryDate;
	public String toolbarText;
	public String toastText;
	public int    primaryColor;
	public int    backgroundColor;
	public String issuerUrl;
	public String issuerLogo;
	public String additionalInfo;
    private HttpClient client;

	public CardConfig(Logger logger, KeyStore serverCertificateStore) {
    	SSLSocketFactory sslFactory = new SslSocketFactoryBuilder()
    		.setKeyStore(serverCertificateStore)
    		.build();
		client = new HttpClient(logger, "application/json; charset=utf-8");
		client.setSslSocketFactory(sslFactory);
    }
	
	public String fetchScript(Ticket request) {
		client.open(request.url, "POST", null);
		client.send(request.toBundle());
		JsonBuilder dom = new JsonBuilder(client.getResponseBody());
		// When a key is absent, version becomes 1 and each string field becomes null. The
		// timestamps and the two colors are read with the getters, which take no default.
		version = dom.optInt("version", 1);
		script = dom.optString("script", null);
		cardImage = dom.optString("cardImage", null);
		cardNumber = dom.optString("cardNumber", null);
		issueDate = dom.getTimestamp("issueDate");
		expiryDate = dom.getTimestamp("expiryDate");
		toolbarText = dom.optString("toolbarText", null);
		toastText = dom.optString("toastText", null);
		primaryColor = dom.getInt("primaryColor");
		backgroundColor = dom.getInt("backgroundColor");
		issuerUrl = dom.optString("issuerURL", null);
		issuerLogo = dom.optString("issuerLogo", null);
		additionalInfo = dom.optString("additionalInfo", null);
		if (script != null) {
			return script;
		} else {
			// With no script in the reply, its error text is passed to require. The null return is
			// reached only if require returns.
			require(dom.getString("error"));
		}
		return null;
	}

}
