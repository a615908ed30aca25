package com.dalrorix.sdk;

import java.util.Comparator;

/**
 * Orders maps from the lowest floor to the highest, e.g. floors 2, -1, 0 sort as -1, 0, 2.
 */
class MapFloorCompare implements Comparator<Map> {
    @Override
    public int compare(Map first, Map second) {
        // Integer.compare cannot overflow the way subtracting two extreme floor numbers could.
        return Integer.compare(first.floor, second.floor);
    }
}
