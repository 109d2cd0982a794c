package com.pelrinix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrinix.android.ui.WelcomeActivity;
import com.pelrinix.stubserver.StubServer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub server once, in-process on an ephemeral port, and points the app at it before
 * Robolectric creates the application. Each test gets an empty event bus.
 */
public abstract class AppTestSupport {
    protected static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        if (stub == null) {
            stub = StubServer.start(0);
            System.setProperty("pelrinix.server", stub.baseUrl());
        }
    }

    @After
    public void resetEventBus() throws Exception {
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Registers the device with the stub as a user does: the welcome screen's start button. */
    public static WelcomeActivity registerDevice() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String before = app().getKeyChain().getApiKey();
        welcome.findViewById(R.id.welcome_start_button).performClick();
        waitFor(() -> app().getKeyChain().isDeviceRegistered() && !app().getKeyChain().getApiKey().equals(before));
        return welcome;
    }

    /** Both listeners of a request: keeps what arrives. */
    public static class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
        public T value;
        public VolleyError error;

        @Override
        public void onResponse(T response) {
            value = response;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError;
        }

        public Answer<T> await() {
            waitFor(() -> value != null || error != null);
            return this;
        }
    }
}
