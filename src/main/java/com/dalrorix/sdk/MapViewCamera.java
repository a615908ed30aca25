/*
 * Drives the world's camera for the map view by computing target positions and angles and handing
 * each target to mapView.cameraAnimationCalculate instead of moving the camera itself; only
 * setStatus applies a pose directly. orbit and frame fit a set of focusables, center aims at one
 * coordinate, move pans, doubleFinger pinches and twists, and zoom steps between discrete levels.
 * currentHeadingAngle and currentTiltAngle hold the pose that setStatus last applied and serve as
 * the start of each animation, while public heading arguments are negated before use. The x and y
 * view angles feed every fit, and the y angle may depend on mapView.fb, so the frame buffer must
 * exist before these calls. DalroRix.mapScale and DalroRix.context are read statically, so a
 * DalroRix instance must be constructed first.
 */
package com.dalrorix.sdk;

import android.util.Pair;

import com.dalrorix.android_sdk.R;
import com.dalrorix.jpct.Camera;
import com.dalrorix.jpct.Matrix;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.World;

class MapViewCamera {
    final Camera cam;
    private final MapView mapView;
    /**
     * direction and up are the base orientation (looking along -z with +y up); setStatus reapplies
     * them before rotating, so rotations start from this pose each time instead of stacking.
     */
    private final SimpleVector direction = new SimpleVector(0f, 0f, -1f);
    private final SimpleVector up = new SimpleVector(0f, 1f, 0f);
    /**
     * Supplies the pan check used by move and the zoomInLimit and zoomOutLimit that clamp the
     * camera's height above the pivot in doubleFinger and zoom.
     */
    CameraBoundary boundary;
    float currentHeadingAngle = 0;
    float currentTiltAngle = 0;

    /**
     * Number of discrete zoom steps that zoom divides the full-map framing height into.
     */
    int mapZoomLevels;

    MapViewCamera(MapView mapView, World world, CameraBoundary boundaryWithPadding) {
        this.mapView = mapView;
        cam = world.getCamera();
        cam.setFovAngle((float) Math.PI / 4f);
        cam.setOrientation(direction, up);

        // The far plane is 5000 map units scaled by mapScale, but never below 1.2 so it stays past
        // the near plane at 1.0; for example mapScale 0.001 gives 5, while 0.0001 gives 0.5 and is
        // raised to 1.2.
        float far = Math.max(1.2f, 5000 * DalroRix.mapScale);
        world.setClippingPlanes(1.0f, far);

        if (boundaryWithPadding == null) {
            boundary = new CameraBoundary();
        } else {
            boundary = boundaryWithPadding;
        }
        // Runs after the FOV is set because the boundary is computed from the minimum view angle.
        boundary.updateBoundary(world, getMinimumFov());

        // Throws NumberFormatException if the resource is not an integer.
        mapZoomLevels = Integer.parseInt(DalroRix.context.getResources().getString(R.string.map_zoom_levels));
    }

    /**
     * Taking the smaller of the horizontal and vertical angles means anything that fits this angle
     * fits on both screen axes.
     */
    float getMinimumFov() {
        return Math.min(getXFov(), getYFov());
    }

    private float getXFov() {
        // Converts the camera's FOV value into an angle as 2·atan(value/2), treating the value as
        // twice the tangent of the half angle.
        return (float) Math.atan(cam.getFOV() / 2) * 2;
    }

    private float getYFov() {
        // A y FOV of -1 means none is set, so it is derived from the x value scaled by the frame
        // buffer's height/width; for example a value of 0.828 on a 1080x1920 buffer gives
        // 0.414·1.778 = 0.736, and 2·atan(0.736) ≈ 1.27 rad.
        if (cam.getYFOV() == -1) {
            return (float) Math.atan(cam.getFOV() / 2 * ((float) mapView.fb.getHeight() / mapView.fb.getWidth())) * 2;
        } else {
            return cam.getYFOV();
        }
    }

