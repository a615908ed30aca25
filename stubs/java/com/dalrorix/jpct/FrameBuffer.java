// Stand-in for the 3D engine's FrameBuffer: it keeps its size and draws nothing.
package com.dalrorix.jpct;

/**
 * A render target of a fixed size in pixels. Clearing, blitting and displaying do nothing.
 */
public class FrameBuffer {
    private final int width;
    private final int height;

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * width / 2.
     */
    public float getCenterX() {
        return width / 2f;
    }

    /**
     * height / 2.
     */
    public float getCenterY() {
        return height / 2f;
    }

    /**
     * Does nothing: nothing is drawn.
     */
    public void clear(RGBColor color) {
    }

    /**
     * Does nothing: nothing is drawn.
     */
    public void blit(Texture src, int srcX, int srcY, int destX, int destY, int width, int height, boolean transparent) {
    }

    /**
     * Does nothing: nothing is drawn.
     */
    public void blit(Texture src, int srcX, int srcY, int destX, int destY, int sourceWidth, int sourceHeight,
                     int destWidth, int destHeight, int transValue, boolean additive, RGBColor addColor) {
    }

    /**
     * Does nothing: nothing is shown.
     */
    public void display() {
    }

    /**
     * Does nothing: no GL resources are held.
     */
    public void dispose() {
    }
}
