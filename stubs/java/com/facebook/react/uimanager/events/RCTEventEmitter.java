// Stand-in for React Native's RCTEventEmitter: the JavaScript module that receives view events.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/**
 * Obtained through ReactContext.getJSModule, which records each receiveEvent.
 */
public interface RCTEventEmitter {

    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
