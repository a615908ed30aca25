package com.valueretail.lvv;

import android.os.Bundle;

import com.draberel.androidactivitysetter.WindowSingleton;
import com.facebook.react.ReactActivity;

/**
 * The app's only activity. It hands its window to WindowSingleton so that
 * AndroidActivitySetterModule can change the soft input mode.
 */
public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is created only to hand the window over and is not kept here.
    new WindowSingleton(getWindow());
  }
}
