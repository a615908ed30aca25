/*
 * Exposes a React Native module named AndroidActivitySetter whose setSoftInputMode lets JavaScript
 * pick one of three keyboard adjust modes by name. The name is mapped to a WindowManager
 * soft-input constant and handed to WindowSingleton, which applies it on the UI thread of the
 * current activity. A WindowSingleton must first have been constructed with a non-null Window,
 * because this module only reads the window stored in shared static state.
 */
package com.draberel.androidactivitysetter;

import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class AndroidActivitySetterModule extends ReactContextBaseJavaModule {

  public static final String REACT_CLASS = "AndroidActivitySetter";
  private static ReactApplicationContext reactContext;


  public AndroidActivitySetterModule(ReactApplicationContext context) {
    super(context);
    // The context is static, so each new module instance replaces it for every later call.
    reactContext = context;
  }


  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("EXAMPLE_CONSTANT", "example");

    return constants;
  }

  @ReactMethod
  public void exampleMethod() {

  }

  @ReactMethod
  public void setSoftInputMode(String mode) {
    // Passing null leaves the shared static window untouched, so this call acts on the window
    // stored earlier.
    WindowSingleton window = new WindowSingleton(null);
    // A mode string that matches no case changes nothing.
    switch(mode) {
      case "adjustNothing":
        window.setSoftInputMode(reactContext, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        break;
      case "adjustResize":
        window.setSoftInputMode(reactContext, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        break;
      case "adjustPan":
        window.setSoftInputMode(reactContext, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        break;
    }
  }

  private static void emitDeviceEvent(String eventName, WritableMap eventData) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
  }
}
