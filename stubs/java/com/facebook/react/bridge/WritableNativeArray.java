// Stand-in for React Native's WritableNativeArray: here a plain list that holds its values and can
// be read back as a ReadableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements ReadableArray {

    private final ArrayList<Object> values = new ArrayList<>();

    public void pushString(String value) {
        values.add(value);
    }

    public void pushBoolean(boolean value) {
        values.add(value);
    }

    /**
     * Any ReadableArray or ReadableMap is kept here; React Native's accepts only native ones and
     * fails on others.
     */
    public void pushArray(ReadableArray value) {
        values.add(value);
    }

    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) values.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(toJava(value));
        }
        return list;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    /**
     * Turns a nested array or map into plain Java collections and leaves other values as they are.
     */
    static Object toJava(Object value) {
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        return value;
    }
}
