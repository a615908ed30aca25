/*
 * Boots MainActivity with Robolectric and checks what the application hands to React Native. The
 * packages' native modules and view managers are collected by name, in package order, against a
 * context built on the application. A second test resumes a context on the activity, finds the
 * AndroidActivitySetterModule among those modules and checks that setSoftInputMode changes the
 * window's adjust flags, including after an unknown mode name.
 */
package com.valueretail.lvv;

import android.view.WindowManager;

import com.draberel.androidactivitysetter.AndroidActivitySetterModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void appStartGivesReactNativeTheModulesAndTheMapView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) activity.getApplication();
        // The static app context is the very application instance the activity runs in.
        assertSame(application, MainApplication.getAppContext());

        // No activity is resumed on this context; creating modules and view managers does not need
        // one.
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<String> modules = new ArrayList<>();
        List<String> managers = new ArrayList<>();
        // Names are gathered across all packages in order, so the assertions below also fix the
        // order of packages and modules.
        for (ReactPackage reactPackage : application.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.add(module.getName());
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                managers.add(manager.getName());
            }
        }
        assertEquals(Arrays.asList("RNDalrorix", "AndroidActivitySetter"), modules);
        assertEquals(Arrays.asList("RNDalrorixView"), managers);
    }

    @Test
    public void setSoftInputModeChangesTheActivityWindow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        // Resuming gives the context a current activity, which the module needs to reach the
        // window.
        context.onHostResume(activity);
        AndroidActivitySetterModule module = null;
        for (ReactPackage reactPackage : ((MainApplication) activity.getApplication()).getPackages()) {
            for (NativeModule each : reactPackage.createNativeModules(context)) {
                // The last matching module wins; if no package supplied one, module stays null and
                // the first call below throws.
                if (each instanceof AndroidActivitySetterModule) module = (AndroidActivitySetterModule) each;
            }
        }

        // Each mode name pairs by index with the window flag it should set.
        String[] modes = {"adjustNothing", "adjustPan", "adjustResize"};
        int[] values = {WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE};
        for (int i = 0; i < modes.length; i++) {
            module.setSoftInputMode(modes[i]);
            assertEquals(values[i], adjust(activity));
        }
        module.setSoftInputMode("adjustSomething");
        // After the unknown name the window still reads ADJUST_RESIZE, which is also the mode set
        // just before it.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust(activity));
    }

    private static int adjust(MainActivity activity) {
        // The mask keeps only the adjust bits, leaving out the soft input state bits that share
        // the field.
        return activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    }
}
