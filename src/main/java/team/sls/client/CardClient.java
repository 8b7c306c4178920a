package team.sls.client;

import java.security.KeyStore;

import team.sls.log.Logger;
import team.sls.net.HttpClient;
import team.sls.net.SslSocketFactoryBuilder;
import team.sls.tlv.JsonBuilder;
import team.sls.wallet.Ticket;

/**
 * Клиент эмитента: вход по логину и паролю (POST url/login, сессия в cookie), затем билет на
 * выпуск карты (POST url/ticket). Сертификат сервера проверяется по данному хранилищу.
 */
public class CardClient {

	private final String url;
	private final HttpClient client;

	public CardClient(String url, Logger logger, KeyStore trustStore) {
		this.url = url;
		client = new HttpClient(logger, "application/json; charset=utf-8");
		client.setSslSocketFactory(new SslSocketFactoryBuilder().setKeyStore(trustStore).build());
	}

	public void authenticate(String login, String password) {
		JsonBuilder request = new JsonBuilder();
		request.put("login", login);
		request.put("password", password);
		client.setCookie(null).open(url + "/login", "POST", null).send(request);
		client.setCookie(client.connection.getHeaderField("Set-Cookie"));
	}

	public Ticket getTicket() {
		client.open(url + "/ticket", "POST", null).send(new JsonBuilder());
		return new Ticket().fromBundle(new JsonBuilder(client.getResponseBody()));
	}
}
