/*
 * React Native asks this package for its native modules and view managers; each
 * createNativeModules call builds a new AndroidActivitySetterModule bound to the given context.
 */
package com.draberel.androidactivitysetter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers AndroidActivitySetterModule with React Native; the package has no view managers.
 */
public class AndroidActivitySetterPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Arrays.asList gives a fixed-size list holding only this module.
    return Arrays.<NativeModule>asList(new AndroidActivitySetterModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // An immutable empty list, so no view managers are registered.
    return Collections.emptyList();
  }
}
