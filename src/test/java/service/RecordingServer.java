/*
 * Runs a JDK HTTP server on a free local port that records each request and answers with the
 * status and body function the test last set. The handler runs on a server thread while tests call
 * answer, url and getRequests from their own, so the shared fields are thread-safe or volatile.
 */
package service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test server on 127.0.0.1 that records each request it receives and answers what the test sets.
 */
public class RecordingServer implements AutoCloseable {

    public record Request(String method, String path, com.sun.net.httpserver.Headers headers, String body) {
    }

    private final    HttpServer                 server;
    private final    List<Request>              requests = new CopyOnWriteArrayList<>();
    private volatile int                        status   = 200;
    private volatile Function<Request, String>  answer   = request -> "";


    //PUBLIC
    public RecordingServer() {
        try {
            // Port 0 lets the system pick a free port, and url() reads the one actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The request is recorded before the reply is sent, so the answer function and any
            // test that already has its response both see it in the list.
            requests.add(request);
            byte[] reply = answer.apply(request).getBytes(StandardCharsets.UTF_8);
            // An empty reply gives length 0, which makes the JDK server use chunked encoding
            // rather than sending no body.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public RecordingServer answer(int status, Function<Request, String> answer) {
        this.status = status;
        this.answer = answer;
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Request> getRequests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
