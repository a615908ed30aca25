/*
 * Exposes two promise methods to JavaScript that read the venue's categories and locations through
 * static DalrorixService getters and resolve with arrays. Categories come back as names, and
 * locations as the same dictionaries that locationTap events carry.
 */
package com.belsavan.rnmappedin;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dalrorix.sdk.Category;
import com.dalrorix.sdk.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * Promise-based queries for category and location lists, read through DalrorixService.
 */
public class RNDalrorixModule extends ReactContextBaseJavaModule {
  public static final String REACT_CLASS = "RNDalrorix";

  /**
   * Static and replaced by each new module, so emitDeviceEvent uses the context of the module
   * built most recently.
   */
  private static ReactApplicationContext reactContext = null;
  private DalrorixService dalrorixService = new DalrorixService();


  @Override
  public String getName() {
    return REACT_CLASS;
  }

  public RNDalrorixModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("EXAMPLE_CONSTANT", "example");
    return constants;
  }

  @ReactMethod
  public void getCategories(Promise promise) {
    Category[] categories = DalrorixService.getCategories();

    WritableNativeArray dataSourceArray = new WritableNativeArray();

    for (Category category : categories) {
      // Categories with no locations are left out. For example, a category with zero locations
      // never appears in the list.
      if (category.getLocations().length > 0) {
        dataSourceArray.pushString(category.getName());
      }
    }

    promise.resolve(dataSourceArray);
  }

  @ReactMethod
  public void getLocations(Promise promise) {
    Location[] locations = DalrorixService.getLocations();

    WritableNativeArray dataSourceArray = new WritableNativeArray();

    for (Location location : locations) {
      // Every location is included, with no filtering, each built by constructLocationDict.
      dataSourceArray.pushMap(DalrorixService.constructLocationDict(location));
    }

    promise.resolve(dataSourceArray);
  }

  /**
   * Device events are global: they go to every JavaScript listener for eventName, not to a
   * particular view.
   */
  private static void emitDeviceEvent(String eventName, @Nullable WritableMap eventData) {
    RNDalrorixModule.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
  }
}
