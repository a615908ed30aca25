/*
 * Tests that analytics events reach VenueService. Venues.sdk() sets up the SDK and the credential
 * whose session ID tags every event. The activity lifecycle is driven through Robolectric's
 * ActivityController, and events are read back from VenueService filtered by that session ID.
 */
package com.dalrorix.sdk;

import com.valueretail.lvv.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import venueservice.VenueService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 23. DalrorixActivityLifecycleCallbacks measures the time in the background with
 * System.currentTimeMillis; instrumenting that class makes the call read Robolectric's clock,
 * which ShadowSystemClock.advanceBy moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalrorix.sdk.DalrorixActivityLifecycleCallbacks")
public class AnalyticsTest {

    @Test
    public void choosingAVenueAndLeavingAndReenteringTheAppReachTheService() throws Exception {
        DalroRix sdk = Venues.sdk();
        // The session ID is read before the lifecycle starts, so only this session's events are
        // counted.
        String session = DalroRix.credential.getSessionID().toString();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Venues.load(sdk, Venues.SLUG, "en");
        app.pause().stop();
        app.restart().resume();
        // Destroyed in the background, the activity is made anew when the user comes back.
        app.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();

        // subList keeps the first six events even if more have arrived.
        List<JSONObject> events = events(session, 6).subList(0, 6);
        assertEquals(Arrays.asList("enteredApp", "selectedVenue", "exitedApp", "enteredApp", "exitedApp", "enteredApp"), names(events));
        assertEquals(Venues.SLUG, events.get(1).getString("venue"));
        for (JSONObject event : events) {
            // Every one of the six events must carry this sdkVersion.
            assertEquals("1.5.0", event.getString("sdkVersion"));
        }
    }

    @Test
    public void theSessionIsRenewedOnlyAfterMoreThanTwoMinutesInTheBackground() throws Exception {
        Venues.sdk();
        String first = DalroRix.credential.getSessionID().toString();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Counts the events already sent, so that only those from the steps below are compared.
        int before = events(first, 1).size();

        // Exactly two minutes is not more than two: the session stays.
        app.pause().stop();
        // Exactly two minutes in the background keeps the session, because only more than two
        // minutes renews it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        app.restart().resume();
        assertEquals(Arrays.asList("exitedApp", "enteredApp"), names(events(first, before + 2).subList(before, before + 2)));
        assertEquals(first, DalroRix.credential.getSessionID().toString());

        app.pause().stop();
        // 121 seconds is over the limit, so resuming starts a new session, and that session's
        // first event is enteredApp.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        app.restart().resume();
        String second = DalroRix.credential.getSessionID().toString();
        assertNotEquals(first, second);
        assertEquals(Arrays.asList("enteredApp"), names(events(second, 1)));
    }

    @Test
    public void eventTextOutsideLatin1ReachesTheServiceIntact() throws Exception {
        Venues.sdk();
        // The venue text is given as Unicode escapes.
        String venue = "vall\u00e9e-\u6751";
        HttpSession.post(DalroRix.credential, "analytics", new JSONObject().put("event", "selectedVenue").put("venue", venue));
        // The raw body must contain the characters themselves in quotes; an escaped or re-encoded
        // form would not match.
        assertTrue(VenueService.analyticsEvents().stream().anyMatch(e -> e.contains("\"" + venue + "\"")));
    }

    /** Waits for at least count events of the session and returns them, oldest first. */
    private static List<JSONObject> events(String session, int count) throws Exception {
        // Each round collects the events whose sessionId matches. Once there are enough, or the 20
        // second deadline has passed, the assertion either passes or fails and lists what arrived.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            List<JSONObject> events = new ArrayList<>();
            for (String body : VenueService.analyticsEvents()) {
                JSONObject event = new JSONObject(body);
                if (session.equals(event.optString("sessionId"))) events.add(event);
            }
            if (events.size() >= count || System.currentTimeMillis() > end) {
                assertTrue("events of " + session + ": " + events, events.size() >= count);
                return events;
            }
            // Waits for one more event than VenueService holds now, with the limit of 100 given to
            // the call.
            VenueService.awaitAnalyticsEvents(VenueService.analyticsEvents().size() + 1, 100);
        }
    }

    private static List<String> names(List<JSONObject> events) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.getString("event"));
        }
        return names;
    }
}
