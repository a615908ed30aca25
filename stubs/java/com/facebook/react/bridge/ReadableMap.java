// Stand-in for React Native's ReadableMap: a string-keyed map handed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Only toHashMap here; React Native's also has hasKey and typed getters.
 */
public interface ReadableMap {

    /**
     * The entries as plain Java objects; nested arrays become ArrayLists and maps HashMaps.
     */
    HashMap<String, Object> toHashMap();
}
