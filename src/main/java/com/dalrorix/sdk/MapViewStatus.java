/*
 * Mutable display state for a map view: the current and target map, any running CreateMapTask, the
 * expanded multi-map set with its translation, text-label settings, and map switches paired with
 * callbacks. targetMapQueue is a ConcurrentLinkedQueue, so it accepts adds and removes from
 * several threads.
 */
package com.dalrorix.sdk;

import android.text.TextPaint;
import android.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

class MapViewStatus {
    boolean expanded = false;
    Map currentMap, targetMap;
    CreateMapTask currentTask;

    ArrayList<Integer> expandedMapsObj = new ArrayList<>();
    ArrayList<Map> expandedMaps;
    Vector3 expandedMapTranslation;
    Venue textLabelVenue;
    TextPaint textLabelPaint;
    final ArrayList<Pair<Map, DalrorixCallback<Map>>> targetExpandedMaps = new ArrayList<>();
    DalrorixCallback contractMapsCallback;
    final ConcurrentLinkedQueue<Pair<Map, DalrorixCallback<Map>>> targetMapQueue = new ConcurrentLinkedQueue<>();
    Pair<Map, DalrorixCallback<Map>> pendingMap;
    boolean showTextLabel = false;

    /**
     * A null map counts as displayed when currentMap is also null.
     */
    Boolean isMapDisplayed(Map map) {
        return map == currentMap || //map can be null
                (expanded && expandedMaps != null && expandedMaps.contains(map));
    }

    /**
     * Unlike isMapDisplayed it ignores the expanded flag, so maps still listed in expandedMaps
     * count.
     */
    Boolean isMapDisplayedOrContracting(Map map) {
        return map == currentMap || //map can be null
                (expandedMaps != null && expandedMaps.contains(map));
    }
}
