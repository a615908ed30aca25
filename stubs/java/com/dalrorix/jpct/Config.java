// Stand-in for the 3D engine's Config: global settings.
package com.dalrorix.jpct;

/**
 * Global settings read and set by the map code.
 */
public class Config {
    /**
     * Distance used by collision tests.
     */
    public static float collideOffset = 40f;

    /**
     * Upper limit of polygons drawn per frame; kept only.
     */
    public static int maxPolysVisible = 4096;
}
