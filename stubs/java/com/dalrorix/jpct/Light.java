// Stand-in for the 3D engine's Light: a light source that a World keeps; it lights nothing.
package com.dalrorix.jpct;

/**
 * A light added to its world on creation, with a position, an intensity and an on/off state.
 */
public class Light {
    private final SimpleVector position = new SimpleVector();
    private final SimpleVector intensity = new SimpleVector(255, 255, 255);
    private boolean enabled = true;

    public Light(World world) {
        world.addLight(this);
    }

    public void setPosition(SimpleVector pos) {
        position.set(pos);
    }

    public void setIntensity(float red, float green, float blue) {
        intensity.set(red, green, blue);
    }

    public void enable() {
        enabled = true;
    }
}
