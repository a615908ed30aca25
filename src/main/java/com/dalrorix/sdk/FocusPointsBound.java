/*
 * Accumulates a running box over vectors: min and max of x and y plus the largest z, starting from
 * inverted extremes so the first vector sets every field.
 */
package com.dalrorix.sdk;

import com.dalrorix.jpct.SimpleVector;

class FocusPointsBound {
    float leftBound = Float.MAX_VALUE;
    float rightBound = -Float.MAX_VALUE;
    float topBound = -Float.MAX_VALUE;
    float bottomBound = Float.MAX_VALUE;
    /**
     * Only the largest z is kept; no smallest z is tracked.
     */
    float frontBound = -Float.MAX_VALUE;

    void updateBound(SimpleVector vector) {
        leftBound = Math.min(leftBound, vector.x);
        rightBound = Math.max(rightBound, vector.x);
        topBound = Math.max(topBound, vector.y);
        bottomBound = Math.min(bottomBound, vector.y);
        frontBound = Math.max(frontBound, vector.z);
    }

    /**
     * Gives the same result as calling the one-argument form with each vector in turn.
     */
    void updateBound(SimpleVector vector, SimpleVector other) {
        leftBound = Math.min(leftBound, Math.min(vector.x, other.x));
        rightBound = Math.max(rightBound, Math.max(vector.x, other.x));
        topBound = Math.max(topBound, Math.max(vector.y, other.y));
        bottomBound = Math.min(bottomBound, Math.min(vector.y, other.y));
        frontBound = Math.max(frontBound, Math.max(vector.z, other.z));
    }
}
