/*
 * Boots the app under Robolectric and gathers every package's native modules and view managers by
 * name. It then mounts the map view, runs its renderer by hand until a "mapLoaded" event reaches
 * JS, and prints the calls to JS and two module queries.
 */
package com.valueretail.lvv;

import android.os.Looper;

import com.belsavan.rnmappedin.DalrorixService;
import com.belsavan.rnmappedin.RNDalrorixModule;
import com.dalrorix.sdk.MapView;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import venueservice.VenueService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way React Native does, with the venue-service stand-in on this machine: the
 * main activity, the app's packages, the RNDalrorixView mounted through its manager, the map
 * fragment's renderer driven as the device's GL thread would, then the RNDalrorix queries.
 * Run: mvn -B -ntp test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void start() throws Exception {
        VenueService.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) activity.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(application);
        // Makes the activity the context's current one, as a resumed React host would.
        context.onHostResume(activity);

        Map<String, NativeModule> modules = new HashMap<>();
        Map<String, ViewManager> managers = new HashMap<>();
        for (ReactPackage reactPackage : application.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // Keyed by name, so a later package's module of the same name replaces an earlier
                // one.
                modules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                managers.put(manager.getName(), manager);
            }
        }
        System.out.println("[app] modules " + modules.keySet() + ", view managers " + managers.keySet());

        // The returned view is not kept; the map view it sets up is read back from
        // DalrorixService.
        managers.get("RNDalrorixView").createView(new ThemedReactContext(context, activity));
        MapView mapView = DalrorixService.getMapView();
        // The surface is created and sized before any frame is drawn, in the order the GL thread
        // follows.
        mapView.onSurfaceCreated(null, null);
        mapView.onSurfaceChanged(null, 1080, 1920);
        // The loop ends on the event or after 60 s, and the run goes on either way.
        long end = System.currentTimeMillis() + 60000;
        while (!sent(context, "mapLoaded") && System.currentTimeMillis() < end) {
            mapView.onDrawFrame(null);
            // Idling the main looper runs main-thread work posted meanwhile; the sleep gives
            // background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Thirty more frames let work queued after loading reach the screen.
        for (int frame = 0; frame < 30; frame++) {
            mapView.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (ReactContext.JSCall call : context.getJSCalls()) {
            System.out.println("[app] event " + call);
        }

        RNDalrorixModule dalrorix = (RNDalrorixModule) modules.get("RNDalrorix");
        dalrorix.getCategories(value -> System.out.println("[app] getCategories " + value));
        dalrorix.getLocations(value -> System.out.println("[app] getLocations " + value));
    }

    /**
     * True when any recorded call's argument list contains the event name.
     */
    private static boolean sent(ReactContext context, String event) {
        for (ReactContext.JSCall call : context.getJSCalls()) {
            if (call.getArguments().contains(event)) return true;
        }
        return false;
    }
}
