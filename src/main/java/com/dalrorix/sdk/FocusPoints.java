/*
 * Collects points that a view can frame, from up to four sources: flat x, y, z float triples
 * lifted by a height, Vector3 values, Coordinates that each carry their own map, and nested
 * FocusPoints. range builds an axis-aligned box over the points whose maps the status reports as
 * displayed. bound pushes each padded point through a matrix into a FocusPointsBound, and
 * farthestPoint finds the padded point farthest from a center. Coordinates are filtered one by one
 * on their own map, while points, vectors and children are filtered as a group on the map field,
 * where a null map matches any map, and children recurse with the same arguments.
 */
package com.dalrorix.sdk;

import android.util.Pair;

import com.dalrorix.jpct.Matrix;
import com.dalrorix.jpct.SimpleVector;

class FocusPoints {
    /**
     * Map that points, vectors and children belong to; null means they are counted for any map.
     */
    private Map map;
    /**
     * Flat x, y, z triples; the length must be a multiple of 3, or the loops read past the end.
     */
    private float[] points;
    /**
     * Added to the z of each entry in points only, not to vectors or coordinates.
     */
    private float height = 0.0f;
    private Vector3[] vectors;
    private Coordinate[] coordinates;
    private FocusPoints[] children;

    FocusPoints(Map map, float[] points) {
        this.map = map;
        this.points = points;
    }

    FocusPoints(Map map, float[] points, float height) {
        this.map = map;
        this.points = points;
        this.height = height;
    }

    FocusPoints(Map map, Vector3[] vectors) {
        this.map = map;
        this.vectors = vectors;
    }

