/*
 * Checks how DalroRix reads its manifest metadata, lists venues with a file cache that falls back
 * when the service fails, and picks a language to load a venue binary. It also covers the ETag
 * cache and its background refresh, one retry for broken data, the geometry queries on decoded
 * venues, cancelling a map build and placing geographic fixes on a map. Each test starts the local
 * venue service through Venues.sdk. Tests that make the service unavailable or stop it restore it
 * in finally blocks, and the @After method also resets availability and any binary override.
 * waitFor polls a condition without running the main looper, so it is used for work done off the
 * main thread, while Venues.await idles the looper for callbacks.
 */
package com.dalrorix.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import com.belsavan.rnmappedin.DalrorixLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import venueservice.VenueService;

import static com.dalrorix.sdk.Venues.SLUG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 13: DalroRix set up from the manifest, the venue list, venue loading and the venue
 * data, against the venue-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueLoadingTest {

    /**
     * Runs after every test, so a test that fails midway cannot leave the service answering errors
     * or serving an overridden binary to the next one.
     */
    @After
    public void serviceBackToNormal() {
        VenueService.setAvailable(true);
        VenueService.overrideBinary("venue-lvv", null);
    }

    @Test
    public void newDalroRixTakesManifestAndResourcesAndTracksActivities() throws Exception {
        // Building the SDK fills the static DalroRix fields read below, such as credential,
        // context and the shader sources.
        Venues.sdk();
        // The service reports its port, and every endpoint is expected to be this same localhost
        // host.
        String host = "localhost:" + VenueService.start().port();
        Credential credential = DalroRix.credential;
        assertEquals(host, credential.getEndpoint());
        assertEquals(host, credential.getSearchEndpoint());
        assertEquals(host, credential.getDalrorixSearchEndpoint());
        assertEquals("lvv-app", credential.getUsername());
        // Basic auth is "Basic " followed by the standard Base64 of username, colon and secret,
        // one pair for the app and one for search.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("lvv-app:lvv-secret".getBytes()), credential.getBasicAuth());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("lvv-search:lvv-search-secret".getBytes()), credential.getSearchAuth());
        assertEquals("3", credential.getDataSchema());
        // The binary URL adds the https scheme and a /binary path to the same host.
        assertEquals("https://" + host + "/binary", credential.getBinaryURL());
        assertTrue(DalroRix.shaderVertex.contains("gl_Position"));
        assertTrue(DalroRix.shaderFragment.contains("gl_FragColor"));
        // A delta of 0 requires the scale to be exactly 0.1f.
        assertEquals(0.1f, DalroRix.mapScale, 0);
        // Analytics holds the very same Credential instance, not an equal copy.
        assertSame(credential, Analytics.getInstance().credential);
        // Secrets whose encoding holds a '+' keep it, as Basic auth reads the standard alphabet.
        Bundle meta = shadowOf(DalroRix.context.getPackageManager()).getInternalMutablePackageInfo(DalroRix.context.getPackageName()).applicationInfo.metaData;
        // The metadata is changed after the SDK was built, so only the Credential constructed next
        // reads the new secrets.
        meta.putString("com.dalrorix.sdk.Password", "lvv~secret");
        meta.putString("com.dalrorix.sdk.SearchSecret", "lvv~secret");
        Credential plus = new Credential(DalroRix.context);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("lvv-app:lvv~secret".getBytes()), plus.getBasicAuth());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("lvv-search:lvv~secret".getBytes()), plus.getSearchAuth());

        // The registered lifecycle callbacks report the activity coming up, in this session.
        VenueService.clearAnalyticsEvents();
        Robolectric.buildActivity(Activity.class).setup();
        // The session is matched as a JSON fragment, so the event must carry both the enteredApp
        // name and this credential's session id.
        String session = "\"sessionId\":\"" + credential.getSessionID() + "\"";
        // waitFor does not idle the main looper, so the event has to be sent off the main thread.
        waitFor(() -> VenueService.analyticsEvents().stream().anyMatch(e -> e.contains("enteredApp") && e.contains(session)));
    }

    @Test
    public void getVenuesListsTheServiceVenues() {
        DalroRix sdk = Venues.sdk();
        // Clearing the request log lets the check below attribute the venue list request to this
        // call alone.
        VenueService.clearRequests();
        List<Venue> venues = Venues.venues(sdk);
        assertEquals(2, venues.size());
        Venue lvv = Venues.venue(venues, SLUG);
        assertEquals("venue-lvv", lvv.id);
        assertEquals("Valley Village", lvv.getName());
        assertEquals(Arrays.asList("en", "fr"), lvv.getSupportedLanguages());
        assertEquals("en", lvv.defaultLanguageCode);
        // The default language is taken per venue, so the second venue's differs from the first.
        assertEquals("fr", Venues.venue(venues, "harbour-point-outlet").defaultLanguageCode);
        assertTrue(VenueService.requests().contains("GET /1/venue"));
    }

    @Test
    public void venueListFallsBackToACacheOfAtMostThirtyDays() throws Exception {
        DalroRix sdk = Venues.sdk();
        // With no cache yet, the 503 answer reaches the callback as a DalroRixException.
        VenueService.setAvailable(false);
        Object noCache = venuesOrError(sdk);
        assertTrue(noCache instanceof DalroRixException);
        assertTrue(((Exception) noCache).getMessage().contains("503"));

        VenueService.setAvailable(true);
        // This successful fetch writes the cache file that the later fallbacks read.
        Venues.venues(sdk);
        VenueService.setAvailable(false);
        // One minute short of 30 days, the cached list is still within its limit.
        ageCacheFiles(TimeUnit.DAYS.toMillis(30) - 60000);
        assertEquals("Valley Village", Venues.venue(Venues.venues(sdk), SLUG).getName());

        // An unreachable service falls back the same way.
        VenueService.stop();
        try {
            // The file was aged just under the limit above, so the stopped service is still
            // covered by the cache.
            assertEquals(2, Venues.venues(sdk).size());
            // 31 days and a minute is past the limit, so the load fails instead of answering from
            // the file.
            ageCacheFiles(TimeUnit.DAYS.toMillis(31) + 60000);
            assertTrue(venuesOrError(sdk) instanceof Exception);
            // The expired list is deleted.
            assertEquals(0, DalroRix.context.getCacheDir().list((dir, name) -> name.startsWith("localhost:")).length);
        } finally {
            // Restarted in finally so that later tests find a running service.
            VenueService.start();
        }
    }

    @Test
    public void getVenueLoadsTheMatchedLanguageAndDecodesTheVenue() {
        DalroRix sdk = Venues.sdk();
        VenueService.clearRequests();
        // fr_FR resolves to fr, as the request path shows: username, venue-binary, data schema 3,
        // language and venue id.
        Venue venue = (Venue) Venues.load(sdk, SLUG, "fr_FR");
        assertTrue(VenueService.requests().contains("GET /binary/lvv-app/venue-binary/3/fr/venue-lvv.bin"));

        assertEquals(Arrays.asList("Rez-de-chaussée", "Premier étage"), names(venue.getMaps()));
        assertEquals(9, venue.getPolygons().length);
        assertEquals(23, venue.coordinates.length);
        assertEquals(Arrays.asList("Escalier mécanique", "Ascenseur"), names(venue.getVortices()));
        assertEquals(8, venue.getCategories().length);
        Location[] locations = venue.getLocations();
        assertEquals(9, locations.length);
        // The bridge generators build tenants before amenities, so index 5 is the last tenant and
        // index 6 the first amenity, and each type string comes from the generator that built it.
        assertEquals("tenant", ((DalrorixLocation) locations[5]).getType());
        assertEquals("amenity", ((DalrorixLocation) locations[6]).getType());

        DalrorixLocation jeweller = (DalrorixLocation) Venues.location(venue, "Bijouterie Feuille d'Argent");
        // locationMap is keyed by location id and holds the same object as the locations array.
        assertSame(jeweller, venue.locationMap.get("t-02"));
        assertEquals("t-02", jeweller.getId());
        assertEquals("LVV-002", jeweller.getExternalId());
        assertEquals("Bagues, colliers et montres.", jeweller.getDescription());
        assertEquals("+33 1 60 42 35 02", jeweller.getPhone());
        // A location with no phone in the data gives null, not an empty string.
        assertNull(((DalrorixLocation) Venues.location(venue, "Maison Jardin Vert")).getPhone());
        DalrorixLocation toilets = (DalrorixLocation) Venues.location(venue, "Toilettes");
        assertEquals("restroom", toilets.getAmenityType());
        assertEquals("Toilettes au rez-de-chaussée.", toilets.getDescription());
        assertEquals("LVV-A01", toilets.getExternalId());
    }

    @Test
    public void languageFallsBackToTwoCharsPrefixSystemLocaleAndVenueDefault() {
        DalroRix sdk = Venues.sdk();
        Venue harbour = Venues.venue(Venues.venues(sdk), "harbour-point-outlet"); // fr, en; default fr
        Locale system = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // Under a US default, en, e and de_DE all resolve to en; de is not offered, so de_DE
            // falls back to the system language.
            assertEquals("en", language(harbour, "en"));
            assertEquals("en", language(harbour, "e"));
            assertEquals("en", language(harbour, "de_DE"));
            Locale.setDefault(Locale.GERMANY);
            // With a German system locale neither the code nor the locale matches, so the venue
            // default fr is used.
            assertEquals("fr", language(harbour, "de_DE"));
        } finally {
            // The default Locale is JVM-wide, so it is restored in finally for the other tests.
            Locale.setDefault(system);
        }
    }

    @Test
    public void secondLoadComesFromTheETagCacheWhichIsRefreshedInTheBackground() throws Exception {
        DalroRix sdk = Venues.sdk();
        Venues.load(sdk, SLUG, "en");
        // The cache file name joins venue-binary, the data schema, the language and the venue id.
        File cache = new File(DalroRix.context.getCacheDir(), "venue-binary_3_en_venue-lvv.bin");
        SharedPreferences preferences = DalroRix.context.getSharedPreferences("Dalrorix", 0);
        assertArrayEquals(VenueService.venueBinary("venue-lvv", "en"), Files.readAllBytes(cache.toPath()));
        // The stored ETag is keyed by slug alone, not by language.
        assertEquals(VenueService.etag(VenueService.venueBinary("venue-lvv", "en")), preferences.getString(SLUG + "ETag", null));

        // The service now serves another binary: the cached one answers, then gets replaced.
        byte[] changed = VenueService.venueBinary("venue-lvv", "fr");
        VenueService.overrideBinary("venue-lvv", changed);
        // The load is answered from the cache file before any refresh, so the English name is
        // still there.
        Venue cached = (Venue) Venues.load(sdk, SLUG, "en");
        assertEquals("Blue Harbour Fashion", cached.locationMap.get("t-01").getName());
        // The background refresh stores the new binary's ETag; waitFor polls, as the refresh runs
        // off the main thread.
        waitFor(() -> VenueService.etag(changed).equals(preferences.getString(SLUG + "ETag", null)));
        // The refresh rewrote the cache file with the new binary as well.
        assertArrayEquals(changed, Files.readAllBytes(cache.toPath()));

        // A language with no cache file is downloaded after a load from the cache.
        Venue french = (Venue) Venues.load(sdk, SLUG, "fr");
        assertEquals("Mode Port Bleu", french.locationMap.get("t-01").getName());
    }

    @Test
    public void brokenDataIsRetriedOnceEachLoadAndFailuresReachTheCallback() throws Exception {
        DalroRix sdk = Venues.sdk();
        // A broken cache file is replaced by one fresh download.
        Venues.load(sdk, SLUG, "en");
        File cached = new File(DalroRix.context.getCacheDir(), "venue-binary_3_en_venue-lvv.bin");
        // Three arbitrary bytes make the cached binary impossible to decode.
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        assertTrue(Venues.load(sdk, SLUG, "en") instanceof Venue);
        // One that cannot be read is fetched again; here the fetch cannot be stored either.
        assertTrue(cached.delete() && cached.mkdir());
        VenueService.clearRequests();
        assertEquals("download data failed", ((Exception) Venues.load(sdk, SLUG, "en")).getMessage());
        // Exactly one binary request shows that a single retry is made, not a loop.
        assertEquals(1, VenueService.requests().stream().filter(r -> r.startsWith("GET /binary/")).count());
        assertTrue(cached.delete());

        // A later load gets a retry of its own.
        VenueService.overrideBinary("venue-lvv", new byte[]{1, 2, 3});
        VenueService.clearRequests();
        Object broken = Venues.load(sdk, SLUG, "fr");
        assertTrue(broken instanceof DalroRixException);
        assertEquals("Error in venue data", ((Exception) broken).getMessage());
        // Two requests are the first download and its one retry, both of the broken binary, after
        // which decoding fails with this message.
        assertEquals(2, VenueService.requests().stream().filter(r -> r.startsWith("GET /binary/")).count());

        VenueService.overrideBinary("venue-lvv", null);
        VenueService.setAvailable(false);
        Object unavailable = Venues.load(sdk, SLUG, "fr");
        // An unavailable service gives the same message as an unreadable cache.
        assertEquals("download data failed", ((Exception) unavailable).getMessage());

        // An unreachable service, with no cache to answer, is reported the same way.
        VenueService.stop();
        try {
            // This venue was never loaded in this test, so no cache file can answer for it.
            Object unreachable = Venues.load(sdk, "harbour-point-outlet", "en");
            assertEquals("download data failed", ((Exception) unreachable).getMessage());
        } finally {
            VenueService.start();
        }
    }

    @Test
    public void venueDataAnswersCategoryPolygonLocationAndCoordinateQueries() throws Exception {
        // Loads in a fresh SDK on the started service, without the other tests' local setup.
        Venue venue = Venues.load("en");
        Category shopping = category(venue, "Shopping");
        Category fashion = category(venue, "Fashion");
        assertEquals(0, shopping.getParents().length);
        assertEquals(Arrays.asList("Fashion", "Accessories", "Home"), names(shopping.getChildren()));
        assertEquals(Arrays.asList("Shopping"), names(fashion.getParents()));
        assertEquals(Arrays.asList("Shoes"), names(fashion.getChildren()));
        assertEquals(Arrays.asList("Blue Harbour Fashion", "Red Fox Shoes"), names(fashion.getLocations()));
        assertEquals(Arrays.asList("Restrooms", "Information Desk", "Baby Changing Room"),
                names(category(venue, "Services").getLocations()));

        Location store = Venues.location(venue, "Blue Harbour Fashion");
        assertEquals(Arrays.asList("Fashion"), names(store.getCategories()));
        Polygon polygon = store.getPolygons()[0];
        assertArrayEquals(new Location[]{store}, polygon.getLocations());
        // The polygon's entrances are the same coordinates as the store's.
        assertArrayEquals(store.getCoordinates(), polygon.getEntrances());
        Coordinate entrance = polygon.getEntrances()[0];
        assertEquals(15, entrance.getX(), 1e-4);
        assertEquals(35, entrance.getY(), 1e-4);
        // Each entrance coordinate points back to its location.
        assertSame(store, entrance.location);
        Coordinate anchor = polygon.getAnchor();
        assertEquals(15, anchor.getX(), 1e-3);
        assertEquals(47.5, anchor.getY(), 1e-3);
        assertEquals(5, anchor.getZ(), 1e-3);
        assertEquals(0xFF3A6EA5, polygon.color());
        assertEquals(0, venue.getPolygons()[3].getLocations().length); // the vacant unit

        Map ground = venue.getMaps()[0];
        Coordinate corridor = new Coordinate(new Vector3(15, 30, 0), ground);
        Coordinate inStore = new Coordinate(new Vector3(10, 50, 0), ground);
        // Example: the corridor point (15, 30) lies 5 m straight below the entrance at (15, 35).
        assertEquals(5, corridor.metersFrom(entrance), 1e-4);
        assertFalse(corridor.isInside(polygon));
        assertTrue(inStore.isInside(polygon));
        assertEquals(5, corridor.metersFrom(polygon), 1e-4);
        // Inside points give a negative distance whose size is the way to the nearest edge: (10,
        // 50) is 10 m inside.
        assertEquals(-10, inStore.metersFrom(polygon), 1e-4);
        // Example: (1, 50) is 1 m in from the edge at x = 0, so the result is -1.
        assertEquals(-1, new Coordinate(new Vector3(1, 50, 0), ground).metersFrom(polygon), 1e-4); // nearest the closing edge
        // Same x and y as the corridor, but on the second map, so every distance from it crosses
        // maps.
        Coordinate upstairs = new Coordinate(new Vector3(15, 30, 0), venue.getMaps()[1]);
        try {
            upstairs.metersFrom(entrance);
            // fail throws an AssertionError, which the DalroRixException catch does not swallow,
            // so the test fails if no exception comes.
            fail("distance across maps");
        } catch (DalroRixException expected) {
        }
        try {
            upstairs.metersFrom(polygon);
            fail("distance across maps");
        } catch (DalroRixException expected) {
        }
        try {
            upstairs.metersFrom(new Coordinate[]{corridor, entrance});
            fail("distance across maps");
        } catch (DalroRixException expected) {
        }
    }

    @Test
    public void aCancelledMapBuildReleasesTheMapAndReportsTheCancel() throws Exception {
        Map map = Venues.load("en").getMaps()[0];
        // Waiting for the build started by the load keeps it from overlapping the task started
        // below.
        waitFor(() -> map.mapReady && !map.isLoading()); // the build that follows the load
        AtomicReference<Object> result = new AtomicReference<>();
        // The callback keeps the request pair on success or the error on failure, so await returns
        // either.
        CreateMapTask task = new CreateMapTask(new InternalCallback<Pair<Map, DalrorixCallback<Map>>>() {
            @Override
            public void onCompleted(Pair<Map, DalrorixCallback<Map>> request) {
                result.set(request);
            }

            @Override
            public void onError(Pair<Map, DalrorixCallback<Map>> request, Exception error) {
                result.set(error);
            }
        });
        // No user callback is passed, so only the internal callback above hears the outcome.
        task.execute(new Pair<Map, DalrorixCallback<Map>>(map, null));
        // Waiting until the map is loading makes sure the cancel hits a build that has started.
        waitFor(map::isLoading);
        // false lets the running work finish without an interrupt, and the cancel must still reach
        // onError.
        task.cancel(false);
        assertEquals("Create Map: " + map.getName() + " task is cancelled", ((Exception) Venues.await(result)).getMessage());
        // The cancelled build clears the loading flag on the map.
        assertFalse(map.isLoading());
    }

    @Test
    public void mapPlacesGeoPositionsWithItsGeoReference() {
        Venue venue = Venues.load("en");
        Map ground = venue.getMaps()[0];
        // Using about 110540 m per degree of latitude and 111320 m times the cosine of latitude
        // per degree of longitude, the fix lies about 30 m north and 50 m east of 48.8530, 2.7820.
        android.location.Location fix = geo(48.8530 + 30 / 110540.0,
                2.7820 + 50 / (111320 * Math.cos(Math.toRadians(48.8530))));
        float[] xyz = ground.xyzFrom(fix);
        assertEquals(50, xyz[0], 0.01);
        // North maps to y and east to x, with the fix on the ground map at z 0.
        assertEquals(30, xyz[1], 0.01);
        assertEquals(0, xyz[2], 0);
        assertTrue(ground.insideMapBoundary(new Coordinate(fix, ground)));
        // The same coordinate is outside the second map's boundary.
        assertFalse(venue.getMaps()[1].insideMapBoundary(new Coordinate(fix, ground)));
        // 0.001 degrees of latitude is about 110 m, placing this point south of the ground map's
        // boundary.
        assertFalse(ground.insideMapBoundary(new Coordinate(geo(48.8530 - 0.001, 2.7820), ground)));
    }

    /**
     * Returns the venue list or the exception the callback received, for tests that expect a
     * failure.
     */
    private static Object venuesOrError(DalroRix sdk) {
        AtomicReference<Object> result = new AtomicReference<>();
        sdk.getVenues(Venues.into(result));
        return Venues.await(result);
    }

    /**
     * Polls every 10 ms for up to 20 seconds without running the main looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    private static void ageCacheFiles(long age) {
        for (File file : DalroRix.context.getCacheDir().listFiles()) {
            // Moves every file's modification time back by the given age; the assertion fails if
            // the file system refuses the change.
            assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        }
    }

    private static String language(Venue venue, String code) {
        // Sets the language on the shared credential, so it also changes what later loads in the
        // same SDK use.
        DalroRix.credential.setLanguage(venue, code);
        return DalroRix.credential.getLanguage();
    }

    private static Category category(Venue venue, String name) {
        for (Category category : venue.getCategories()) {
            if (category.getName().equals(name)) return category;
        }
        // A missing name fails the test instead of returning null.
        throw new AssertionError("no category " + name);
    }

    private static android.location.Location geo(double latitude, double longitude) {
        android.location.Location location = new android.location.Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static List<String> names(Object[] items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            // Map here is the SDK's own map type; any item that is neither a map nor a category
            // must be a Location, or the cast throws.
            if (item instanceof Map) names.add(((Map) item).getName());
            else if (item instanceof Category) names.add(((Category) item).getName());
            else names.add(((Location) item).getName());
        }
        return names;
    }
}
