// Stand-in for React Native's ReadableArray: an array handed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Getters fail as React Native's do when the index is out of range or the value has another type;
 * getBoolean also fails on a null entry.
 */
public interface ReadableArray {

    /**
     * Only these getters here; React Native's also has size, getInt, getDouble and getMap.
     */
    String getString(int index);

    boolean getBoolean(int index);

    ReadableArray getArray(int index);

    /**
     * The values as plain Java objects; nested arrays become ArrayLists and maps HashMaps.
     */
    ArrayList<Object> toArrayList();
}
