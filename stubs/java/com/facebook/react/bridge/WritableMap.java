// Stand-in for React Native's WritableMap: a ReadableMap that Java fills before sending it.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {

    /**
     * Only putBoolean here; React Native's also has putString, putInt, putMap and more.
     */
    void putBoolean(String key, boolean value);
}
