// Stand-in for the 3D engine's RGBColor: a colour of four 0..255 channels.
package com.dalrorix.jpct;

/**
 * Red, green, blue and alpha, each 0..255 as given; alpha is 255 unless given.
 */
public class RGBColor {
    public static final RGBColor BLACK = new RGBColor(0, 0, 0);
    public static final RGBColor WHITE = new RGBColor(255, 255, 255);

    private final int r;
    private final int g;
    private final int b;
    private final int a;

    public RGBColor(int r, int g, int b) {
        this(r, g, b, 255);
    }

    public RGBColor(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public int getRed() {
        return r;
    }

    public int getGreen() {
        return g;
    }

    public int getBlue() {
        return b;
    }

    public int getAlpha() {
        return a;
    }

    /**
     * getRed() / 255.
     */
    public float getNormalizedRed() {
        return r / 255f;
    }

    public float getNormalizedGreen() {
        return g / 255f;
    }

    public float getNormalizedBlue() {
        return b / 255f;
    }

    /**
     * Equal colours give equal strings, e.g. "RGBColor(255,255,255,255)".
     */
    @Override
    public String toString() {
        return "RGBColor(" + r + "," + g + "," + b + "," + a + ")";
    }
}
