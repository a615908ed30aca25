package com.dalrorix.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Interact2D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;
import com.dalrorix.jpct.World;

/**
 * Image to be placed on the map as marker.
 */
public class Overlay2DImage extends Overlay {
	private int origin_anchor_point_x;
	private int origin_anchor_point_y;

	int anchor_point_x;
	int anchor_point_y;
	private int maxDimension;

	private String textureName = "";
	private Drawable image;
	private Bitmap bitmap;

	private float rotation = 0f;

	private boolean reloadTexture = false;
	private boolean setNewImage = false;

	/**
	 * @param width_dp width in "dp" units of the image on the map
	 * @param height_dp height in "dp" units of the image on the map
	 * @param drawable image to be painted over the map
	 * @param anchor_point_x_dp x coordinate of the anchor point in "dp" units (corresponding to element position) from the top-left corner
	 * @param anchor_point_y_dp y coordinate of the anchor point in "dp" units (corresponding to element position) from the top-left corner
	 */
	public Overlay2DImage(int width_dp, int height_dp, Drawable drawable, int anchor_point_x_dp, int anchor_point_y_dp) {
		super();

		float densityDpi;
		if (DalroRix.context != null)
			densityDpi = DalroRix.context.getResources().getDisplayMetrics().densityDpi;
		else
			densityDpi = DisplayMetrics.DENSITY_DEFAULT;
		
		// The result is thrown away; without a context the 160 dpi fallback above is used.
		if (DalroRix.context != null)
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_dp, DalroRix.context.getResources().getDisplayMetrics());
		// dp converts to pixels as dp*dpi/160, e.g. 48 dp at 320 dpi gives 96 px.
		width = (int) (width_dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		height = (int) (height_dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT);

		// The texture name comes from the text after "@" in the drawable's toString(), it throws
		// if there is no "@", and from the size in pixels.
		textureName = drawable.toString().split("@")[1] + "_" + width + "_" + height;

		image = drawable;
		setUpImageCanvas();
		// Overlays of the same drawable and size share the texture registered under this name.
		if (!TextureManager.getInstance().containsTexture(textureName)) {
			Texture texture = new Texture(bitmap, true); // generate mipmap

			TextureManager.getInstance().addTexture(textureName, texture);
			TextureManager.getInstance().virtualize(texture);
		}
		origin_anchor_point_x = (int) (anchor_point_x_dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		origin_anchor_point_y = (int) (anchor_point_y_dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		anchor_point_x = origin_anchor_point_x;
		anchor_point_y = origin_anchor_point_y;
	}

	/**
	 * @param rotation rotation in radians
	 */
	public synchronized void setRotation(float rotation) {
		// The angle is reduced modulo 2π; a negative angle stays negative.
		double rotation_radians = (float) (rotation % (2.0f * Math.PI));
		this.rotation = (float) rotation_radians;
		float rotation_degrees = (float) Math.toDegrees(rotation_radians);

		// Set the bitmap texture
		bitmap = Bitmap.createBitmap(maxDimension, maxDimension, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.clipRect(0, 0, maxDimension, maxDimension);
		canvas.rotate(rotation_degrees, maxDimension / 2, maxDimension / 2);
		image.draw(canvas);

		// Translate anchor point
		int anchor_point_x_translated = origin_anchor_point_x - width / 2;
		int anchor_point_y_translated = origin_anchor_point_y - height / 2;

		int anchor_point_x_displaced = (int) (anchor_point_x_translated * Math.cos(rotation_radians) - anchor_point_y_translated * Math.sin(rotation_radians));
		int anchor_point_y_displaced = (int) (anchor_point_x_translated * Math.sin(rotation_radians) + anchor_point_y_translated * Math.cos(rotation_radians));

		// Only the flag is set here; the texture itself is rebuilt on the render thread in
		// redrawOverlay.
		anchor_point_x = anchor_point_x_displaced + width / 2;
		anchor_point_y = anchor_point_y_displaced + height / 2;
		reloadTexture = true;
	}

	synchronized void setRotationBy(float rotation) {
		// Adds to the stored angle, which setRotation sets.
		rotation = rotation + this.rotation;
		this.rotation = (float) (rotation % (2.0 * Math.PI));
		float rotation_degrees = (float) Math.toDegrees(this.rotation);

		// Set the bitmap texture
		bitmap = Bitmap.createBitmap(maxDimension, maxDimension, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.clipRect(0, 0, maxDimension, maxDimension);
		canvas.rotate(rotation_degrees, maxDimension / 2, maxDimension / 2);
		image.draw(canvas);

		// Translate anchor point
		int anchor_point_x_translated = origin_anchor_point_x - width / 2;
		int anchor_point_y_translated = origin_anchor_point_y - height / 2;

		int anchor_point_x_displaced = (int) (anchor_point_x_translated * Math.cos(this.rotation) - anchor_point_y_translated * Math.sin(this.rotation));
		int anchor_point_y_displaced = (int) (anchor_point_x_translated * Math.sin(this.rotation) + anchor_point_y_translated * Math.cos(this.rotation));

		anchor_point_x = anchor_point_x_displaced + width / 2;
		anchor_point_y = anchor_point_y_displaced + height / 2;
		reloadTexture = true;
	}

	private int adjustSize(int size) { // resize to hold the image (texture need power of 2 size)
		// Rounds up to a power of two with a minimum of 8, e.g. 100 gives 128, 64 gives 64, 5
		// gives 8. A size of 0 or less gives 8.
		return Math.max(8, Integer.highestOneBit(size - 1) * 2);
	}

	public synchronized void setImage(Drawable drawable) {
		image = drawable;
		setNewImage = true;
	}

	private void setUpImageCanvas() {
		int image_width = image.getIntrinsicWidth();
		int image_height = image.getIntrinsicHeight();
		maxDimension = adjustSize(Math.max(image_width, image_height));

		bitmap = Bitmap.createBitmap(maxDimension, maxDimension, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.clipRect(0, 0, maxDimension, maxDimension);
		canvas.drawARGB(0, 0, 0, 0);

		// Centres the image inside the square power-of-two bitmap.
		int left = (maxDimension - image_width) / 2;
		int top = (maxDimension - image_height) / 2;
		int right = maxDimension - left;
		int bottom = maxDimension - top;
		image.setBounds(left, top, right, bottom);
		image.draw(canvas);
	}

	@Override
	public FocusPoints getPoints() {
		return new FocusPoints(currentMap, new Vector3[]{currentPosition});
	}

	@Override
	void show(MapViewStatus mapViewStatus) {

		// A pending animation is dropped and the overlay jumps straight to its target.
		if(targetPosition != null){
			currentPosition = targetPosition;
			currentMap = targetMap;
			targetPosition = null;
			targetMap = null;
			positionAnimationSteps.clear();
		}

		if (mapViewStatus.isMapDisplayed(currentMap) || currentMap == null) {
			// update position in case user have added a vortex
			if (currentMap != null && originalPosition != null) {
				Coordinate originalCoordinate = new Coordinate(originalPosition, currentMap);
				Vector3 translatedVector = originalCoordinate.getTranslatedCoordinate().vector;

				// If a vortex has moved the translated position of the stored coordinate, the
				// overlay is placed at the new spot.
				if (currentPosition.x != translatedVector.x || currentPosition.y != translatedVector.y || currentPosition.z != translatedVector.z) {
					setPosition(originalCoordinate);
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
	 * Reloads the texture after a rotation or an image change and blits it at the projected position.
	 */
	private synchronized void redrawOverlay(FrameBuffer frameBuffer, World world) {
		SimpleVector projectedVector = Interact2D.project3D2D(world.getCamera(), frameBuffer, currentPosition.jPCTVector);

		TextureManager tm = TextureManager.getInstance();
		if (tm.containsTexture(textureName)) {

			if (reloadTexture && !setNewImage) { // There is no new image, but need to reload it after rotation
				reloadTexture = false;
				Texture oldTexture = tm.getTexture(textureName);

				Texture texture = new Texture(bitmap, true); // generate mipmap
				tm.replaceTexture(textureName, texture);

				// The old texture is unloaded only after the new one has replaced it under the
				// same name.
				tm.unloadTexture(frameBuffer, oldTexture);
			} else if (setNewImage) {
				setUpImageCanvas();
				String newTextureName = image.toString().split("@")[1] + "_" + width + "_" + height;

				Texture newTexture = new Texture(bitmap, true); // generate mipmap
				if (tm.containsTexture(newTextureName))
					tm.replaceTexture(newTextureName, newTexture);
				else {
					tm.addTexture(newTextureName, newTexture);
					tm.virtualize(newTexture);
				}

				// Unloads the texture under the previous name; when the new name is the same, that
				// is the texture just stored.
				tm.unloadTexture(frameBuffer, tm.getTexture(textureName));

				textureName = newTextureName;
				setNewImage = false;
			}

			if (projectedVector != null) {
				Texture texture = tm.getTexture(textureName);
				int drawingPointX = Math.round(projectedVector.x) - anchor_point_x;
				int drawingPointY = Math.round(projectedVector.y) - anchor_point_y;

				// Scales the maxDimension-square texture to width x height and offsets it by the
				// anchor, so the anchor lands on the projected point.
				frameBuffer.blit(texture, 0, 0, drawingPointX, drawingPointY, maxDimension,
						maxDimension, width, height, 255 /* opacity */, false /* filtering */, RGBColor.WHITE);
			}

		}
	}

	@Override
	void elementAnimation(MapView mapView) {
		FrameBuffer frameBuffer = mapView.fb;
		World world = mapView.status.currentMap.world;

		synchronized (positionAnimationSteps) {
			synchronized (currentPosition) {

				PositionAnimationStatus positionAnimationStatus = positionAnimationSteps.peek();
				// A step is applied only while its target map is shown; otherwise the overlay is
				// hidden and the queue waits.
				if (positionAnimationStatus != null) {
					if (positionAnimationStatus.map == null || mapView.status.isMapDisplayed(positionAnimationStatus.map)) {
						positionAnimationStatus = positionAnimationSteps.poll();
						if (positionAnimationStatus != null) {
							if (!visible)
								visible = true;
							// Changes currentPosition in place, which keeps the lock used in
							// positionAnimationCalculate on the same object.
							currentPosition.add(positionAnimationStatus.translateUnit);
							redrawOverlay(frameBuffer, world);
							currentMap = positionAnimationStatus.map;
						}
					} else { //map not displayed so I stop rendering the image
						if (visible)
							visible = false;
					}

				} else if (visible && (mapView.status.isMapDisplayed(currentMap) || currentMap == null))
					redrawOverlay(frameBuffer, world);
			}
		}
	}
}
