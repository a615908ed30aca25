/*
 * Tracks the bounding box of the loaded world to limit how far the camera may zoom out and where
 * it may look. updateBoundary must run before insideBoundary, since it sets the center and squared
 * radius that the check uses.
 */
package com.dalrorix.sdk;

import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.World;

class CameraBoundary {
    float zoomInLimit = 1.5f;
    float zoomOutLimit = 1.5f;

    /**
     * These start at opposite extremes so the first updateBoundary takes the world's bounds
     * directly; later calls only widen them.
     */
    private float minPanX = Float.MAX_VALUE;
    private float maxPanX = -Float.MAX_VALUE;
    private float minPanY = Float.MAX_VALUE;
    private float maxPanY = -Float.MAX_VALUE;
    private float minPanZ = Float.MAX_VALUE;
    private float maxPanZ = -Float.MAX_VALUE;
    private SimpleVector center;
    private float rSquare;

    void updateBoundary(World world, float fovAngle) {
        float[] bounds = world.getBounds(true);
        minPanX = Math.min(minPanX, bounds[0]);
        maxPanX = Math.max(maxPanX, bounds[1]);
        minPanY = Math.min(minPanY, bounds[2]);
        maxPanY = Math.max(maxPanY, bounds[3]);
        minPanZ = Math.min(minPanZ, bounds[4]);
        maxPanZ = Math.max(maxPanZ, bounds[5]);
        center = new SimpleVector((minPanX + maxPanX) / 2, (minPanY + maxPanY) / 2, (minPanZ + maxPanZ) / 2);
        // rSquare is the squared half-diagonal of the box, the radius of a sphere that encloses
        // it.
        rSquare = center.distanceSquare(new SimpleVector(minPanX, minPanY, minPanZ));
        setZoomLimit(fovAngle);

    }

    private void setZoomLimit(float fovAngle) {
        // Distance at which that sphere fits the view angle: radius 10 with fovAngle π/2 gives 10
        // / sin(π/4) ≈ 14.1. The limit only grows and never falls below zoomInLimit.
        float dist = (float) Math.sqrt(rSquare) / (float) Math.sin(fovAngle / 2);
        zoomOutLimit = Math.max(zoomInLimit, Math.max(zoomOutLimit, center.z + dist));
    }

    boolean insideBoundary(SimpleVector position, float yaw, float pitch) {
        float dx, dy, dz;
        dx = (float) Math.sin(-yaw) * (float) Math.sin(-pitch);
        dy = (float) Math.cos(-yaw) * (float) Math.sin(-pitch);
        dz = (float) Math.cos(-pitch);

        // Follows the view direction from the camera to the plane z = maxPanZ at the top of the
        // box. With pitch 0, dx and dy are 0, so the point keeps the camera's own x and y.
        float t = (position.z - maxPanZ) / dz;
        float x = position.x - dx * t;
        float y = position.y - dy * t;

        // square_of_point_to_center: x,y
        float sqOfPtNCenter = (x - center.x) * (x - center.x) + (y - center.y) * (y - center.y);

        // Only x and y are compared, against the sphere radius, so the allowed area is a circle
        // around the box center.
        return sqOfPtNCenter <= rSquare;
    }


}
