/*
 * Runs HttpClient against an in-process HTTP server on a free loopback port. The root context
 * parses the posted JSON. For login "demo" it answers 200 with the login and the request's
 * Content-Type, and for any other login it answers 403 with an error object. /method echoes the
 * HTTP method, and /gone answers 410 with no body.
 */
package team.sls.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.log.NullLogger;
import team.sls.tlv.JsonBuilder;

public class HttpClientTest {

    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back from getAddress when url
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" takes every path no longer context claims, so the url ending in /issuer
        // lands here.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonBuilder request = new JsonBuilder(body);
            // The "" default keeps a missing login from throwing; only the exact value "demo"
            // passes.
            boolean ok = request.optString("login", "").equals("demo");
            // Echoing the request's Content-Type lets the test check the header HttpClient sent.
            byte[] answer = (ok ? "{\"echo\":\"" + request.getString("login") + "\",\"type\":\"" + type + "\"}"
                    : "{\"error\":\"Unknown login\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(ok ? 200 : 403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // the method as the answer, and an error status with no body
        server.createContext("/method", exchange -> {
            byte[] method = exchange.getRequestMethod().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, method.length);
            exchange.getResponseBody().write(method);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            // A length of -1 tells HttpServer that no body follows, so the client gets 410 with
            // empty content.
            exchange.sendResponseHeaders(410, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/issuer";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static JsonBuilder login(String name) {
        JsonBuilder json = new JsonBuilder();
        json.put("login", name);
        return json;
    }

    @Test
    public void postsJsonAndReadsTheAnswer() {
        HttpClient client = new HttpClient(new NullLogger(), "application/json; charset=utf-8");
        client.open(url, "POST", null).send(login("demo"));
        JsonBuilder answer = new JsonBuilder(client.getResponseBody());
        assertEquals("demo", answer.getString("echo"));
        assertEquals("application/json; charset=utf-8", answer.getString("type"));

        // The GET reaches /method, whose answer is the bare method name, not JSON.
        client.open(url.replace("/issuer", "/method"), "GET", null).execute("");
        assertEquals("GET", client.getResponseBody());
    }

    @Test
    public void errorStatusReachesTheCaller() {
        HttpClient client = new HttpClient();
        client.open(url, "POST", null);
        try {
            client.send(login("nobody"));
            fail();
        } catch (ApduCommand e) {
            // The message ends with the status and the JSON error text, and getResponseBody holds
            // that text rather than the raw JSON.
            assertTrue(e.getMessage(), e.getMessage().endsWith("HTTP status 403 - Unknown login"));
            assertEquals("Unknown login", client.getResponseBody());
        }
        try {
            client.open(url.replace("/issuer", "/gone"), "POST", null).execute("{}");
            fail();
        } catch (ApduCommand e) {
            // The 410 carried no body, so nothing follows "- ".
            assertTrue(e.getMessage(), e.getMessage().endsWith("HTTP status 410 - "));
        }
        try {
            // A client that was never opened refuses execute instead of making a request.
            new HttpClient().execute("{}");
            fail();
        } catch (ApduCommand e) {
            assertEquals("Сначала нужно установить соединение", e.getMessage());
        }
    }
}
