package com.pelrinix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrinix.android.events.SyncEvent;
import com.pelrinix.android.ui.WelcomeActivity;
import com.pelrinix.stubserver.StubServer;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

/**
 * Starts the stub server once, in-process on an ephemeral port, and points the app at it before
 * Robolectric creates the application.
 */
public abstract class AppTestSupport extends Host {
    protected static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        if (stub == null) {
            stub = StubServer.start(0);
            System.setProperty("pelrinix.server", stub.baseUrl());
        }
    }

    /**
     * Runs what the test left on the main looper (a click re-enables clicks there), then gives the
     * next test an empty event bus.
     */
    @After
    public void resetEventBus() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Registers the device with the stub as a user does, with the welcome screen's start button,
     * and returns the intent of the screen that opens next.
     */
    public static Intent registerDevice() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String before = app().getKeyChain().getApiKey();
        welcome.findViewById(R.id.welcome_start_button).performClick();
        waitFor(() -> app().getKeyChain().isDeviceRegistered() && !app().getKeyChain().getApiKey().equals(before));
        return shadowOf(welcome).getNextStartedActivity();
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

    /** Keeps the SyncEvents posted after it was made. */
    public static class SyncEvents {
        public final List<SyncEvent> events = new ArrayList<>();

        public SyncEvents() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onSyncEvent(SyncEvent event) {
            events.add(event);
        }
    }
}
