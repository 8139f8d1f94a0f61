/*
 * Runs the Spring application with the Skype message and token URLs pointed at one shared
 * RecordingServer. It checks that MessageSkypeService fetches a token with a client_credentials
 * form and sends each message as JSON with a bearer header. It also checks that the service reuses
 * a valid token, replaces an expired one and sends nothing while disabled. Before each test the
 * recorded requests are cleared, and answerWithTokens scripts which token the server hands out.
 */
package service.skype.com;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import service.Application;
import service.RecordingServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DirtiesContext rebuilds the context after each test, so a token kept by the service, or
 * setEnabled(false), does not carry into the next test.
 */
@SpringBootTest(classes = Application.class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class MessageSkypeServiceTest {

    /**
     * The server is static so it exists before DynamicPropertySource runs and can serve every
     * test; it is closed once, in stop.
     */
    private static final RecordingServer server = new RecordingServer();

    @Autowired
    private MessageSkypeService messageService;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("skype.message.url", () -> server.url("/v3/conversations/:id/activities"));
        registry.add("skype.token.token-url", () -> server.url("/token"));
    }

    @BeforeEach
    void clear() {
        // The server outlives each test, so earlier requests are dropped before any counting.
        server.getRequests().clear();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void twoSendsFetchOneTokenAndPostEachMessage() throws IOException {
        String token = token(Instant.now().plusSeconds(3600));
        answerWithTokens(token);

        String reply = messageService.sendMessage("29:1a2b", "Hello");
        messageService.sendMessage("29:1a2b", "Again");

        List<RecordingServer.Request> requests = server.getRequests();
        // One token fetch and two message posts are expected, because the second send reuses the
        // token from the first.
        assertEquals(3, requests.size());
        assertEquals("/token", requests.get(0).path());
        assertEquals("grant_type=client_credentials&client_id=local-client&client_secret=local-secret",
                requests.get(0).body());
        assertEquals("/v3/conversations/29:1a2b/activities", requests.get(1).path());
        assertEquals("Bearer " + token, requests.get(1).headers().getFirst("Authorization"));
        assertEquals(Map.of("type", "message", "text", "Hello"), new ObjectMapper().readValue(requests.get(1).body(), Map.class));
        assertEquals("Bearer " + token, requests.get(2).headers().getFirst("Authorization"));
        // The answer counts requests including the current one, so the first post, which is the
        // second request, gets id 2.
        assertEquals("{\"id\":\"2\"}", reply);
    }

    @Test
    void expiredTokenIsReplacedAndTheNewOneKept() throws IOException {
        String fresh = token(Instant.now().plusSeconds(3600));
        answerWithTokens(token(Instant.now().minusSeconds(60)), fresh);

        messageService.sendMessage("29:1a2b", "Hello");
        messageService.sendMessage("29:1a2b", "Again");

        List<RecordingServer.Request> requests = server.getRequests();
        // The expired first token makes the service fetch again before posting, so both posts
        // carry the fresh token.
        assertEquals(4, requests.size());
        assertEquals("/token", requests.get(1).path());
        assertEquals("Bearer " + fresh, requests.get(2).headers().getFirst("Authorization"));
        assertEquals("Bearer " + fresh, requests.get(3).headers().getFirst("Authorization"));
    }

    @Test
    void tokenWithoutExpIsUsedAsItIs() throws IOException {
        String token = token(null);
        answerWithTokens(token);

        messageService.sendMessage("29:1a2b", "Hello");

        // With no exp claim, the token goes out unchanged on the first post.
        assertEquals("Bearer " + token, server.getRequests().get(1).headers().getFirst("Authorization"));
    }

    @Test
    void disabledSendsNothing() throws IOException {
        messageService.setEnabled(false);

        assertEquals("messaging is disabled!", messageService.sendMessage("29:1a2b", "Hello"));
        assertTrue(server.getRequests().isEmpty());
    }

    // The token server hands out the given tokens in turn, the last one from then on
    private static void answerWithTokens(String... tokens) {
        // The counter is shared across calls on the server thread, and Math.min holds it at the
        // last token; with two tokens, the third /token call gets index min(2, 1) = 1.
        AtomicInteger issued = new AtomicInteger();
        server.answer(200, request -> request.path().equals("/token")
                ? "{\"access_token\":\"" + tokens[Math.min(issued.getAndIncrement(), tokens.length - 1)] + "\"}"
                : "{\"id\":\"" + server.getRequests().size() + "\"}");
    }

    private static String token(Instant expiresAt) {
        // The nanoTime id makes each token distinct even when expiry times match; with null, the
        // third test relies on a token that has no exp.
        return JWT.create().withJWTId(String.valueOf(System.nanoTime())).withExpiresAt(expiresAt)
                .sign(Algorithm.HMAC256("test"));
    }
}
