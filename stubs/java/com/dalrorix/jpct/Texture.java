// Stand-in for the 3D engine's Texture: it keeps the width of the image it was made from, not the pixels.
package com.dalrorix.jpct;

import android.graphics.Bitmap;

/**
 * A texture's width in pixels.
 */
public class Texture {
    private final int width;
    private boolean fourBpp = false;

    /**
     * A width x height texture filled with the colour.
     */
    public Texture(int width, int height, RGBColor color) {
        this.width = width;
    }

    /**
     * A texture of the bitmap's size, read when constructed (the bitmap may be recycled after).
     */
    public Texture(Bitmap image, boolean useAlpha) {
        this.width = image.getWidth();
    }

    public void enable4bpp(boolean doit) {
        fourBpp = doit;
    }

    public int getWidth() {
        return width;
    }
}
