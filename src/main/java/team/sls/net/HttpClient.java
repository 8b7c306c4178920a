/*
 * Sends one HTTP request per open-then-execute pair and keeps the response status and text.
 * Default headers from the constructor and setCookie are merged with per-call headers in open,
 * which builds the connection; execute or send must follow on the same instance. The request body
 * is written only for POST or PUT, then the status and body are read. Failures and statuses of 400
 * or above go to ApduCommand.error instead of being returned.
 */
package team.sls.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import team.sls.ApduCommand;
import team.sls.log.Logger;
import team.sls.log.NullLogger;
import team.sls.tlv.JsonBuilder;

public class HttpClient {
    public static final String CONTENT_TYPE = "Content-Type";

    public HttpURLConnection connection;
    private SSLSocketFactory sslSocketFactory;
    private String responseBody = "";
    private int responseCode = 0;
    /**
     * Shared by every copy call of this instance, for both the request and the response stream.
     */
    private final byte []buffer = new byte[1024];
    private Logger logger;
    public Map<String, String> headers;
    
    public HttpClient() {
        this(new NullLogger());
    }
    
    public HttpClient(Logger logger) {
        this(logger, "text/plain;charset=utf-8");
    }
    
    /**
     * execute later takes the charset from the text after the first '=', e.g.
     * "text/plain;charset=utf-8" yields "utf-8", so the value needs that part.
     */
    public HttpClient(Logger logger, String contentType) {
        this.logger = logger;
        this.headers = new HashMap<>();
        headers.put(CONTENT_TYPE, contentType);
    }
    
    private void copy(InputStream input, OutputStream output) throws IOException {
        int n = 0;
        // Читаем поток порциями по 1 kb в буфер, потом записываем из буфера в целевой поток
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }
    
    public String getCookie() {
        return headers.get("Cookie");
    }
    
    public HttpClient setCookie(String cookie) {
        if (cookie == null) {
            headers.remove("Cookie");
        } else {
            headers.put("Cookie", cookie);
        }
        return this;
    }
    
    public HttpClient open(String url, String method, Map<String, String> headers) {
        // Per-call headers are added last, so they replace default headers with the same name.
        Map<String, String> fullHeaders = new HashMap<>();
        fullHeaders.putAll(this.headers);
        if (headers != null) {
            fullHeaders.putAll(headers);
        }
        
        try {
            // NO_PROXY makes the connection ignore any system proxy settings.
            connection = (HttpURLConnection)new URL(url).openConnection(Proxy.NO_PROXY);
            // When a factory is set, the connection is cast to HttpsURLConnection, so the URL is
            // then expected to be https.
            if (sslSocketFactory != null) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> kv : fullHeaders.entrySet()) {
                connection.addRequestProperty(kv.getKey(), kv.getValue());
            }
            // Only POST and PUT send a body; for other methods execute ignores its argument.
            connection.setDoOutput(method.equals("POST") || method.equals("PUT"));
            connection.setDoInput(true);
        } catch (IOException e) {
            // On failure the error is reported and this is still returned, so connection is not
            // updated.
            ApduCommand.error(e.toString());
        }
        return this;
    }
    
    public HttpClient setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }
    
    public void send(JsonBuilder json) {
        execute(json.toString());
    }
    
    public String getResponseBody() {
        return responseBody;
    }
    
    public void execute(String body) {
        // open must have been called first to create the connection.
        ApduCommand.check(connection != null, "Сначала нужно установить соединение");
        
        // Only the default header is used here, so a Content-Type passed to open does not change
        // the charset.
        String contentType = headers.get(CONTENT_TYPE);
        if (contentType == null) {
            contentType = "text/plain;charset=utf-8";
        }
        
        try {
            logger.logHighlighted(0xff007f7f, "HTTP request: "+body);
            String charset = contentType.split("=")[1];
            if (connection.getDoOutput()) {
                try (InputStream input = new ByteArrayInputStream(body.getBytes(charset))) {
                    try (OutputStream output = connection.getOutputStream()) {
                        copy(input, output);
                    }
                } catch (IOException e){
                    ApduCommand.error(e.toString());
                }
            }
            
            responseCode = connection.getResponseCode();
            
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                // Statuses of 400 and above are read from the error stream, so their body is still
                // captured. An error status without a body has no error stream and reads as empty.
                try (InputStream is = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    if (is != null) {
                        copy(is, os);
                    }
                    contentType = connection.getContentType();
                    // Uses the server's charset when its content type has one, e.g.
                    // "application/json;charset=utf-8", otherwise the request's charset.
                    responseBody = os.toString(contentType != null && contentType.split("=").length > 1 ? contentType.split("=")[1] : charset);
                }
            }
            logger.logHighlighted(0xff007f7f, "HTTP response: "+responseBody);
            if(responseCode >= 400){
                // For error statuses, an HTML body is replaced by the status message, and a JSON
                // body by its "error" field when present; other types keep the raw body.
                switch(contentType != null ? contentType.split(";")[0] : "text/plain") {
                    case "text/html":
                        responseBody = connection.getResponseMessage();
                        break;
                    case "application/json":
                        responseBody = new JsonBuilder(responseBody).getString("error", responseBody);
                        break;
                }
                ApduCommand.error(responseCode, "HTTP status " + responseCode + " - " + responseBody);
            }
        } catch (Throwable t) {
            ApduCommand.error(t.toString());
        }
    }
}
