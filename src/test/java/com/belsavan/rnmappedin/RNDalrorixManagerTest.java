/*
 * Robolectric tests that drive RNDalrorixManager and RNDalrorixModule the way React Native does.
 * mount starts VenueService, builds MainActivity, takes the module and the manager from
 * MainApplication's packages, creates the view and plays the renderer callbacks by hand until the
 * first map shows. Commands go through receiveCommand with WritableNativeArray arguments. Results
 * are read back from the JS calls recorded on the context, from promise callbacks and from
 * MapViewProbe. Every test calls mount first, because the fields are only set there, and plays
 * frames after each action so that posted work and drawing finish before the checks.
 */
package com.belsavan.rnmappedin;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalrorix.sdk.Cylinder;
import com.dalrorix.sdk.Element;
import com.dalrorix.sdk.Location;
import com.dalrorix.sdk.Map;
import com.dalrorix.sdk.MapView;
import com.dalrorix.sdk.MapViewProbe;
import com.dalrorix.sdk.Model;
import com.dalrorix.sdk.Overlay2DImage;
import com.dalrorix.sdk.Path;
import com.dalrorix.sdk.Polygon;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.valueretail.lvv.MainActivity;
import com.valueretail.lvv.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import venueservice.VenueService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RNDalrorixManagerTest {

    /**
     * Set by mount; the fields hold one mounted view per test.
     */
    private MainActivity activity;
    private ReactApplicationContext context;
    private RNDalrorixManager manager;
    private RNDalrorixModule module;
    private FrameLayout view;
    private MapView mapView;

    @Test
    public void mapViewLoadsTheSlugsVenueAndSendsMapLoaded() {
        // One mapLoaded event is expected; argument 0 is the view id and argument 2 is the
        // payload, here just loaded set to true.
        mount();
        List<ReactContext.JSCall> loaded = events("mapLoaded");
        assertEquals(1, loaded.size());
        assertEquals(view.getId(), loaded.get(0).getArguments().get(0));
        assertEquals(Collections.singletonMap("loaded", true), dict(loaded.get(0)));
        Map shown = MapViewProbe.currentMap(mapView);
        // The shown map must be the first map of the venue named by DALRORIX_SLUG, and its venue
        // must be the one labelled on the MapView.
        assertEquals(RNDalrorixManager.DALRORIX_SLUG, shown.getVenue().getSlug());
        assertSame(shown.getVenue().getMaps()[0], shown);
        assertSame(shown.getVenue(), MapViewProbe.labelled(mapView));
    }

    @Test
    public void getCategoriesAndGetLocationsResolveTheirPromises() {
        mount();
        // Categories come back in this fixed order, not sorted.
        assertEquals(Arrays.asList("Fashion", "Shoes", "Accessories", "Home", "Food & Drink", "Services"),
                resolve(true));
        List<Object> locations = resolve(false);
        List<Object> names = new ArrayList<>();
        for (Object location : locations) names.add(((java.util.Map<?, ?>) location).get("name"));
        // The expected location names are in alphabetical order, which puts Information Desk at
        // index 4.
        assertEquals(Arrays.asList("Baby Changing Room", "Blue Harbour Fashion", "Corner Café", "Green Garden Home",
                "Information Desk", "Red Fox Shoes", "Restrooms", "Silver Leaf Jewellery", "Sweet Bakery"), names);
        java.util.Map<?, ?> desk = (java.util.Map<?, ?>) locations.get(4);
        // The desk has a null phone, so a missing value is sent as null.
        assertEquals(Arrays.asList("LVV-A02", "a-info", "amenity", Arrays.asList("Services"), null),
                Arrays.asList(desk.get("id"), desk.get("dalrorixId"), desk.get("type"), desk.get("categories"), desk.get("phone")));
    }

    @Test
    public void focusCommandsColourAndFrameTheirPolygons() {
        mount();
        // Each focus check allows 3 units either way on the look-at point, e.g. 42.5 accepts 39.5
        // to 45.5.
        command("focusOnLocationFromManager", "Silver Leaf Jewellery");
        assertHighlighted("Silver Leaf Jewellery");
        assertLookingAt(42.5f, 47.5f);

        command("focusOnLocationsFromManager", (Object) new String[]{"Blue Harbour Fashion", "Corner Café"});
        assertHighlighted("Blue Harbour Fashion", "Corner Café");
        assertLookingAt(40f, 47.5f);

        command("focusOnCategoryFromManager", "Food & Drink");
        assertHighlighted("Corner Café");
        // An empty category name clears every highlight.
        command("focusOnCategoryFromManager", "");
        assertHighlighted();

        // Information Desk highlights no polygon; it adds one Overlay2DImage pin and looks at (50,
        // 30) instead.
        command("focusOnLocationFromManager", "Information Desk");
        assertHighlighted();
        List<Element> pins = MapViewProbe.elements(mapView);
        assertEquals(1, pins.size());
        assertTrue(pins.get(0) instanceof Overlay2DImage);
        assertLookingAt(50f, 30f);
        // An empty location name removes that pin.
        command("focusOnLocationFromManager", "");
        assertTrue(MapViewProbe.elements(mapView).isEmpty());
    }

    @Test
    public void userLocationFixesShowMoveTurnAndRemoveTheMarker() {
        mount();
        // Location commands act only with ACCESS_FINE_LOCATION granted; the next test covers the
        // case without it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is added so that the manager has a compass to listen to.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        command("enableUserLocationFromManager");
        // The manager itself is the sensor listener, and enabling shows nothing until a fix
        // arrives.
        assertTrue(shadowOf(sensors).hasListener(manager, compass));
        assertTrue(MapViewProbe.elements(mapView).isEmpty());
        shadowOf(locations).simulateLocation(fix(48.85318, 2.78286));
        // This fix is inside the venue, so marker() finds exactly one Cylinder and one Model.
        frames(2);
        Model arrow = marker();
        command("focusOnUserLocationFromManager");
        assertLookingAt(62.9f, 19.9f);

        // An azimuth of 90 degrees must turn the arrow to π/2 radians, within 0.01.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(compass, new float[]{90f, 0f, 0f}).build());
        frames(2);
        assertEquals(Math.PI / 2, MapViewProbe.heading(arrow), 0.01);

        // A fix outside the venue removes the marker.
        shadowOf(locations).simulateLocation(fix(48.8600, 2.7900));
        frames(2);
        assertTrue(MapViewProbe.elements(mapView).isEmpty());
        shadowOf(locations).simulateLocation(fix(48.85327, 2.78266));
        // The position is only checked after 70 frames, with 1 unit of tolerance on each axis.
        frames(70);
        assertEquals(48.35f, marker().getPosition().getX(), 1f);
        assertEquals(29.8f, marker().getPosition().getY(), 1f);

        // Disabling removes the marker and unregisters both the sensor listener and every location
        // listener.
        command("disableUserLocationFromManager");
        assertTrue(MapViewProbe.elements(mapView).isEmpty());
        assertFalse(shadowOf(sensors).hasListener(manager));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Enabled again with no cached fix, the next fix inside the venue shows the marker again.
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        command("enableUserLocationFromManager");
        shadowOf(locations).simulateLocation(fix(48.85318, 2.78286));
        frames(2);
        // marker() throws unless the marker is back, so the call alone is the check.
        marker();
    }

    @Test
    public void enableUserLocationWithoutThePermissionDoesNothing() {
        mount();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A cached fix inside the venue is set, yet without the permission no listener is added
        // and no marker shows.
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(48.85327, 2.78266));
        command("enableUserLocationFromManager");
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(MapViewProbe.elements(mapView).isEmpty());
        // Disabling when nothing was enabled must not throw.
        command("disableUserLocationFromManager");
    }

    @Test
    public void pathToLocationDrawsAPathFromInsideTheVenueThatClearPathRemoves() {
        mount();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        command("enableUserLocationFromManager");
        // The path commands need a current user fix inside the venue.
        shadowOf(locations).simulateLocation(fix(48.85327, 2.78266));
        frames(2);
        // The boolean is sent through pushBoolean; each new path replaces the last one, so the
        // count stays 1.
        command("pathToLocationFromManager", "Silver Leaf Jewellery", false);
        assertEquals(1, count(Path.class));
        // The bakery's kiosk door is on no walkway; the route to its shop door is drawn.
        command("pathToLocationFromManager", "Sweet Bakery", false);
        assertEquals(1, count(Path.class));
        command("clearPathFromManager");
        assertEquals(0, count(Path.class));
        // Clearing the path leaves the user marker's single Cylinder in place.
        assertEquals(1, count(Cylinder.class));

        // Outside the venue no route is drawn.
        shadowOf(locations).simulateLocation(fix(48.8600, 2.7900));
        frames(2);
        command("pathToLocationFromManager", "Silver Leaf Jewellery", false);
        assertEquals(0, count(Path.class));
    }

    @Test
    public void changeLanguageReloadsTheVenueAndShowsItInFrench() {
        mount();
        command("changeLanguageFromManager", "fr");
        // Changing the language reloads the venue, which sends a second mapLoaded event.
        until(() -> events("mapLoaded").size() == 2);
        Map french = DalrorixService.getMap();
        assertEquals("Rez-de-chaussée", french.getName());
        // The test waits until the MapView shows the very Map object that DalrorixService now
        // holds.
        until(() -> MapViewProbe.currentMap(mapView) == french);
        assertSame(french.getVenue(), MapViewProbe.labelled(mapView));
        // The venue request must carry the language in its path.
        assertTrue(VenueService.requests().toString().contains("/fr/venue-lvv.bin"));
        assertEquals(Arrays.asList("Mode", "Chaussures", "Accessoires", "Maison", "Restauration", "Services"),
                resolve(true));
    }

    @Test
    public void tappingAStoreSendsLocationTapAndAnEmptyPolygonRestoresTheCategory() {
        mount();
        command("focusOnCategoryFromManager", "Food & Drink");
        command("focusOnLocationFromManager", "Silver Leaf Jewellery");
        // The GLSurfaceView is the first child of the MapView's view.
        GLSurfaceView surface = (GLSurfaceView) ((ViewGroup) mapView.getView()).getChildAt(0);
        // The touch lands at the centre of the 1080 by 1920 surface that mount set up, where the
        // last focus command framed Silver Leaf Jewellery.
        touch(surface, MotionEvent.ACTION_DOWN);
        touch(surface, MotionEvent.ACTION_UP);
        List<ReactContext.JSCall> taps = events("locationTap");
        assertEquals(1, taps.size());
        assertEquals(view.getId(), taps.get(0).getArguments().get(0));
        java.util.Map<String, Object> expected = new HashMap<>();
        expected.put("id", "LVV-002");
        expected.put("dalrorixId", "t-02");
        expected.put("name", "Silver Leaf Jewellery");
        expected.put("categories", Arrays.asList("Accessories"));
        expected.put("type", "tenant");
        expected.put("description", "Rings, necklaces and watches.");
        expected.put("phone", "+33 1 60 42 35 02");
        assertEquals(expected, dict(taps.get(0)));
        frames(2);
        // After the tap, only the tapped store is highlighted.
        assertHighlighted("Silver Leaf Jewellery");

        for (Polygon polygon : MapViewProbe.currentMap(mapView).getPolygons()) {
            // A polygon with no locations is not handled as a tap and returns false.
            if (polygon.getLocations().length == 0) assertFalse(manager.didTapPolygon(polygon));
        }
        frames(2);
        // After that empty tap, the Food & Drink highlight from the earlier category focus comes
        // back.
        assertTrue(MapViewProbe.highlighted(mapView).containsAll(polygons("Corner Café")));
        // The empty tap sends no second locationTap.
        assertEquals(1, events("locationTap").size());
    }

    // ---- React Native's side ----

    /** Mounts the view as React Native does, plays the GL thread and waits until the map shows. */
    private void mount() {
        // VenueService answers the SDK's requests for the whole test.
        VenueService.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        // Only the packages named by MainApplication are searched, just as React Native would
        // search them.
        for (ReactPackage reactPackage : ((MainApplication) activity.getApplication()).getPackages()) {
            for (NativeModule each : reactPackage.createNativeModules(context)) {
                if (each instanceof RNDalrorixModule) module = (RNDalrorixModule) each;
            }
            for (ViewManager each : reactPackage.createViewManagers(context)) {
                if (each instanceof RNDalrorixManager) manager = (RNDalrorixManager) each;
            }
        }
        view = manager.createView(new ThemedReactContext(context, activity));
        // createView adds the MapView as a fragment tagged mapView, which is how the test finds
        // it.
        mapView = (MapView) activity.getSupportFragmentManager().findFragmentByTag("mapView");
        // The test plays the renderer callbacks itself on this thread, with a 1080 by 1920
        // surface.
        mapView.onSurfaceCreated(null, null);
        mapView.onSurfaceChanged(null, 1080, 1920);
        // The venue loads in the background, so frames are played until the first mapLoaded event
        // arrives.
        until(() -> events("mapLoaded").size() == 1);
        Map first = DalrorixService.getMap();
        until(() -> MapViewProbe.currentMap(mapView) == first);
        // 40 extra frames let the first map finish drawing before the test's checks.
        frames(40);
    }

    private void command(String name, Object... args) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object arg : args) {
            // Booleans go through pushBoolean and String arrays become a nested array. Anything
            // else is cast to String, so any other type throws ClassCastException.
            if (arg instanceof Boolean) {
                array.pushBoolean((Boolean) arg);
            } else if (arg instanceof String[]) {
                WritableNativeArray nested = new WritableNativeArray();
                for (String s : (String[]) arg) nested.pushString(s);
                array.pushArray(nested);
            } else {
                array.pushString((String) arg);
            }
        }
        // The command id is looked up by name in the manager's own command map.
        manager.receiveCommand(view, manager.getCommandsMap().get(name), array);
        // 40 frames after each command let main-thread posts and drawing finish before the
        // assertions.
        frames(40);
    }

    private List<ReactContext.JSCall> events(String name) {
        List<ReactContext.JSCall> found = new ArrayList<>();
        for (ReactContext.JSCall call : context.getJSCalls()) {
            // Only RCTEventEmitter calls count; argument 1 holds the event name.
            if (call.getModule() == RCTEventEmitter.class && name.equals(call.getArguments().get(1))) found.add(call);
        }
        return found;
    }

    private static java.util.Map<String, Object> dict(ReactContext.JSCall event) {
        // Argument 2 of an event call is its payload map.
        return ((ReadableMap) event.getArguments().get(2)).toHashMap();
    }

    private List<Object> resolve(boolean categories) {
        AtomicReference<Object> result = new AtomicReference<>();
        // The callback stores the result, which is read right after the call, so the module must
        // resolve before returning.
        if (categories) module.getCategories(result::set);
        else module.getLocations(result::set);
        return ((ReadableArray) result.get()).toArrayList();
    }

    // ---- The device's side: GL thread, touch and location fixes ----

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // The main looper is idled before each frame so that work posted to it runs ahead of
            // the draw.
            shadowOf(Looper.getMainLooper()).idle();
            mapView.onDrawFrame(null);
        }
    }

    /** Plays frames until the condition holds, for at most 20 seconds. */
    private void until(BooleanSupplier condition) {
        // Has a 20 second deadline, checked after each frame; the 5 ms sleep gives work on other
        // threads time to advance between frames.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            frames(1);
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void touch(GLSurfaceView surface, int action) {
        // Down and event time are 0, the point is (540, 960) and there is no meta state; recycle
        // returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 540, 960, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    private static android.location.Location fix(double latitude, double longitude) {
        // Only latitude and longitude are set on a GPS-provider location.
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    // ---- What the map shows ----

    /** The polygons of the named locations on the displayed map. */
    private HashSet<Polygon> polygons(String... names) {
        HashSet<Polygon> found = new HashSet<>();
        // Collects the polygons of every location with a matching name, then keeps only those on
        // the displayed map. With no names the set is empty, so assertHighlighted() means nothing
        // is highlighted.
        for (Location location : DalrorixService.getLocations()) {
            if (Arrays.asList(names).contains(location.getName())) found.addAll(Arrays.asList(location.getPolygons()));
        }
        found.retainAll(Arrays.asList(MapViewProbe.currentMap(mapView).getPolygons()));
        return found;
    }

    private void assertHighlighted(String... names) {
        assertEquals(polygons(names), new HashSet<>(MapViewProbe.highlighted(mapView)));
    }

    private void assertLookingAt(float x, float y) {
        // Only the first two entries of the look-at point are checked, each within 3 units.
        float[] at = MapViewProbe.lookAt(mapView);
        assertEquals(x, at[0], 3f);
        assertEquals(y, at[1], 3f);
    }

    private Model marker() {
        List<Element> elements = MapViewProbe.elements(mapView);
        // Exactly one Cylinder is required; the first Model among the elements is returned, and if
        // there is none an AssertionError lists the elements.
        assertEquals(1, count(Cylinder.class));
        for (Element element : elements) if (element instanceof Model) return (Model) element;
        throw new AssertionError("no marker in " + elements);
    }

    private int count(Class<? extends Element> type) {
        int n = 0;
        // isInstance also counts subclasses of the given type.
        for (Element element : MapViewProbe.elements(mapView)) if (type.isInstance(element)) n++;
        return n;
    }
}
