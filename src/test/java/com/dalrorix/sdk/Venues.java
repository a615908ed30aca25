package com.dalrorix.sdk;

import android.os.Looper;

import com.belsavan.rnmappedin.DalrorixLocation;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import venueservice.VenueService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the SDK tests share: the venue-service stand-in, a DalroRix on the test application, the
 * bridge's location generators, and a wait that runs the main looper while background work goes on.
 */
public final class Venues {
    /**
     * Must be among the venues getVenues returns, or venue() fails with "no venue".
     */
    public static final String SLUG = "value-retail-la-vallee-village";

    /** Tenants, then amenities, as the bridge passes them. */
    public static final LocationGenerator[] GENERATORS = {
            (ByteBuffer data, int index, Venue venue) -> new DalrorixLocation(data, index, venue, "tenant"),
            (ByteBuffer data, int index, Venue venue) -> new DalrorixLocation(data, index, venue, "amenity")
    };

    private Venues() {
    }

    public static DalroRix sdk() {
        // This runs on every sdk() call, so the venue service is started before each SDK instance
        // is built.
        VenueService.start();
        return new DalroRix(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the reference is set, for at most 20 seconds. */
    public static <T> T await(AtomicReference<T> result) {
        long end = System.currentTimeMillis() + 20000;
        // A null result cannot be told apart from no result yet. A callback that completes with
        // null therefore ends in "timed out".
        while (result.get() == null) {
            // Under Robolectric, tasks posted to the main looper run only when it is idled.
            // Without this, results delivered through the main thread would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            // The deadline is checked after idling, so a result set during the last idle still
            // counts. fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // A short pause lets background work progress between idles without spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
    }

    /** The callback's result: the value, or the exception it received. */
    public static <T> DalrorixCallback<T> into(AtomicReference<Object> result) {
        // Success and failure write to the same reference. Callers tell them apart with instanceof
        // Exception.
        return new DalrorixCallback<T>() {
            @Override
            public void onCompleted(T value) {
                result.set(value);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static List<Venue> venues(DalroRix sdk) {
        AtomicReference<Object> result = new AtomicReference<>();
        sdk.getVenues(into(result));
        // If getVenues reported an error, the Exception fails this cast with a ClassCastException.
        return (List<Venue>) await(result);
    }

    public static Venue venue(List<Venue> venues, String slug) {
        for (Venue venue : venues) {
            // The first venue with the slug wins.
            if (venue.getSlug().equals(slug)) return venue;
        }
        throw new AssertionError("no venue " + slug);
    }

    /** Loads the venue with the slug in the language; returns the venue or the error. */
    public static Object load(DalroRix sdk, String slug, String language) {
        AtomicReference<Object> result = new AtomicReference<>();
        // This makes two waits: the venue list first, then the venue itself.
        sdk.getVenue(venue(venues(sdk), slug), language, GENERATORS, into(result));
        return await(result);
    }

    public static Venue load(String language) {
        // An error from loading surfaces here as a ClassCastException, not as the error itself.
        return (Venue) load(sdk(), SLUG, language);
    }

    public static Location location(Venue venue, String name) {
        for (Location location : venue.getLocations()) {
            // The first location with the name wins.
            if (location.getName().equals(name)) return location;
        }
        throw new AssertionError("no location " + name);
    }
}