    /**
     * Places the camera on a sphere around the center of the focusables' combined box, far enough
     * that the farthest relevant point lies inside half the minimum view angle; an empty array
     * starts no animation.
     */
    void orbit(Focusable[] focusables, float heading, float tilt, float time, float padding) {
        padding = padding * DalroRix.mapScale;
        float headingFrom = currentHeadingAngle, tiltFrom = currentTiltAngle;
        float headingTo = -heading, tiltTo = tilt;
        // direction from the focus center towards the camera
        SimpleVector viewDirection = new SimpleVector((float) Math.sin(-headingTo) * (float) Math.sin(-tiltTo),
                (float) Math.cos(-headingTo) * (float) Math.sin(-tiltTo), (float) Math.cos(-tiltTo));
        if (focusables.length > 0) {
            // Extremes start inverted so the first bounds replace them; range returns [minX, maxX,
            // minY, maxY, minZ, maxZ] at these indices.
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
            for (Focusable focusable : focusables) {
                float[] bounds = focusable.getPoints().range(mapView.status, padding);
                minX = Math.min(minX, bounds[0]);
                maxX = Math.max(maxX, bounds[1]);
                minY = Math.min(minY, bounds[2]);
                maxY = Math.max(maxY, bounds[3]);
                minZ = Math.min(minZ, bounds[4]);
                maxZ = Math.max(maxZ, bounds[5]);
            }
            SimpleVector center = new SimpleVector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
            SimpleVector rightMost = null, leftMost = null, topMost = null, bottomMost = null, centerDistanceMost = null;
            float centerDistanceSquareMax = 0;
            // Visible span at this tilt is the difference of tangents at tilt ± half FOV, widened
            // by 1.5; for example tilt 0 and a 1.0 rad x angle give (0.546+0.546)·1.5 ≈ 1.64.
            float viewWidth = ((float) Math.tan(tiltTo + getXFov() / 2) - (float) Math.tan(tiltTo - getXFov() / 2)) * 1.5f;
            float viewHeight = ((float) Math.tan(tiltTo + getYFov() / 2) - (float) Math.tan(tiltTo - getYFov() / 2)) * 1.5f;
            // When the focus box is narrower than that span, two synthetic points half a span
            // either side of the center set a minimum framed size so small targets are not zoomed
            // in on excessively.
            if (maxX - minX < viewWidth) {
                rightMost = new SimpleVector(center.x + viewWidth / 2, (minY + maxY) / 2, center.z);
                leftMost = new SimpleVector(center.x - viewWidth / 2, (minY + maxY) / 2, center.z);
            }
            if (maxY - minY < viewHeight) {
                topMost = new SimpleVector(center.x, center.y + viewHeight / 2, center.z);
                bottomMost = new SimpleVector(center.x, center.y - viewHeight / 2, center.z);
            }
            for (Focusable focusable : focusables) {
                // pair.second is compared against squared distances, and the search uses targetMap
                // while range above uses the whole status.
                Pair<SimpleVector, Float> pair = focusable.getPoints().farthestPoint(mapView.status.targetMap, center, padding);
                if (pair.second > centerDistanceSquareMax) {
                    centerDistanceSquareMax = pair.second;
                    centerDistanceMost = pair.first;
                }
            }
            // If no point lies farther than zero from the center, the center itself is used.
            if (centerDistanceMost == null) centerDistanceMost = center;
            // leftMost, then bottomMost, carry the point farthest from the center found so far
            if (rightMost != null) {
                SimpleVector most = centerDistanceMost;
                // leftMost is non-null whenever rightMost is, since both are set together.
                float distance = center.distanceSquare(rightMost), distance2 = center.distanceSquare(leftMost);
                if (distance > centerDistanceSquareMax) {
                    centerDistanceSquareMax = distance;
                    most = rightMost;
                }
                if (distance2 > centerDistanceSquareMax) {
                    centerDistanceSquareMax = distance2;
                    most = leftMost;
                }
                leftMost = most;
            } else {
                leftMost = centerDistanceMost;
            }
            // bottomMost ends up holding the farthest of the real and synthetic points, with
            // centerDistanceSquareMax as its squared distance.
            if (topMost != null) {
                SimpleVector most = leftMost;
                float distance = center.distanceSquare(topMost), distance2 = center.distanceSquare(bottomMost);
                if (distance > centerDistanceSquareMax) {
                    centerDistanceSquareMax = distance;
                    most = topMost;
                }
                if (distance2 > centerDistanceSquareMax) {
                    centerDistanceSquareMax = distance2;
                    most = bottomMost;
                }
                bottomMost = most;
            } else {
                bottomMost = leftMost;
            }

            float distC2Point = center.distance(bottomMost);
            float halfFovSine = (float) Math.sin(getMinimumFov() / 2);
            // A sphere of radius d seen from distance d/sin(fov/2) exactly touches the view cone;
            // for example d = 10 with a 1.0 rad minimum angle gives 10/0.479 ≈ 20.9.
            float radius = distC2Point / halfFovSine;
            // viewDirection has unit length (its squared components sum to 1), so radius is the
            // true camera distance from the center.
            SimpleVector cameraVector = center.calcAdd(viewDirection.scalar(radius));
            mapView.cameraAnimationCalculate(headingFrom, tiltFrom, cam.getPosition(), headingTo, tiltTo, cameraVector, time);
        }
    }

