package com.dalrorix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Reports app and venue events to the service. Each event is built on the calling thread, so it
 * carries the session ID of that moment, and is posted off the main thread, one event after the
 * other in the order they were made.
 */
class Analytics {
    /**
     * Created on first use. getInstance is synchronized, so threads share one instance.
     */
    private static Analytics instance;

    /**
     * Set by the DalroRix constructor. DalrorixActivityLifecycleCallbacks renews its session ID
     * after more than two minutes in the background. While it is null, events are dropped.
     */
    Credential credential;

    /**
     * The single worker is a daemon thread, so a pending post never keeps the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "dalrorix-analytics");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Analytics() {
    }

    static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * The app came to the foreground.
     */
    void enteredApp() {
        post("enteredApp", null);
    }

    /**
     * The app went into the background.
     */
    void exitedApp() {
        post("exitedApp", null);
    }

    /**
     * A venue was chosen to be loaded.
     */
    void selectedVenue(Venue venue) {
        post("selectedVenue", venue);
    }

    /**
     * Sends {"event": ..., "sessionId": ..., "sdkVersion": ...} plus "venue" (the slug) when a venue
     * is given, to the "analytics" path of the endpoint.
     */
    private void post(String event, Venue venue) {
        // The field is read once, so the null check and the queued post both use the same
        // credential even if the field changes meanwhile.
        final Credential credential = this.credential;
        if (credential == null) {
            return;
        }
        final JSONObject params = new JSONObject();
        try {
            params.put("event", event);
            UUID sessionID = credential.getSessionID();
            // With org.json, putting null removes the key, so a missing session ID leaves
            // "sessionId" out of the event.
            params.put("sessionId", sessionID != null ? sessionID.toString() : null);
            params.put("sdkVersion", credential.getSDKVersion());
            if (venue != null) {
                params.put("venue", venue.getSlug());
            }
        } catch (JSONException e) {
            // An event that cannot be built is dropped. Nothing is queued for it.
            e.printStackTrace();
            return;
        }
        // The single worker thread keeps posts in the order they were made.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpSession.post(credential, "analytics", params);
            }
        });
    }
}
