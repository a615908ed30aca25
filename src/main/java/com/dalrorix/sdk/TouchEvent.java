package com.dalrorix.sdk;

import android.view.MotionEvent;

import com.dalrorix.jpct.SimpleVector;

/**
 * Turns Android touch input into camera pans, pinch zooms and rotations, and taps into scene taps.
 */
class TouchEvent {
    // mapView is the 3D view to navigate
    private MapView mapView = null;
    /**
     * Pixels a drag must exceed on each axis before it counts as a pan rather than a tap.
     */
    private final float SCROLL_THRESHOLD = 3;
    private SimpleVector preMPosition, curMPosition;
    private SimpleVector preNPosition, curNPosition;
    private boolean singleFinger = true;
    private boolean moved = false;
    /**
     * -1 marks that no finger-down position is held.
     */
    private float touch2DXValue = -1, touch2DYValue = -1;

    public TouchEvent(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * A touch that arrives before the camera exists is not consumed.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {

        MapViewCamera camera = this.mapView.camera;
        int numPoints = motionEvent.getPointerCount();

        if (camera != null) {
            if (numPoints > 1) {
                return this.handleTwoFingerMovement(motionEvent, camera);
            } else if (numPoints == 1) {
                // Any single-finger event cancels queued camera animations so the user takes over
                // at once.
                this.mapView.cameraAnimationSteps.clear();
                return this.handleOneFingerMovement(motionEvent, camera);
            }
        }
        // no camera yet: waiting here would block the touch thread
        return false;
    }

    private synchronized boolean handleOneFingerMovement(MotionEvent motionEvent, MapViewCamera camera) {
        // these are the points on the display
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.singleFinger = true;
            this.touch2DXValue = motionEvent.getX();
            this.touch2DYValue = motionEvent.getY();
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && this.singleFinger) {
            // this is the scene coordinate that was touched
            if (!this.moved) {
                // A tap fires only if no pan happened since ACTION_DOWN, at the finger-down
                // position.
                this.mapView.sceneTapped(new SimpleVector(this.touch2DXValue, this.touch2DYValue, 0));
            }

            this.touch2DXValue = -1;
            this.touch2DYValue = -1;
            this.moved = false;
            return true;

        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.singleFinger) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            float dx = x - this.touch2DXValue;
            float dy = y - this.touch2DYValue;
            // move only once the drag passes the threshold on both axes
            if (Math.abs(dx) > this.SCROLL_THRESHOLD && Math.abs(dy) > this.SCROLL_THRESHOLD) {
                this.moved = true;

                if (this.mapView.delegate != null) {
                    this.mapView.delegate.manipulatedCamera();
                }
                // The anchor moves to the current point so the next dx and dy are per-step deltas,
                // not totals.
                this.touch2DXValue = motionEvent.getX();
                this.touch2DYValue = motionEvent.getY();
                camera.move(dx, dy);
            }
            return true;
        }
        return false;
    }

    private synchronized boolean handleTwoFingerMovement(MotionEvent motionEvent, MapViewCamera camera) {
        int action = motionEvent.getActionMasked();

        // second finger down: start tracking both pointers
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Cleared so the trailing ACTION_UP after a pinch is not taken as a tap or a pan.
            this.singleFinger = false;
            this.preMPosition = new SimpleVector(motionEvent.getX(0), motionEvent.getY(0), 0);
            this.preNPosition = new SimpleVector(motionEvent.getX(1), motionEvent.getY(1), 0);
            this.curMPosition = this.preMPosition;
            this.curNPosition = this.preNPosition;
            return true;
        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Pointer up is also held as up, we're dampening the effect of
            // user losing one finger on screen
            return true;

        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // need to delegate if the camera is manipulated
            if (this.mapView.delegate != null) {
                this.mapView.delegate.manipulatedCamera();
            }
            float prevDistance = 0;
            float curDistance = 0;
            float angle = 0;

            // use spread distance between fingers to handle pinching
            prevDistance = this.curMPosition.distance(this.curNPosition);
            this.curMPosition = new SimpleVector(motionEvent.getX(0), motionEvent.getY(0), 0);
            this.curNPosition = new SimpleVector(motionEvent.getX(1), motionEvent.getY(1), 0);
            curDistance = this.curMPosition.distance(this.curNPosition);

            // use angle between fingers to move to get rotation
            if (this.mapView.getRotateGestureEnabled()) { // gesture not disabled
                angle = this.angleBtwLines(this.preMPosition, this.preNPosition,
                        this.curMPosition, this.curNPosition);
            }

            // A ratio above 1 means the fingers came closer; curDistance of 0 would make the ratio
            // infinite.
            if (prevDistance != curDistance || Math.abs(angle) > 0.01) {
                // zoom by the ratio of finger distances
                camera.doubleFinger(prevDistance / curDistance, angle * 4);
            }

            this.preMPosition = this.curMPosition;
            this.preNPosition = this.curNPosition;
            return true;
        }

        return false;
    }

    private float angleBtwLines
            (SimpleVector pre1, SimpleVector pre2, SimpleVector cur1, SimpleVector cur2) {

        // atan2 takes x before y here, so angles are measured from the Y axis; the difference is
        // in radians and may jump near plus or minus pi.
        float angle1 = (float) Math.atan2((pre1.x - pre2.x), (pre1.y - pre2.y));
        float angle2 = (float) Math.atan2((cur1.x - cur2.x), (cur1.y - cur2.y));

        return (angle1 - angle2);
    }
}