    /**
     * No map is set here, so each coordinate is filtered only by its own map.
     */
    FocusPoints(Coordinate[] coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * With a null map the children are always visited, and each child applies its own map filter.
     */
    FocusPoints(FocusPoints[] children) {
        this.children = children;
    }

    /**
     * Without a map these vectors count for every map in range, bound and farthestPoint.
     */
    FocusPoints(Vector3[] vectors) {
        this.vectors = vectors;
    }

    /**
     * Returns {left, right, bottom, top, front, back}; padding widens x and y on both sides, while
     * front and back (min and max z) stay unpadded. For example, padding 1 over points at x 0 and
     * 10 gives left -1 and right 11. If nothing is counted, the starting extremes remain, so left
     * ends up above right.
     */
    float[] range(MapViewStatus status, float padding) {
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float front = Float.MAX_VALUE;
        float back = -Float.MAX_VALUE;

        // Avoid negative value
        if (!(padding > 0)) {
            // NaN also fails the comparison, so it is reset to 0 as well.
            padding = 0.0f;
        }

        // Each coordinate is checked against its own map, independent of the map field used below.
        if (coordinates != null) {
            for (Coordinate coordinate : coordinates) {
                if (!status.isMapDisplayed(coordinate.map)) {
                    continue;
                }
                left = Math.min(left, coordinate.vector.jPCTVector.x);
                right = Math.max(right, coordinate.vector.jPCTVector.x);
                top = Math.max(top, coordinate.vector.jPCTVector.y);
                bottom = Math.min(bottom, coordinate.vector.jPCTVector.y);
                front = Math.min(front, coordinate.vector.jPCTVector.z);
                back = Math.max(back, coordinate.vector.jPCTVector.z);
            }
        }

        // Update the range if current map is displayed or map is null
        if (map == null || status.isMapDisplayed(map)) {
            if (points != null) {
                // Steps one triple at a time; with points {1,2,3, 4,5,6} and height 2, front
                // becomes 5 and back 8.
                for (int i = 0; i < points.length; i += 3) {
                    left = Math.min(left, points[i]);
                    right = Math.max(right, points[i]);
                    top = Math.max(top, points[i + 1]);
                    bottom = Math.min(bottom, points[i + 1]);
                    front = Math.min(front, points[i + 2] + height);
                    back = Math.max(back, points[i + 2] + height);
                }
            }

            if (vectors != null) {
                for (Vector3 vector : vectors) {
                    left = Math.min(left, vector.jPCTVector.x);
                    right = Math.max(right, vector.jPCTVector.x);
                    top = Math.max(top, vector.jPCTVector.y);
                    bottom = Math.min(bottom, vector.jPCTVector.y);
                    front = Math.min(front, vector.jPCTVector.z);
                    back = Math.max(back, vector.jPCTVector.z);
                }
            }

            if (children != null) {
                for (FocusPoints child : children) {
                    // Each child applies its own map filter and padding before its box is merged.
                    float[] range = child.range(status, padding);
                    left = Math.min(left, range[0]);
                    right = Math.max(right, range[1]);
                    // The child array is ordered left, right, bottom, top, so index 3 is top and
                    // index 2 is bottom.
                    top = Math.max(top, range[3]);
                    bottom = Math.min(bottom, range[2]);
                    front = Math.min(front, range[4]);
                    back = Math.max(back, range[5]);
                }
            }
        }

        return new float[]{left - padding, right + padding, bottom - padding, top + padding, front, back};
    }

    /**
     * Widens bound with every point that belongs to map, each expanded by Utils.addPadding and
     * multiplied by matrix, recursing into children. Maps are compared by reference.
     */
    void bound(Map map, Matrix matrix, float padding, FocusPointsBound bound) {
        if (coordinates != null) {
            for (Coordinate coordinate : coordinates) {
                if (coordinate.map != map) {
                    continue;
                }
                for (SimpleVector vector : Utils.addPadding(coordinate.vector.jPCTVector, padding)) {
                    bound.updateBound(vector.calcMatMul(matrix));
                }
            }
        }

        // Coordinates were already handled above; the remaining sources are skipped only when this
        // object belongs to a different map.
        if (this.map != null && this.map != map) {
            return;
        }

        if (points != null) {
            for (int i = 0; i < points.length; i += 3) {
                // Height lifts z before padding and transformation, as in range.
                SimpleVector vector = new SimpleVector(points[i], points[i + 1], points[i + 2] + height);
                for (SimpleVector p : Utils.addPadding(vector, padding)) {
                    bound.updateBound(p.calcMatMul(matrix));
                }
            }
        }
        if (vectors != null) {
            for (Vector3 v : vectors) {
                for (SimpleVector vector : Utils.addPadding(v.jPCTVector, padding)) {
                    bound.updateBound(vector.calcMatMul(matrix));
                }
            }
        }
        if (children != null) {
            for (FocusPoints p : children) {
                p.bound(map, matrix, padding, bound);
            }
        }
    }

    /**
     * Returns the padded point with the largest squared distance from the center, with that
     * squared value; with no candidate it returns the center and 0.
     */
    Pair<SimpleVector, Float> farthestPoint(Map map, SimpleVector center, float padding) {
        float farthestDistance = 0.0f;
        // Starting at 0 means a candidate must be strictly farther than the center itself, and
        // ties keep the first one found.
        SimpleVector farthest = center;
        if (coordinates != null) {
            for (Coordinate coordinate : coordinates) {
                if (coordinate.map != map) {
                    continue;
                }
                for (SimpleVector point : Utils.addPadding(coordinate.vector.jPCTVector, padding)) {
                    // Squared distances keep the ordering without taking a square root.
                    float distance = center.distanceSquare(point);
                    if (distance > farthestDistance) {
                        farthest = point;
                        farthestDistance = distance;
                    }
                }
            }
        }

        // Returns early but keeps any coordinate match found above.
        if (this.map != null && this.map != map) {
            return new Pair<>(farthest, farthestDistance);
        }

        if (points != null) {
            for (int i = 0; i < points.length; i += 3) {
                SimpleVector vector = new SimpleVector(points[i], points[i + 1], points[i + 2] + height);
                for (SimpleVector p : Utils.addPadding(vector, padding)) {
                    float distance = center.distanceSquare(p);
                    if (distance > farthestDistance) {
                        farthest = p;
                        farthestDistance = distance;
                    }
                }
            }
        }

        if (vectors != null) {
            for (Vector3 v : vectors) {
                for (SimpleVector p : Utils.addPadding(v.jPCTVector, padding)) {
                    float distance = center.distanceSquare(p);
                    if (distance > farthestDistance) {
                        farthest = p;
                        farthestDistance = distance;
                    }
                }
            }
        }

        if (children != null) {
            for (FocusPoints c : children) {
                Pair<SimpleVector, Float> result = c.farthestPoint(map, center, padding);
                // Child results are squared distances too, so they compare directly with
                // farthestDistance.
                if (result.second > farthestDistance) {
                    farthest = result.first;
                    farthestDistance = result.second;
                }
            }
        }
        return new Pair<>(farthest, farthestDistance);
    }
}
