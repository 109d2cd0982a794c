/*
 * Checks app start-up under Robolectric. When nothing has been registered, the launcher's
 * HomeActivity finishes and opens WelcomeActivity. Registration begun on the welcome screen still
 * completes after that activity is destroyed. Keys stored through the application's KeyChain come
 * back from a new KeyChain, while the raw preference file holds neither the API key nor the
 * private key's base64 text.
 */
package com.pelrinix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.pelrinix.android.encryption.KeyChain;
import com.pelrinix.android.encryption.KeyUtility;
import com.pelrinix.android.prefs.SecurePreferences;
import com.pelrinix.android.ui.WelcomeActivity;
import com.pelrinix.android.ui.home.HomeActivity;

import java.security.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherSendsNewDeviceToWelcomeScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        // Only create() runs, so the finish and the redirect asserted below must both happen
        // during onCreate.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).create().get();

        assertTrue(home.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeScreenLeftBeforeRegistrationAnswers() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.welcome_start_button).performClick();

        // The activity is torn down right after the click, so the test passes only if registration
        // still completes with no activity left.
        welcome.pause().stop().destroy();

        waitFor(() -> app().getKeyChain().isDeviceRegistered());
    }

    @Test
    public void keysSurviveRestartEncryptedAtRest() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        KeyUtility keyUtility = app.getKeyUtility();
        KeyPair device = keyUtility.createECKeyPair();
        KeyPair server = keyUtility.createECKeyPair();
        app.getKeyChain().setDevicePrivateKey(device.getPrivate());
        app.getKeyChain().setDevicePublicKey(device.getPublic());
        app.getKeyChain().setServerPublicKey(server.getPublic());
        app.getKeyChain().setApiKey("api-key-1");

        // Built from new objects rather than the application's own, so it can only see what the
        // first KeyChain persisted in preferences.
        KeyChain reloaded = new KeyChain(new SecurePreferences(app), new KeyUtility());

        assertTrue(reloaded.isDeviceRegistered());
        assertEquals("api-key-1", reloaded.getApiKey());
        assertEquals(device.getPrivate(), reloaded.getDevicePrivateKey());
        // Compares the base64 exports, so the check is on the encoded key rather than on equality
        // of two PublicKey objects.
        assertEquals(keyUtility.exportPublicKeyToBase64EncodedString(server.getPublic()),
                keyUtility.exportPublicKeyToBase64EncodedString(reloaded.getServerPublicKey()));
        // All raw entries of "secure_prefs" as one string; neither secret may appear in it as
        // plain text.
        String stored = app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("api-key-1"));
        assertFalse(stored.contains(keyUtility.exportPrivateKeyToBase64EncodedString(device.getPrivate())));
    }
}
