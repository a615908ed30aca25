// Stand-in for React Native's ReadableMap: a string-keyed map handed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * getString and getArray give null for a missing key; getBoolean fails on it.
 */
public interface ReadableMap {

    boolean hasKey(String name);

    String getString(String name);

    boolean getBoolean(String name);

    ReadableArray getArray(String name);

    /**
     * The entries as plain Java objects; nested arrays become ArrayLists and maps HashMaps.
     */
    HashMap<String, Object> toHashMap();
}
