/*
 * Checks NetworkClient's login against a local JDK HttpServer that each test starts before it runs
 * and stops afterwards. The server's /requestToken handler puts every request body into a queue
 * for the test thread. It answers 200 with a token JSON when the body's password field parses to
 * se"cret, and 401 with plain text otherwise. The server's address goes into the jyenergya.host
 * system property once it is listening. login waits for the callback's outcome and turns it into
 * an "ok:" or "fail:" string, which the tests compare.
 */
package com.welmenix.jyenergya.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkClientTest {
    private HttpServer server;
    /**
     * Carries bodies from the server's handler thread to the test thread. Its capacity is 4, so
     * add would throw on a fifth body that has not been taken.
     */
    private final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs don't clash. Backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/requestToken", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            // The password is compared after JSON parsing, so a quote in it only matches if the
            // client escaped it inside the body.
            boolean right = JsonParser.parseString(body).getAsJsonObject().get("password").getAsString().equals("se\"cret");
            byte[] reply = (right ? "{\"accessToken\":\"a1\"}" : "wrong password").getBytes(StandardCharsets.UTF_8);
            // The fixed length becomes the Content-Length. The token reply {"accessToken":"a1"} is
            // 20 bytes.
            exchange.sendResponseHeaders(right ? 200 : 401, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The address is set only after start(), so it always names a port that is listening.
        System.setProperty("jyenergya.host", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so that a later test never sees the address of a stopped server.
        System.clearProperty("jyenergya.host");
    }

    private String login(String password) throws InterruptedException {
        // Capacity 1 suffices because a single callback fires per call. poll returns null after 10
        // s, so a missing reply fails the assertion instead of hanging.
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        NetworkClient.getInstance().login("alice", password, new NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                results.add("ok:" + response);
            }

            @Override
            public void onFailure(String error) {
                results.add("fail:" + error);
            }
        });
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void loginPostsCredentialsAsJsonAndHandsOnTheReply() throws Exception {
        // The quote in the password tests JSON escaping on the way out. The reply body is expected
        // back unchanged.
        assertEquals("ok:{\"accessToken\":\"a1\"}", login("se\"cret"));
        // take cannot block here: the handler queued the body before it sent the reply that the
        // login call waited for.
        JsonObject sent = JsonParser.parseString(bodies.take()).getAsJsonObject();
        assertEquals("alice", sent.get("username").getAsString());
        assertEquals("se\"cret", sent.get("password").getAsString());
    }

    @Test
    public void loginRejectedHandsOnTheServerText() throws Exception {
        // Expects the 401 reply's plain-text body to arrive as onFailure's error.
        assertEquals("fail:wrong password", login("nope"));
    }
}
