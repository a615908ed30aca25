// Stand-in for the 3D engine's World: it keeps objects, lights and a camera, and renders nothing.
package com.dalrorix.jpct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds objects by their IDs in the order added, the lights, the ambient light and the camera.
 * Safe to use from several threads.
 */
public class World {
    private final LinkedHashMap<Integer, Object3D> objects = new LinkedHashMap<>();
    private final List<Light> lights = new ArrayList<>();
    private final Camera camera = new Camera();
    private final int[] ambient = {100, 100, 100};
    private float nearPlane = 1f;
    private float farPlane = 1000f;

    /**
     * Adds the object and returns its ID; adding an object that is already there changes nothing.
     */
    public synchronized int addObject(Object3D obj) {
        objects.put(obj.getID(), obj);
        return obj.getID();
    }

    public synchronized void addObjects(Object3D[] objs) {
        for (Object3D obj : objs) {
            if (obj != null) {
                addObject(obj);
            }
        }
    }

    public synchronized void removeObject(Object3D obj) {
        if (obj != null) {
            objects.remove(obj.getID());
        }
    }

    public synchronized void removeObject(int id) {
        objects.remove(id);
    }

    /**
     * Removes all objects; lights and camera stay.
     */
    public synchronized void removeAll() {
        objects.clear();
    }

    /**
     * The objects at the time of the call, in the order added.
     */
    public synchronized Enumeration<Object3D> getObjects() {
        return Collections.enumeration(new ArrayList<>(objects.values()));
    }

    public Camera getCamera() {
        return camera;
    }

    synchronized void addLight(Light light) {
        lights.add(light);
    }

    public synchronized void removeAllLights() {
        lights.clear();
    }

    public void setAmbientLight(int r, int g, int b) {
        ambient[0] = r;
        ambient[1] = g;
        ambient[2] = b;
    }

    public void setClippingPlanes(float near, float far) {
        nearPlane = near;
        farPlane = far;
    }

    /**
     * The axis-aligned box around every vertex of the objects in world space (their translation,
     * rotation, scale and parents applied): {minX, maxX, minY, maxY, minZ, maxZ}. With onlyVisible,
     * invisible objects are left out. Without any vertex, all six values are 0.
     */
    public synchronized float[] getBounds(boolean onlyVisible) {
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        boolean any = false;
        for (Object3D obj : objects.values()) {
            if (onlyVisible && !obj.getVisibility()) {
                continue;
            }
            any |= obj.addWorldBounds(b);
        }
        return any ? b : new float[6];
    }

    /**
     * Builds every object (see Object3D.build).
     */
    public synchronized void buildAllObjects() {
        for (Object3D obj : objects.values()) {
            obj.build();
        }
    }

    /**
     * Does nothing: there is no GPU to upload to.
     */
    public void compileAllObjects() {
    }

    /**
     * Does nothing: nothing is drawn.
     */
    public void renderScene(FrameBuffer buffer) {
    }

    /**
     * Does nothing: nothing is drawn.
     */
    public void draw(FrameBuffer buffer) {
    }
}