    /**
     * Like orbit, an empty focusables array starts no animation.
     */
    void frame(Focusable[] focusables, float heading, float tilt, float time, float padding) {
        float headingFrom = currentHeadingAngle, tiltFrom = currentTiltAngle;

        SimpleVector cameraVector = calculateCameraPosition(focusables, heading, tilt, padding);
        if (cameraVector != null) {
            mapView.cameraAnimationCalculate(headingFrom, tiltFrom, cam.getPosition(), -heading, tilt, cameraVector, time);
        }
    }

    /**
     * Returns the world position from which all focusables fit on screen at the given heading and
     * tilt, or null for an empty array; frame animates to it and zoom uses its height.
     */
    SimpleVector calculateCameraPosition(Focusable[] focusables, float heading, float tilt, float padding) {
        padding = padding * DalroRix.mapScale;
        float headingTo = -heading, tiltTo = tilt;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Focusable focusable : focusables) {
            float[] bounds = focusable.getPoints().range(mapView.status, padding);
            minX = Math.min(minX, bounds[0]);
            maxX = Math.max(maxX, bounds[1]);
            minY = Math.min(minY, bounds[2]);
            maxY = Math.max(maxY, bounds[3]);
        }
        float centerX = (minX + maxX) / 2, centerY = (minY + maxY) / 2;
        SimpleVector rightMost = null, leftMost = null, topMost = null, bottomMost = null;
        float viewWidth = ((float) Math.tan(tiltTo + getXFov() / 2) - (float) Math.tan(tiltTo - getXFov() / 2)) * 1.5f;
        float viewHeight = ((float) Math.tan(tiltTo + getYFov() / 2) - (float) Math.tan(tiltTo - getYFov() / 2)) * 1.5f;
        if (maxX - minX < viewWidth) {
            // Same minimum-size margin as orbit, but the synthetic points lie on the z = 0 plane.
            rightMost = new SimpleVector(centerX + viewWidth / 2, centerY, 0);
            leftMost = new SimpleVector(centerX - viewWidth / 2, centerY, 0);
        }
        if (maxY - minY < viewHeight) {
            topMost = new SimpleVector(centerX, centerY + viewHeight / 2, 0);
            bottomMost = new SimpleVector(centerX, centerY - viewHeight / 2, 0);
        }
        if (focusables.length > 0) {
            // rotateMat combines the current camera position with the target tilt and heading; its
            // inverse takes world points into that camera frame, where the fit is measured.
            Matrix rotateMat = new Matrix();
            rotateMat.setIdentity();
            rotateMat.translate(cam.getPosition());
            rotateMat.rotateX(-tiltTo);
            rotateMat.rotateZ(-headingTo);
            Matrix rotateMatInv = rotateMat.invert();
            // Collects left, right, top, bottom and front extents across every focusable, in the
            // camera frame.
            FocusPointsBound bound = new FocusPointsBound();
            for (Focusable focusable : focusables) {
                focusable.getPoints().bound(mapView.status.targetMap, rotateMatInv, padding, bound);
            }

            // The synthetic margin points are moved into the same frame before they can widen the
            // bounds.
            if (rightMost != null) {
                rightMost.matMul(rotateMatInv);
                leftMost.matMul(rotateMatInv);
                bound.updateBound(rightMost, leftMost);
            }
            if (topMost != null) {
                topMost.matMul(rotateMatInv);
                bottomMost.matMul(rotateMatInv);
                bound.updateBound(topMost, bottomMost);
            }

            float centerCamX = (bound.leftBound + bound.rightBound) / 2;
            float centerCamY = (bound.topBound + bound.bottomBound) / 2;

            // The distance along the view axis that fits a half-extent is that half-extent divided
            // by tan(half angle); for example a half-width of 8 with a 1.0 rad x angle needs
            // 8/0.546 ≈ 14.6.
            float leftSideLength = Math.abs(centerCamX - bound.leftBound), frontLengthCanContainV = leftSideLength / (float) Math.tan(getXFov() / 2);
            float bottomSideLength = Math.abs(centerCamY - bound.bottomBound), frontLengthCanContainH = bottomSideLength / (float) Math.tan(getYFov() / 2);

            // Backing off from frontBound by the larger of the two distances makes both axes fit;
            // the point is then taken back to world space with rotateMat.
            float cameraZShift = bound.frontBound + Math.max(frontLengthCanContainV, frontLengthCanContainH);
            SimpleVector cameraRelativeVector = new SimpleVector(centerCamX, centerCamY, cameraZShift);

            cameraRelativeVector.matMul(rotateMat);
            return cameraRelativeVector;
        } else {
            return null;
        }
    }

    /**
     * Keeps the camera's current height and slides along the view ray from the coordinate until
     * that height is reached; at tilt 0 the ray is (0, 0, 1), so x and y equal the coordinate's.
     */
    void center(Coordinate coordinate, float heading, float tilt, float time) {
        float headingFrom = currentHeadingAngle, tiltFrom = currentTiltAngle;
        float headingTo = -heading, tiltTo = tilt;
        SimpleVector viewDirection = new SimpleVector((float) Math.sin(-headingTo) * (float) Math.sin(-tiltTo),
                (float) Math.cos(-headingTo) * (float) Math.sin(-tiltTo), (float) Math.cos(-tiltTo));
        float t = (cam.getPosition().z - coordinate.vector.z) / viewDirection.z;
        float x = coordinate.vector.x + t * viewDirection.x;
        float y = coordinate.vector.y + t * viewDirection.y;
        SimpleVector cameraVector = new SimpleVector(x, y, cam.getPosition().z);
        mapView.cameraAnimationCalculate(headingFrom, tiltFrom, cam.getPosition(), headingTo, tiltTo, cameraVector, time);
    }

    void move(float deltaX, float deltaY) {
        SimpleVector currentPosition = cam.getPosition();

        float cameraPositionZ = currentPosition.z;
        // Visible world width at distance z is 2·tan(half angle)·z, so dividing by pixels gives
        // world units per pixel; for example z 100, tan 0.5 and 1000 px wide give 0.1.
        float ratioX = (float) Math.tan(getXFov() / 2) * cameraPositionZ * 2 / mapView.fb.getWidth();
        float ratioY = (float) Math.tan(getYFov() / 2) * cameraPositionZ * 2 / mapView.fb.getHeight();
        SimpleVector panDiff = new SimpleVector(deltaX * ratioX, deltaY * ratioY, 0);
        // Rotating by heading and tilt turns the screen-space drag into world axes.
        panDiff.rotateZ(-currentHeadingAngle);
        panDiff.rotateX(currentTiltAngle);
        currentPosition.x -= panDiff.x;
        currentPosition.y += panDiff.y;
        // A pan whose result falls outside the boundary is dropped; zero duration applies it
        // immediately.
        if (boundary.insideBoundary(currentPosition, currentHeadingAngle, currentTiltAngle)) {
            mapView.cameraAnimationCalculate(currentHeadingAngle, currentTiltAngle, cam.getPosition(), currentHeadingAngle, currentTiltAngle, currentPosition, 0);
        }
    }

    /**
     * Pinch and twist around the point under the screen center: the camera's offset from that
     * pivot is rotated by the angle and scaled, and heading advances by the same angle while tilt
     * is kept.
     */
    void doubleFinger(float scale, float radianAngle) {
        float headingFrom = currentHeadingAngle, tiltFrom = currentTiltAngle;
        float headingTo = headingFrom + radianAngle;
        SimpleVector pivot = Utils.project2D3D(mapView.fb.getCenterX(), mapView.fb.getCenterY(), cam, mapView.fb);
        SimpleVector targetVector = cam.getPosition();
        targetVector.sub(pivot);
        targetVector.rotateZ(radianAngle);
        // The scale is clamped so the offset's height stays within the limits; for example height
        // 50, scale 0.5 and zoomInLimit 30 would give 25, so scale becomes 0.6 and the height 30.
        if (targetVector.z * scale < boundary.zoomInLimit) {
            scale = boundary.zoomInLimit / targetVector.z;
        }
        if (targetVector.z * scale > boundary.zoomOutLimit) {
            scale = boundary.zoomOutLimit / targetVector.z;
        }
        targetVector.scalarMul(scale);
        targetVector.add(pivot);
        mapView.cameraAnimationCalculate(headingFrom, tiltFrom, cam.getPosition(), headingTo, tiltFrom, targetVector, 0);
    }

    void zoom(int targetLevel, float duration) {
        float headingFrom = currentHeadingAngle, tiltFrom = currentTiltAngle;
        SimpleVector pivot = Utils.project2D3D(mapView.fb.getCenterX(), mapView.fb.getCenterY(), cam, mapView.fb);
        // The full-map framing height at the current heading (which calculateCameraPosition takes
        // negated), split into mapZoomLevels steps, serves as the unit for the zoom level. A null
        // result from calculateCameraPosition would throw here.
        SimpleVector mapPosition = calculateCameraPosition(new Focusable[]{mapView.status.currentMap}, -currentHeadingAngle, currentTiltAngle, 0);
        SimpleVector targetVector = cam.getPosition();
        targetVector.sub(pivot);
        // One zoom step is the full-map height divided by the level count, and the target height
        // is that step times (levels − targetLevel); for example height 200, 10 levels and level 4
        // give 20·6 = 120, so an offset height of 60 scales by 2.
        float currentLevel = mapPosition.z / mapZoomLevels;
        float scale = currentLevel * (mapZoomLevels - targetLevel) / targetVector.z;
        if (targetVector.z * scale < boundary.zoomInLimit) {
            scale = boundary.zoomInLimit / targetVector.z;
        }
        if (targetVector.z * scale > boundary.zoomOutLimit) {
            scale = boundary.zoomOutLimit / targetVector.z;
        }
        targetVector.scalarMul(scale);
        targetVector.add(pivot);
        mapView.cameraAnimationCalculate(headingFrom, tiltFrom, cam.getPosition(), headingFrom, tiltFrom, targetVector, duration);
    }

    /**
     * Orientation is reset to the base pose before applying heading about Z and then negated tilt
     * about X, so the result does not depend on earlier calls.
     */
    void setStatus(MapView.CameraStatus status) {
        currentHeadingAngle = status.heading;
        currentTiltAngle = status.tilt;
        cam.setOrientation(direction, up);
        cam.rotateCameraZ(currentHeadingAngle);
        cam.rotateCameraX(-currentTiltAngle);
        cam.setPosition(status.position);
    }
}
