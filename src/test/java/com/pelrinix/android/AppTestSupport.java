/*
 * Base for the app tests. It starts one in-process stub server per JVM and points the app at it
 * through a system property before Robolectric builds the application. registerDevice and
 * syncDevice drive the app the way a user would and wait for the results. Answer and SyncEvents
 * capture callbacks and bus events for assertions. After each test, the main looper is drained and
 * the static home and EventBus state is cleared, so tests do not leak into each other.
 */
package com.pelrinix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrinix.android.events.SyncEvent;
import com.pelrinix.android.ui.WelcomeActivity;
import com.pelrinix.android.ui.home.HomeActivity;
import com.pelrinix.stubserver.StubServer;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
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
        // stub is static, so later test classes in the same JVM reuse the first server and its
        // URL.
        if (stub == null) {
            // Port 0 lets the system pick a free port; baseUrl reports the one chosen.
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
        // Home keeps its fetched tests in this static field, and later tests wait for it to become
        // non-null again.
        HomeActivity.securityTests = null;
        // Nulling EventBus's private defaultInstance makes the next getDefault build a fresh bus,
        // dropping every subscriber the test left registered, including any SyncEvents.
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
        // The key before the click is kept, so the wait also covers a device that a previous step
        // already registered: it ends only when the key has changed.
        String before = app().getKeyChain().getApiKey();
        welcome.findViewById(R.id.welcome_start_button).performClick();
        waitFor(() -> app().getKeyChain().isDeviceRegistered() && !app().getKeyChain().getApiKey().equals(before));
        return shadowOf(welcome).getNextStartedActivity();
    }

    /**
     * A registered device whose sensors have all run and uploaded once, while it held a
     * connection open to the stub (so that netstat has a peer to report); returns the sync's end.
     */
    public static SyncEvent syncDevice() throws Exception {
        registerDevice();
        setUpDevice(80, -50);
        // The socket stays open for the whole sync and is closed by try-with-resources after the
        // event is read.
        try (Socket connection = new Socket("127.0.0.1", URI.create(stub.baseUrl()).getPort())) {
            // Made before runAllSensors so that its subscription is already in place when the
            // sync's event is posted.
            SyncEvents sync = new SyncEvents();
            app().runAllSensors();
            deliverScanResults();
            waitFor(() -> !sync.events.isEmpty());
            // Only the first event is returned, even if more arrive later.
            return sync.events.get(0);
        }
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
            // Ends on whichever listener fires first. A null response alone would never satisfy
            // it.
            waitFor(() -> value != null || error != null);
            return this;
        }
    }

    /** Keeps the SyncEvents posted after it was made. */
    public static class SyncEvents {
        public final List<SyncEvent> events = new ArrayList<>();

        public SyncEvents() {
            // Never unregistered; the bus reset after each test drops it.
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onSyncEvent(SyncEvent event) {
            events.add(event);
        }
    }
}
