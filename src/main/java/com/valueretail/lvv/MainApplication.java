package com.valueretail.lvv;

import android.app.Application;
import android.content.Context;

import com.belsavan.rnmappedin.RNDalrorixPackage;
import com.draberel.androidactivitysetter.AndroidActivitySetterPackage;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application: keeps its context for code that has none and names the React Native
 * packages the app registers.
 */
public class MainApplication extends Application {

  private static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context is kept, not an activity, so it stays valid for the life of the
    // process.
    appContext = getApplicationContext();
  }

  /**
   * Null until the application has been created.
   */
  public static Context getAppContext() {
    return appContext;
  }

  /**
   * The packages handed to React Native; new instances on each call.
   */
  public List<ReactPackage> getPackages() {
    // New package instances on every call, so a caller that needs one set has to keep this list.
    return Arrays.<ReactPackage>asList(
            new RNDalrorixPackage(),
            new AndroidActivitySetterPackage()
    );
  }
}
