package com.dalrorix.sdk;

/**
 * Callbacks from MapView about taps and camera changes.
 */
public interface MapViewDelegate {

    /**
     * Invoked when a polygon on the map is tapped.
     * Returns true if the delegate wants to handle the tap event. Otherwise return false.
     */
    boolean didTapPolygon(Polygon polygon);

    /**
     * MapView invokes this when the Marker, Label or Icon is tapped.
     */
    boolean didTapOverlay(Overlay overlay);

    /**
     * Delegate method invoked when empty space on the map is tapped.
     */
    void didTapNothing();

    /**
     * Delegate method invoked when the bearing of the camera changes.
     */
    void onCameraBearingChange(double bearing);

    /**
     * Delegate method invoked when the camera of the map is manipulated.
     */
    void manipulatedCamera();
}
