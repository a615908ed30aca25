package com.dalrorix.sdk;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Interact2D;
import com.dalrorix.jpct.SimpleVector;

/**
 * {@link android.view.View} to be used as a marker to be placed on the map.
 */
public class OverlayView extends Overlay {
	private final View view;
	private final Activity activity;
	/**
	 * x offset in pixels of the display position of the view on the screen
	 */
	private int offsetX;
	/**
	 * y offset in pixels of the display position of the view on the screen
	 */
	private int offsetY;

	public OverlayView(View view, Activity activity) {
		super();
		this.view = view;
		this.activity = activity;

		// Starts hidden until show() runs; offsets are in pixels.
		visible = false;
		offsetX = 0;
		offsetY = 0;
	}

	@Override
	void show(MapViewStatus mapViewStatus) {
		if (mapViewStatus.isMapDisplayed(currentMap) || currentMap == null) {
			// update position in case user have added a vortex
			if (currentMap != null && originalPosition != null) {
				Coordinate originalCoordinate = new Coordinate(originalPosition, currentMap);
				Vector3 translatedVector = originalCoordinate.getTranslatedCoordinate().vector;

				// Overlay's setPosition keeps the offsets, which the one-argument one here resets.
				if (currentPosition.x != translatedVector.x || currentPosition.y != translatedVector.y || currentPosition.z != translatedVector.z) {
					super.setPosition(originalCoordinate);
				}
			}
			visible = true;
		}
	}

	@Override
	void hide(MapViewStatus mapViewStatus) {
		if (mapViewStatus.isMapDisplayedOrContracting(currentMap) || currentMap == null) {
			visible = false;
		}
	}

	/**
	 * add the overlay view to the layout of a mapView.
	 *
	 * @param mapView map on which it has to be added.
	 * @see MapView::add(Element)
	 */
	@Override
	void add(MapView mapView) {
		// super.add must run too, so the overlay is tracked in mapView.overlays and gets
		// elementAnimation calls.
		super.add(mapView);
		((RelativeLayout) mapView.getView()).addView(view);
	}

	/**
	 * remove the overlay view from the layout of a mapView.
	 *
	 * @param mapView map from which it has to be removed.
	 * @see MapView::remove(Element)
	 */
	@Override
	void remove(MapView mapView) {
		super.remove(mapView);
		((RelativeLayout) mapView.getView()).removeView(view);
	}

	/**
	 * @param coordinate Coordinate where the element has to be set.
	 */
	@Override
	public void setPosition(Coordinate coordinate) {
		setPosition(coordinate, 0, 0);
	}

	/**
	 * @param vector position of the element in the frame of the map mesh.
	 */
	@Override
	public void setPosition(Vector3 vector) {
		setPosition(vector, 0, 0);
	}

	/**
	 * Set the position and the offset of the displayed view.
	 *
	 * @param coordinate Coordinate where the element has to be set.
	 * @param offsetX    x offset in "dp" units of the display position of the view on the screen
	 * @param offsetY    y offset in "dp" units of the display position of the view on the screen
	 */
	public void setPosition(Coordinate coordinate, int offsetX, int offsetY) {
		super.setPosition(coordinate);
		// The offsets are given in dp and converted to pixels once, here.
		this.offsetX = (int) Utils.convertDpToPixel(offsetX, DalroRix.context);
		this.offsetY = (int) Utils.convertDpToPixel(offsetY, DalroRix.context);
	}

	/**
	 * Set the position and the offset of the displayed view
	 *
	 * @param position the position of the element in the frame of the map mesh, not that of the screen
	 * @param offsetX  x offset in "dp" units of the display position of the view on the screen
	 * @param offsetY  y offset in "dp" units of the display position of the view on the screen
	 */
	public void setPosition(Vector3 position, int offsetX, int offsetY) {
		super.setPosition(position);
		this.offsetX = (int) Utils.convertDpToPixel(offsetX, DalroRix.context);
		this.offsetY = (int) Utils.convertDpToPixel(offsetY, DalroRix.context);
	}

	/**
	 * Shows the view at the projected position when its map is displayed, hides it otherwise.
	 */
	@Override
	void elementAnimation(MapView mapView) {
		final Map currentRenderMap = mapView.status.currentMap;
		FrameBuffer frameBuffer = mapView.fb;

		if (visible && currentRenderMap != null) {
			// This runs on the render thread, so every view change is posted to the UI thread.
			if (!mapView.status.isMapDisplayed(currentMap) && currentMap != null) {//map not displayed so I stop rendering the view
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(View.INVISIBLE);
					}
				});

			} else {
				final SimpleVector pos = Interact2D.project3D2D(currentRenderMap.world.getCamera(), frameBuffer, currentPosition.jPCTVector);

				if (pos != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
									.getLayoutParams();
							if (params == null) {
								// A view with no layout params gets a 30x30 pixel box.
								params = new RelativeLayout.LayoutParams(30, 30);
							}
							// Places the view's top-left corner at the projected point plus the
							// offset, using margins in the RelativeLayout.
							params.setMargins((int) pos.x + offsetX, (int) pos.y + offsetY, 0, 0);
							view.setLayoutParams(params);
						}
					});
				}
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * @return null
	 */
	@Override
	public FocusPoints getPoints() {
		// A view overlay supplies no focus points.
		return null;
	}
}
