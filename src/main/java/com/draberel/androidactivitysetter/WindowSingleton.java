/*
 * Keeps one Window shared by all instances and applies soft-input modes to it on the current
 * activity's UI thread.
 */
package com.draberel.androidactivitysetter;

import android.view.Window;

import com.facebook.react.bridge.ReactApplicationContext;

public class WindowSingleton {

  private static Window window;

  public WindowSingleton(Window inWindow){
    // A null argument keeps the window stored earlier.
    if (inWindow != null) {
      WindowSingleton.window = inWindow;
    }
  }

  public void setSoftInputMode(ReactApplicationContext context, final int mode) {
    context.getCurrentActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WindowSingleton.window.setSoftInputMode(mode);
      }
    });
  }
}
