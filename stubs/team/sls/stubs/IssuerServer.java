// Stand-in for the card issuer's server (https://wallet-demo.example/Emulation), which can't be
// had: it signs in a login with its password, answers with a ticket signed by its issuer key under
// its own CA, and for a valid ticket answers with the card's data (an additional info built from
// the login, and the Base64 of its image file for a login given one) and a perso script built for
// that login (the PPSE and the EMV applications of the emulated card, see ScpChannel). Its CA,
// TLS and issuer keys are made at each start. Start: see README.
package team.sls.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.digest.base.SHA256Digest;
import team.sls.tlv.Crypto;
import team.sls.tlv.JsonBuilder;
import team.sls.tlv.Tlv;

public class IssuerServer {

	public static final String URL = "https://wallet-demo.example/Emulation";
	private static final long YEAR = 365L * 24 * 3600 * 1000;

	/** The CA that signs the server's TLS and issuer certificates: the wallet's trust anchor for it. */
	public final X509Certificate ca;
	private final KeyPair issuerKeys;
	private final String issuerCertificate;
	private final HttpsServer server;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> images = new HashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> tickets = new ConcurrentHashMap<>();

	/**
	 * @param accounts logins as login:password, or login:password:image-file for a card with that
	 *                 image (read at each issuing)
	 */
	public IssuerServer(int port, String... accounts) throws Exception {
		for (String account : accounts) {
			String[] fields = account.split(":", 3);
			passwords.put(fields[0], fields[1]);
			if (fields.length > 2) {
				images.put(fields[0], fields[2]);
			}
		}
		KeyPair caKeys = keys();
		X500Principal caName = new X500Principal("CN=Wallet Demo CA, O=sls");
		ca = certificate(caName, caKeys, caName, caKeys);
		issuerKeys = keys();
		issuerCertificate = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate(
				new X500Principal("CN=team.sls.*, O=sls"), issuerKeys, caName, caKeys).getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		KeyPair tlsKeys = keys();
		KeyStore tls = KeyStore.getInstance("PKCS12");
		tls.load(null);
		tls.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new Certificate[] {
				certificate(new X500Principal("CN=wallet-demo.example"), tlsKeys, caName, caKeys), ca});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(tls, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/Emulation/login", exchange -> answer(exchange, this::login));
		server.createContext("/Emulation/ticket", exchange -> answer(exchange, this::ticket));
		server.createContext("/Emulation/script", exchange -> answer(exchange, this::script));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(X500Principal subject, KeyPair keys, X500Principal issuer,
			KeyPair issuerKeys) throws Exception {
		long now = System.currentTimeMillis();
		return (X509Certificate) AndroidKeyStoreProvider.certificate(subject, keys.getPublic(), issuer,
				issuerKeys.getPrivate(), BigInteger.valueOf(now), new Date(now - YEAR), new Date(now + YEAR));
	}

	private interface Handler {
		JsonBuilder handle(JsonBuilder request, HttpExchange exchange) throws Exception;
	}

	/** JSON in and out; a failure answers 403 with {"error": message}. */
	private static void answer(HttpExchange exchange, Handler handler) throws IOException {
		JsonBuilder response;
		int status = 200;
		try {
			response = handler.handle(new JsonBuilder(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)), exchange);
		} catch (Throwable e) {
			status = 403;
			response = new JsonBuilder();
			response.put("error", e instanceof ApduCommand ? e.getMessage() : e.toString());
		}
		byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JsonBuilder login(JsonBuilder request, HttpExchange exchange) {
		String login = request.getString("login");
		ApduCommand.check(request.getString("password").equals(passwords.get(login)), "Wrong login or password");
		String session = ByteString.empty().randomBytes(16).toHex();
		sessions.put(session, login);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/Emulation");
		return new JsonBuilder();
	}

	/** A ticket as Ticket.verify checks it: SHA256withRSA over url, time stamp and token. */
	private JsonBuilder ticket(JsonBuilder request, HttpExchange exchange) throws Exception {
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		String login = sessions.get(cookie.replaceAll("^session=([0-9A-F]+).*$", "$1"));
		ApduCommand.check(login != null, "Not signed in");
		String url = URL + "/script";
		long timeStamp = System.currentTimeMillis();
		ByteString token = ByteString.empty().randomBytes(16);
		tickets.put(token.toHex(), login);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(issuerKeys.getPrivate());
		signature.update(ByteString.empty().appendString(url).appendLong(timeStamp).append(token).toByteArray());
		JsonBuilder ticket = new JsonBuilder();
		ticket.put("url", url);
		ticket.put("timeStamp", timeStamp);
		ticket.put("token", token);
		ticket.put("sign", ByteString.fromBytes(signature.sign()));
		ticket.put("issuerAppCertificate", issuerCertificate);
		return ticket;
	}

	/** The card of the ticket's login: its data and its perso script (Base64). */
	private JsonBuilder script(JsonBuilder request, HttpExchange exchange) throws IOException {
		String login = tickets.remove(request.getBytes("token").toHex());
		ApduCommand.check(login != null, "Unknown ticket");
		ByteString hash = new SHA256Digest().digest(ByteString.empty().appendString(login));
		String pan = String.format("5413%012d", hash.sub(0, 6).toNumber() % 1000000000000L);
		long now = System.currentTimeMillis();
		JsonBuilder card = new JsonBuilder();
		card.put("version", 1);
		card.put("script", Base64.getEncoder().encodeToString(persoScript(pan, hash.sub(8, 16)).toByteArray()));
		card.put("cardNumber", pan);
		card.put("issueDate", now);
		card.put("expiryDate", now + 3 * YEAR);
		card.put("toolbarText", "Demo card " + login);
		card.put("toastText", "Demo card payment");
		card.put("primaryColor", 0xFF00695C);
		card.put("backgroundColor", 0xFFE0F2F1);
		card.put("issuerURL", "https://wallet-demo.example");
		card.put("additionalInfo", "Demo account of " + login);
		if (images.containsKey(login)) {
			card.put("cardImage", Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(images.get(login)))));
		}
		return card;
	}

	private static ByteString action(int code, ByteString data) {
		return ByteString.fromLong(code, 4).append(Crypto.join(data));
	}

	/** INSTALL of an instance: package, module and instance AIDs and the install parameters. */
	private static ByteString install(String packageAid, String instanceAid, ByteString params) {
		ByteString pkg = ByteString.fromHex(packageAid);
		return action(0xFFCC0001, Crypto.join(pkg, pkg, ByteString.fromHex(instanceAid), params));
	}

	/**
	 * The card number (0xFF000001: two bytes of format, then the number as shown), the PPSE and the
	 * wallet's three EMV applications, with the login's PAN and AC key.
	 */
	static ByteString persoScript(String pan, ByteString acKey) {
		String[][] applications = {{"A0000004870300", "A000000487030008"},
				{"A0000004879999", "A0000004879999D64370"}, {"A0000004870343", "A000000487034370"}};
		ByteString directory = new ByteString();
		ByteString script = action(0xFF000001, ByteString.fromHex("0001")
				.appendString(pan.substring(0, 4) + " **** **** " + pan.substring(12)));
		for (String[] application : applications) {
			ByteString aid = ByteString.fromHex(application[1]);
			directory.append(Tlv.encode(0x61, Tlv.encode(0x4F, aid), Tlv.encode(0x87, ByteString.of(1))));
			script.append(install(application[0], application[1], ByteString.concat(
					Tlv.encode(0xA5, Tlv.encode(0x50, ByteString.empty().appendString("SLS DEMO")),
							Tlv.encode(0x9F38, ByteString.fromHex("9F37 04"))),
					Tlv.encode(0x82, ByteString.fromHex("1980")),
					Tlv.encode(0x94, ByteString.fromHex("08 01 02 00")),
					Tlv.encode(0x70, Tlv.encode(0x5A, ByteString.fromHex(pan)), Tlv.encode(0x5F34, ByteString.of(1)),
							Tlv.encode(0x9F56, ByteString.fromHex("00007FFFFF0000000000"))),
					Tlv.encode(0x70, Tlv.encode(0x8C, ByteString.fromHex("9F02 06 9F03 06 9F1A 02 95 05 5F2A 02 9A 03 9C 01 9F37 04")),
							Tlv.encode(0x8D, ByteString.fromHex("8A 02 9F37 04"))),
					Tlv.encode(0x9F10, ByteString.fromHex("0110A04003220000000000000000000000FF")),
					Tlv.encode(0xC1, acKey))));
		}
		return ByteString.concat(install("325041592E", "325041592E5359532E4444463031", directory), script);
	}

	/**
	 * Arguments: the port (443 by default), then login:password or login:password:image-file
	 * accounts (demo:demo by default).
	 */
	public static void main(String[] args) throws Exception {
		String[] accounts = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"demo:demo"};
		IssuerServer issuer = new IssuerServer(args.length > 0 ? Integer.parseInt(args[0]) : 443, accounts);
		System.out.println("Issuer stand-in at " + URL + ", its CA:\n-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(issuer.ca.getEncoded()) + "\n-----END CERTIFICATE-----");
	}
}
