package com.dalrorix.sdk;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Abstract class to create "marker"-like overlays.
 * It must be instantiated using one of its specializations.
 * Child of Element for abstraction convenience.
 */
public abstract class Overlay extends Element {

	/**
	 * Width in pixels of the overlay. Used to blit the overlay texture.
	 */
	int width = -1;

	/**
	 * Height in pixels of the overlay. Used to blit the overlay texture.
	 */
	int height = -1;

	/**
	 * Visibility status of the overlay. Determines if it is painted over
	 * the map.
	 */
	boolean visible = false;

	/**
	 * Position of overlay in the reference frame of the map defined by the dalrorix editor.
	 */
	Vector3 originalPosition = null;

	/**
	 * This is the queue storing add animation steps until assigned to the overlay.
	 * See {@link setPosition(position, animationDuration)} for details.
	 */
	final ConcurrentLinkedQueue<PositionAnimationStatus> positionAnimationSteps = new ConcurrentLinkedQueue<>();

	/**
	 * Adds the overlay to the map, no effect if added already.
	 *
	 * @param mapView map on which it has to be added.
	 * @see MapView.add(Element)
	 */
	@Override
	void add(MapView mapView) {
		// The overlay goes into newChildren and not into children, while remove() takes it out of
		// children directly.
		mapView.newChildren.add(this);
		mapView.overlays.add(this);
	}

	/**
	 * Removes the overlay from the map, no effect if removed already.
	 *
	 * @param mapView map from which it has to be removed.
	 * @see MapView.remove(Element)
	 */
	@Override
	void remove(MapView mapView) {
		mapView.removedChildren.add(this);
		mapView.children.remove(this);
		mapView.overlays.remove(this);
	}


	/**
	 * @param coordinate Coordinate where the element has to be set.
	 */
	public void setPosition(Coordinate coordinate) {
		// Keeps the untranslated position so that show() can place it again after the coordinate's
		// translation changes. A move still running is dropped.
		currentMap = coordinate.map;
		originalPosition = coordinate.vector;
		targetPosition = null;
		positionAnimationSteps.clear();
		currentPosition = coordinate.getTranslatedCoordinate().vector;
	}

	/**
	 * @param vector position in the reference frame of jPCT::Object3D
	 */
	public void setPosition(Vector3 vector) {
		// A raw vector has no map, so the overlay is treated as shown on every map and show()
		// never moves it. A move still running is dropped.
		currentMap = null;
		originalPosition = null;
		targetPosition = null;
		positionAnimationSteps.clear();
		currentPosition = vector;
	}

	/**
	 * @param coordinate Coordinate where the element has to be set.
	 * @param animationDuration time interval of the position translation animation in seconds.
	 */
	public void setPosition(Coordinate coordinate, float animationDuration) {
		originalPosition = coordinate.vector;
		targetPosition = coordinate.getTranslatedCoordinate().vector;
		targetMap = coordinate.map;
		positionAnimationCalculate(targetPosition, targetMap, animationDuration);
	}

	/**
	 * Rebuilds the queued steps that move currentPosition toward the target. The lock order is
	 * queue then position, the same as in elementAnimation.
	 */
	private void positionAnimationCalculate(Vector3 targetPosition, Map targetMap, float animationDuration) {
		synchronized (positionAnimationSteps) {
			// Locks on the currentPosition object itself, so every animation step must change that
			// object in place rather than assign a new one.
			synchronized (currentPosition) {
				// A new animation replaces any steps still pending from the previous one.
				positionAnimationSteps.clear();

				if (currentMap == targetMap) {
					// Assumes 60 frames per second, e.g. 0.5 s gives 30 steps of one thirtieth of
					// the offset each; a duration of 0 or less still gives one step.
					int n = Math.max(1, Math.round(animationDuration * 60.0f)); // animation frames
					Vector3 translationStep = targetPosition.calcSub(currentPosition);
					translationStep.scalarMul(1.0f / n);
					for (int i = 0; i < n; ++i)
						positionAnimationSteps.add(new PositionAnimationStatus(targetMap, translationStep));
				} else {
					Vector3 translationStep = targetPosition.calcSub(currentPosition);
					positionAnimationSteps.add(new PositionAnimationStatus(targetMap, translationStep));
				}
			}
		}
	}

	/**
	 * @return actual position in the reference frame of the map defined by the dalrorix editor.
	 * @see setPosition()
	 */
	public Vector3 getPosition() {
		return currentPosition;
	}

	/**
	 * @return Map on which the overlay is displayed
	 */
	public Map getMap() {
		return currentMap;
	}
}
