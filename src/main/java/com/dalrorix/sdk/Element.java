package com.dalrorix.sdk;

/**
 * Abstract class all element of the map inherit from.
 */
public abstract class Element implements Focusable {

    /**
     * The current position of the object on the {@link com.dalrorix.sdk.Map}.
     */
    Vector3 currentPosition = new Vector3(0.0f, 0.0f, 0.0f);
    /**
     * The target position of the object on the {@link com.dalrorix.sdk.Map}.
     */
    Vector3 targetPosition = new Vector3(0.0f, 0.0f, 0.0f);

    /**
     * The current heading of the object.
     */
    float currentHeading = 0.0f;
    /**
     * The {@link Map} the element is on.
     */
    Map currentMap;
    /**
     * The target {@link Map} where the element switches to.
     */
    Map targetMap;

    /**
     * One per-step position increment paired with the map the element moves on.
     */
    class PositionAnimationStatus {
        final Map map;
        final Vector3 translateUnit;

        PositionAnimationStatus(Map map, Vector3 translateUnit) {
            this.map = map;
            this.translateUnit = translateUnit;
        }
    }

    /**
     * One per-step heading change used by elementAnimation.
     */
    class HeadingAnimationStatus {
        final float rotateUnit;

        HeadingAnimationStatus(float rotateUnit) {
            this.rotateUnit = rotateUnit;
        }
    }

    abstract void show(MapViewStatus mapViewStatus);

    abstract void hide(MapViewStatus mapViewStatus);

    abstract void elementAnimation(MapView mapView);

    /**
     * Queued on the view rather than attached at once; the view applies newChildren later.
     */
    void add(MapView mapView){
        mapView.newChildren.add(this);
    }

    /**
     * Also only queued; the element stays until the view processes removedChildren.
     */
    void remove(MapView mapView){
        mapView.removedChildren.add(this);
    }
}
