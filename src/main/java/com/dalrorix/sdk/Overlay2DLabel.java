package com.dalrorix.sdk;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Interact2D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;

/**
 * A basic label (single line of text).
 */
public class Overlay2DLabel extends Overlay {
	private Paint paint = null;
	private RGBColor backgroundColor = RGBColor.BLACK;
	private RGBColor textColor = RGBColor.WHITE;
	private String text;
	/**
	 * Key into mapView.fontLibrary made of typeface plus size, so labels with equal values share
	 * one AGLFont.
	 */
	private String paintIdentity = ""; // this identity is used to cache the font in MapView.fontLibrary

	/**
	 * @param text The text to be displayed by the label
	 * @param textSize size of the text in pixels
	 * @param typeface typeface to be used for the text
	 */
	public Overlay2DLabel(String text, float textSize, Typeface typeface) {
		super();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		// Throws if typeface is null.
		paintIdentity = typeface.toString() + textSize;
		this.text = text;
	}

	/**
	 * Change the text of an already created label.
	 *
	 * @param text New text to update the text of an already created label
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Set the color of the font.
	 *
	 * @param textColor desired color of the text.
	 * @see #getTextColor()
	 */
	public void setTextColor(int textColor) {
		this.textColor = Utils.convert2RGBColor(textColor);
	}

	/**
	 * Get the color of the font of the label.
	 */
	public int getTextColor() {
		return Utils.convert2IntColor(textColor);
	}

	/**
	 * Set the color of the background of a label.
	 *
	 * @param backgroundColor desired color of the background of an existing label.
	 * @see #getBackgroundColor()
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = Utils.convert2RGBColor(backgroundColor);
	}

	/**
	 * @return The color of the background of the label as an RGBColor object.
	 * @see #setBackgroundColor(int)
	 */
	public RGBColor getBackgroundColor() {
		return backgroundColor;
	}


	/**
	 * @return focus points (the current position) for this label
	 */
	@Override
	public FocusPoints getPoints() {
		return new FocusPoints(currentMap, new Vector3[]{currentPosition});
	}

	@Override
	void show(MapViewStatus mapViewStatus) {

		if (mapViewStatus.isMapDisplayed(currentMap) || currentMap == null) {
			// update position in case user have added a vortex
			if (currentMap != null && originalPosition != null) {
				Coordinate originalCoordinate = new Coordinate(originalPosition, currentMap);
				Vector3 translatedVector = originalCoordinate.getTranslatedCoordinate().vector;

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
	 * Draws the label background and text at the projected position when the label is visible
	 * and its map is displayed.
	 */
	@Override
	void elementAnimation(MapView mapView) {
		Map currentRenderMap = mapView.status.currentMap;
		FrameBuffer frameBuffer = mapView.fb;
		AGLFont font;

		if (visible && currentRenderMap != null && (mapView.status.isMapDisplayed(currentMap) || currentMap == null)) {
			// Fonts are created lazily on the render thread and cached per typeface and size.
			if (mapView.fontLibrary.containsKey(paintIdentity))
				font = mapView.fontLibrary.get(paintIdentity);
			else {
				font = new AGLFont(paint);
				mapView.fontLibrary.put(paintIdentity, font);
			}

			SimpleVector projectedVector = Interact2D.project3D2D(currentRenderMap.world.getCamera(), frameBuffer, currentPosition.jPCTVector);
			Rectangle stringBounds = font.getStringBounds(text, null);
			// Padding is half the text size, e.g. 20 px text gives 10 px: it is added once to the
			// height and split over both sides of the width.
			final int padding = (int) (paint.getTextSize() * 0.5d);

			// The size is recomputed every frame from the text, so setText takes effect on the
			// next draw.
			height = stringBounds.height + padding;
			width = stringBounds.width + padding;

			if (projectedVector != null) {
				// Background textures are shared, keyed by the color's string form; each one is a
				// plain 8x8 texture that gets stretched.
				String colorName = backgroundColor.toString();
				if (!TextureManager.getInstance().containsTexture(colorName)) {
					Texture texture = new Texture(8, 8, backgroundColor);
					TextureManager.getInstance().addTexture(colorName, texture);
					TextureManager.getInstance().virtualize(texture);
				}

				Texture colorTexture = TextureManager.getInstance().getTexture(colorName);

				// The background is centred horizontally on the projected point and extends
				// upward, ending padding below it.
				frameBuffer.blit(colorTexture, 0, 0, Math.round(projectedVector.x) - width / 2,
						Math.round(projectedVector.y) - height + padding, width, height, false);

				// The text starts half a padding in from the left edge of the background, so it
				// is centred.
				font.blitString(frameBuffer, text, Math.round(projectedVector.x) - (width - padding) / 2,
						Math.round(projectedVector.y), 10, textColor);
			}
		}
	}
}
