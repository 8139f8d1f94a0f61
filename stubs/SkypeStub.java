// Stand-in for the Skype token service and conversation endpoint, for running the back end on this
// machine; it is not the real service. JDK only, on 127.0.0.1:
//     java stubs/SkypeStub.java [port] [token seconds]      (8090 and 3600 when not given)
// POST /token issues a signed JWT for the client credentials that application.properties ships;
// POST /v3/conversations/{id}/activities takes a message with a bearer token it issued and that
// has not expired. It prints one line for each request it handles.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SkypeStub {

    private static final String            CLIENT_ID     = "local-client";
    private static final String            CLIENT_SECRET = "local-secret";

    private static final Map<String, Long> issued        = new ConcurrentHashMap<>();
    private static final AtomicLong        tokenCount    = new AtomicLong();
    private static final AtomicLong        messageCount  = new AtomicLong();
    private static final byte[]            signingKey    = new byte[32];
    private static       long              tokenSeconds;

    static {
        new SecureRandom().nextBytes(signingKey);
    }


    //PUBLIC
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        tokenSeconds = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SkypeStub::handle);
        server.start();
        System.out.println("Skype stand-in listening on http://127.0.0.1:" + port);
    }

    //PRIVATE
    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean post = exchange.getRequestMethod().equals("POST");
        String line;
        if (post && path.length == 2 && path[1].equals("token")) {
            line = token(exchange, body);
        } else if (post && path.length == 5 && path[1].equals("v3") && path[2].equals("conversations")
                && path[4].equals("activities")) {
            line = message(exchange, path[3], body);
        } else {
            line = reply(exchange, 404, "");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + line);
    }

    // Issues a token for the client credentials grant of the known client
    private static String token(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        if (!"client_credentials".equals(form.get("grant_type")) || !CLIENT_ID.equals(form.get("client_id"))
                || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            return reply(exchange, 401, "{\"error\":\"invalid_client\"}");
        }
        long exp = System.currentTimeMillis() / 1000 + tokenSeconds;
        String token = jwt("{\"exp\":" + exp + ",\"jti\":\"" + tokenCount.incrementAndGet() + "\"}");
        issued.put(token, exp);
        return reply(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":" + tokenSeconds
                + ",\"access_token\":\"" + token + "\"}");
    }

    // Takes a message authorized by an issued token whose exp has not passed
    private static String message(HttpExchange exchange, String conversation, String body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long exp = authorization == null || !authorization.startsWith("Bearer ")
                ? null : issued.get(authorization.substring("Bearer ".length()));
        if (exp == null || exp <= System.currentTimeMillis() / 1000) {
            return reply(exchange, 401, "{\"error\":\"invalid_token\"}");
        }
        System.out.println("message to " + conversation + ": " + body);
        return reply(exchange, 200, "{\"id\":\"" + messageCount.incrementAndGet() + "\"}");
    }

    private static String reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        return status + " " + json;
    }

    // A JWT signed with HMAC-SHA256 under a key made at start
    private static String jwt(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
