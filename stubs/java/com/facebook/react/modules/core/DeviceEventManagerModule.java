// Stand-in for React Native's DeviceEventManagerModule: only its JavaScript module
// RCTDeviceEventEmitter, which sends app-wide events to JavaScript.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /**
     * Obtained through ReactContext.getJSModule, which records each emit.
     */
    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
