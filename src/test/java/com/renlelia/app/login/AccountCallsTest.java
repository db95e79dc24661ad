/*
 * Exercises ConnManager's account requests one after another against the test server and checks
 * each result code and body. Every request gets its own Answer, which records what the callback
 * delivered, and await holds the test until that callback has run. The account scenario is
 * ordered: the account must exist before login, the login key feeds the later calls, and the
 * password change needs the code the server issued. The second test sends raw requests to a
 * throwaway local HTTP server that answers every path with an HTML 502 page.
 */
package com.renlelia.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renlelia.app.AppTestBase;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * ConnManager's account calls against the stand-in server, each with its own result.
 */
public class AccountCallsTest extends AppTestBase {

    private ConnManager api;

    @Before
    public void setUpApi() {
        // A fresh ConnManager for each test, built on the Robolectric application.
        api = new ConnManager(RuntimeEnvironment.getApplication());
    }

    /** What a call answered: its result code and body. */
    private static class Answer extends ConnCallback {
        /**
         * -1 marks that no answer has arrived yet, so await relies on the callback never
         * delivering -1.
         */
        int code = -1;
        JSONObject body;

        @Override
        public void callback(int code, HashMap<String, String> params, JSONObject response) {
            // The body is stored before the code, since await returns as soon as the code changes.
            body = response;
            this.code = code;
        }

        /**
         * Polls until the callback has run and returns this Answer, so a call can be chained
         * straight into its assertions.
         */
        Answer await() {
            waitFor(() -> code != -1);
            return this;
        }
    }

    /**
     * Signs in, checks the answer is OK and echoes the email under person, and returns the apiKey
     * that authenticates later calls.
     */
    private String login(String email, String password) throws Exception {
        Answer login = new Answer();
        api.login(email, password, login);
        assertEquals(ConnManager.API_OK, login.await().code);
        assertEquals(email, login.body.getJSONObject("person").getString("email"));
        return login.body.getString("apiKey");
    }

    @Test
    public void accountLifecycle() throws Exception {
        register("Pablo", "pablo@example.com", "primera");
        Answer taken = new Answer();
        // A second account with an email already in use must be refused with API_AUTH_FAILURE.
        api.createAccount("Otro", "pablo@example.com", "", "otra1", taken);
        assertEquals(ConnManager.API_AUTH_FAILURE, taken.await().code);

        String token = login("pablo@example.com", "primera");
        Answer person = new Answer();
        api.getPerson(token, person);
        assertEquals("Pablo", person.await().body.getString("name"));

        Answer roles = new Answer();
        api.getUserRoles(token, roles);
        // A fresh account has status 0 and no admin role.
        assertEquals(0, roles.await().body.getInt("status"));
        assertFalse(roles.body.getJSONArray("roles").toString().contains("admin"));

        Answer terms = new Answer();
        api.sendTermsAccepted(token, terms);
        assertEquals(ConnManager.API_OK, terms.await().code);

        // Password change through the emailed code; a wrong code is refused.
        Answer code = new Answer();
        api.sendEmailAuthCode("pablo@example.com", code);
        assertEquals(ConnManager.API_OK, code.await().code);
        Answer wrongCode = new Answer();
        // Picks a code that surely differs from the one issued: if the server's code is 000000 it
        // sends 111111, otherwise it sends 000000.
        api.changePassword("pablo@example.com", "segunda", "000000".equals(server.authCodeFor("pablo@example.com")) ? "111111" : "000000", wrongCode);
        assertEquals(ConnManager.API_AUTH_FAILURE, wrongCode.await().code);
        Answer change = new Answer();
        api.changePassword("pablo@example.com", "segunda", server.authCodeFor("pablo@example.com"), change);
        assertEquals(ConnManager.API_OK, change.await().code);

        Answer oldPassword = new Answer();
        // After the change the old password fails with an error in the body, and the new one signs
        // in.
        api.loginWithTag("pablo@example.com", "primera", "login", oldPassword);
        assertEquals(ConnManager.API_AUTH_FAILURE, oldPassword.await().code);
        assertTrue(oldPassword.body.has("error"));
        Answer newPassword = new Answer();
        api.loginWithTag("pablo@example.com", "segunda", "login", newPassword);
        assertEquals(ConnManager.API_OK, newPassword.await().code);

        Answer noKey = new Answer();
        // A key the server never issued is refused.
        api.getPerson("not-a-token", noKey);
        assertEquals(ConnManager.API_AUTH_FAILURE, noKey.await().code);
    }

    /** A gateway in front of the server answers with its own HTML error page: each kind of request still hears back. */
    @Test
    public void anErrorPageThatIsNotJsonReachesTheCaller() throws Exception {
        // Bound to the loopback address with port 0, so the system picks a free port, which is
        // read back when the request URL is built.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", ex -> {
            // Every path gets the same HTML page with status 502, so no response is JSON.
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        try {
            String url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/api/user/warning/1/";
            // A small temporary file of three bytes gives the audio upload something to send.
            File audio = File.createTempFile("clip", ".3gp");
            Files.write(audio.toPath(), new byte[]{1, 2, 3});
            Answer[] answers = {new Answer(), new Answer(), new Answer(), new Answer()};
            // The requests are built and queued directly, one of each kind: a plain POST, a GET, a
            // multipart from a bitmap and a multipart from an audio file.
            api.connSingleton.addToRequestQueue(api.postRequest(url + "validate", new HashMap<>(), answers[0], null));
            api.connSingleton.addToRequestQueue(api.getRequest(url + "comments", new HashMap<>(), answers[1], null));
            api.connSingleton.addToRequestQueue(api.postMultiPartRequestFromBitmap(url + "photo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new HashMap<>(), answers[2], null));
            api.connSingleton.addToRequestQueue(api.postMultiPartRequestFromAudioFile(url + "audio", audio.getPath(), new HashMap<>(), answers[3], null));
            for (Answer answer : answers) {
                // Each must still reach its callback, reported as API_SERVER with a null body.
                assertEquals(ConnManager.API_SERVER, answer.await().code);
                assertNull(answer.body);
            }
        } finally {
            // Stopped in finally with no delay, so the port is released even when an assertion
            // fails.
            gateway.stop(0);
        }
    }
}
