/*
 * Exercises the app's server layer against the stub server: registration, retry after a failed
 * registration, a rebuilt application reading the same stored keys, device scores, and refusal of
 * tampered or unknown requests. Each test registers or fails to register first. It then sends a
 * request through the app's Server, or builds one directly on a fresh Volley queue, and blocks on
 * an Answer that serves as both success and error listener. Some tests point requests at a
 * one-answer local HTTP server from answering, to get replies the stub would not give.
 */
package com.pelrinix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.pelrinix.android.networking.ArtifactJsonObjectRequest;
import com.pelrinix.android.networking.SecureJsonObjectRequest;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.ui.WelcomeActivity;
import com.pelrinix.android.ui.tutorial.TutorialActivity;
import com.pelrinix.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTestSupport {

    @Test
    public void registrationStoresServerKeyAndApiKey() {
        // Returns the intent the registration flow started next.
        Intent next = registerDevice();

        // Exporting the stored server key to base64 must give back exactly the key the stub
        // reports.
        assertEquals(stub.serverKey(), app().getKeyUtility()
                .exportPublicKeyToBase64EncodedString(app().getKeyChain().getServerPublicKey()));
        assertTrue(stub.apiKeys().contains(app().getKeyChain().getApiKey()));
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registrationErrorOffersRetryAndCancel() throws Exception {
        // The port is kept before stopping, so the stub can be restarted where the app's
        // configured URL points.
        int port = URI.create(stub.baseUrl()).getPort();
        // With the stub down, registration fails and the error dialog appears.
        stub.stop();
        WelcomeActivity welcome = registerDeviceExpectingError();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Registration Error", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Restarted before Retry is tapped, so the retried registration succeeds.
        stub = StubServer.start(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().getKeyChain().isDeviceRegistered());
        assertTrue(stub.apiKeys().contains(app().getKeyChain().getApiKey()));
        // After the retry succeeds, the welcome screen moves on to its next activity.
        assertNotNull(shadowOf(welcome).getNextStartedActivity());
    }

    private WelcomeActivity registerDeviceExpectingError() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_start_button).performClick();
        // Waits until a dialog both exists and is showing, not merely until one was created.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return welcome;
    }

    @Test
    public void serverMadeAgainFromSamePreferencesDecryptsReply() throws Exception {
        registerDevice();
        // A second application attached to the same base context, so it reads the preferences the
        // first one stored.
        MainApplication restarted = new MainApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        // attachBaseContext is protected on ContextWrapper and must run before onCreate, hence the
        // reflective call.
        attach.invoke(restarted, app().getBaseContext());
        restarted.onCreate();

        Answer<JSONObject> answer = new Answer<>();
        restarted.getServer().fetchSecurityTests(answer, answer);

        // A non-null value means the reply was decrypted with keys the restarted application
        // loaded.
        assertNotNull(answer.await().value);
        assertEquals("na", answer.value.getJSONObject("jailbreakOrRoot").getString("grade"));
        // The key chain's text form must not reveal the API key or the stored private key string.
        String keys = restarted.getKeyChain().toString();
        assertFalse(keys.contains(restarted.getKeyChain().getApiKey()));
        assertFalse(keys.contains(restarted.getSecurePreferences().getString("PREF_DEVICE_PRIVATE_KEY", null)));
    }

    @Test
    public void globalDeviceScoreIsMeanOfRegisteredDevices() throws Exception {
        // Clears the stub's state so that the mean covers only the two scores produced below.
        stub.reset();
        int notRooted = scoreAfterRootUpload(false);
        int rooted = scoreAfterRootUpload(true);

        Answer<JSONObject> global = new Answer<>();
        app().getServer().fetchGlobalDeviceScore(global, global);

        assertTrue(notRooted > rooted);
        // The global score must be the mean within 0.5; for example, 90 and 40 give 65.0, which
        // accepts 64.5 to 65.5.
        assertEquals((notRooted + rooted) / 2.0, global.await().value.getDouble("score"), 0.5);
    }

    private int scoreAfterRootUpload(boolean rooted) throws Exception {
        // Registration comes first, so the upload and score requests carry the key chain's current
        // API key.
        registerDevice();
        Server server = app().getServer();
        Answer<JSONObject> upload = new Answer<>();
        server.uploadArtifact(rootArtifact(rooted).getBytes(), upload, upload);
        assertNotNull(upload.await().value);
        Answer<JSONObject> score = new Answer<>();
        server.fetchDeviceScore(app(), score, score);
        return score.await().value.getInt("score");
    }

    private static String rootArtifact(boolean rooted) {
        // Only the rooted flag changes between the two artifacts.
        return "{\"status\":\"ok\",\"key\":\"root\",\"schema\":1,\"recordedAt\":1,\"data\":{\"rooted\":" + rooted + "}}";
    }

    @Test
    public void tamperedCiphertextIsRefused() {
        registerDevice();
        Answer<JSONObject> answer = new Answer<>();
        // Built directly, and subclassed so that the body can be altered after the request has
        // produced it.
        ArtifactJsonObjectRequest request = new ArtifactJsonObjectRequest(app().getKeyUtility(), app().getKeyChain(),
                Request.Method.POST, stub.baseUrl() + "protect/mobile/artifact/upload",
                app().getKeyUtility().zlibCompress(rootArtifact(true).getBytes()), answer, answer) {
            @Override
            public byte[] getBody() {
                byte[] body = super.getBody();
                body[4] ^= 1; // inside encrypted_data
                return body;
            }
        };
        Volley.newRequestQueue(app()).add(request);

        // The stub's refusal reaches the error listener, and nothing is stored for the root key.
        assertTrue(answer.await().error.getMessage().contains("does not decrypt"));
        assertNull(stub.artifact(app().getKeyChain().getApiKey(), "root"));
    }

    @Test
    public void unknownApiKeyIsRefused() {
        registerDevice();
        // Resetting after registration leaves the app holding an API key the stub no longer knows,
        // so it answers 401.
        stub.reset();
        Answer<JSONObject> answer = new Answer<>();
        app().getServer().fetchSecurityTests(answer, answer);

        assertEquals(401, answer.await().error.networkResponse.statusCode);
    }

    @Test
    public void uploadAnswersOutsideAnEnvelopeReachTheListeners() throws Exception {
        Answer<JSONObject> plain = new Answer<>();
        // A plain JSON reply with no envelope still reaches the success listener, and this happens
        // before any registration.
        upload(answering(200, "application/json", "{\"status\":\"ok\"}"), plain);
        assertEquals("ok", plain.await().value.getString("status"));

        registerDevice();
        Answer<JSONObject> empty = new Answer<>();
        // After registration, a 500 text reply reaches the error listener with its status code.
        upload(answering(500, "text/plain", "error"), empty);
        assertEquals(500, empty.await().error.networkResponse.statusCode);
    }

    @Test
    public void noContentReachesTheErrorListener() throws Exception {
        registerDevice();
        Answer<JSONObject> answer = new Answer<>();
        // A GET with a null body, answered 204 with nothing in it.
        Volley.newRequestQueue(app()).add(new SecureJsonObjectRequest(app().getKeyUtility(), app().getKeyChain(),
                Request.Method.GET, answering(204, "application/octet-stream", ""), null, answer, answer));

        assertEquals(204, answer.await().error.networkResponse.statusCode);
    }

    private static void upload(String url, Answer<JSONObject> answer) {
        Volley.newRequestQueue(app()).add(new ArtifactJsonObjectRequest(app().getKeyUtility(), app().getKeyChain(),
                Request.Method.POST, url, app().getKeyUtility().zlibCompress(rootArtifact(false).getBytes()), answer, answer));
    }

    /** A server on this machine that gives every request the same answer; returns its URL. */
    private static String answering(int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back for the URL. Backlog 0 uses
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole request body is read before answering, so the client's upload completes.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", type);
            // For HttpServer, -1 means no body follows, which an empty answer such as 204 needs; 0
            // would mean a chunked body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
