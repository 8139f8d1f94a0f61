/*
 * Tests the HTTP request classes against a new RecordingServer for each test, checking both what
 * reaches the server and what the returned result exposes. The cases cover path placeholders,
 * repeated headers, JSON and form bodies, each method name, and an error status.
 */
package service.http.request;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import service.RecordingServer;
import service.http.bean.Params;
import service.http.response.HttpResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpRequestTest {

    private RecordingServer server;

    @BeforeEach
    void start() {
        server = new RecordingServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void getSendsPathValuesAndHeadersWithNoBodyAndReadsTheReply() throws IOException {
        server.answer(200, request -> "first line\nsecond line");

        // The test expects :id and :order to be filled in order from setPathVariables, giving
        // /users/7/orders/a1.
        HttpResult result = new HttpGet(server.url("/users/:id/orders/:order"))
                .setPathVariables(7, "a1")
                .addHeader("X-Trace", "one")
                .addHeader("X-Trace", "two")
                .call();

        RecordingServer.Request request = server.getRequests().get(0);
        assertEquals("GET", request.method());
        assertEquals("/users/7/orders/a1", request.path());
        // Both values of the repeated header arrive, in the order they were added.
        assertEquals(List.of("one", "two"), request.headers().get("X-Trace"));
        assertEquals("", request.body());
        assertEquals(200, result.getStatus());
        // The body is 10 + 1 + 11 = 22 bytes, and the upper-case name checks that header lookup
        // ignores case.
        assertEquals("22", result.getHeader("CONTENT-LENGTH"));
        assertNull(result.getHeader("X-Missing"));
        assertEquals("first line\nsecond line", result.getResult());
    }

    @Test
    void postSendsAMapAsJsonAndParamsAsFormText() throws IOException {
        server.answer(200, request -> "{\"id\":5}");
        // A LinkedHashMap keeps insertion order, so the order of the form body asserted below is
        // fixed.
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("scope", "a b&c=d");

        JsonNode reply = new HttpPost(server.url("/items"), Map.of("name", "pen")).getEntity(JsonNode.class);
        String formReply = new HttpPost(server.url("/token"), new Params(form)).call().getResult();

        assertEquals(5, reply.get("id").asInt());
        assertEquals("{\"id\":5}", formReply);
        assertEquals("POST", server.getRequests().get(0).method());
        assertEquals("{\"name\":\"pen\"}", server.getRequests().get(0).body());
        // URL encoding turns the space into +, & into %26 and = into %3D, so the value cannot
        // split into extra form fields.
        assertEquals("grant_type=client_credentials&scope=a+b%26c%3Dd", server.getRequests().get(1).body());
    }

    @Test
    void putAndDeleteSendTheirMethods() throws IOException {
        new HttpPut(server.url("/items/1"), Map.of("name", "pen")).call();
        new HttpDelete(server.url("/items/1")).call();

        assertEquals("PUT", server.getRequests().get(0).method());
        assertEquals("DELETE", server.getRequests().get(1).method());
        // The delete call is expected to send no body.
        assertEquals("", server.getRequests().get(1).body());
    }

    @Test
    void errorStatusMakesCallThrow() {
        server.answer(404, request -> "missing");

        // A 404 answer must surface as an IOException from call rather than as a result.
        assertThrows(IOException.class, () -> new HttpGet(server.url("/missing")).call());
    }
}
