// Stand-in for React Native's ReactContextBaseJavaModule: the base of the native modules.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    /**
     * The context is dropped here; React Native keeps it for getReactApplicationContext.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    /**
     * Constants exported to JavaScript; none unless a module overrides this.
     */
    public Map<String, Object> getConstants() {
        return null;
    }
}
