// Stand-in for the 3D engine's ExtendedPrimitives: builds simple shapes as meshes.
package com.dalrorix.jpct.util;

import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.SimpleVector;

/**
 * Shape builders.
 */
public class ExtendedPrimitives {

    /**
     * A cylinder around the y axis, centred at the origin (y from -height / 2 to height / 2), its
     * side made of faces quads (two triangles each) and, when closed, a fan of faces triangles on
     * each end.
     */
    public static Object3D createCylinder(float radius, float height, int faces, boolean closed) {
        faces = Math.max(3, faces);
        Object3D obj = new Object3D(faces * (closed ? 4 : 2));
        float top = height / 2;
        float bottom = -height / 2;
        for (int i = 0; i < faces; i++) {
            double a0 = 2 * Math.PI * i / faces;
            double a1 = 2 * Math.PI * (i + 1) / faces;
            float x0 = radius * (float) Math.cos(a0);
            float z0 = radius * (float) Math.sin(a0);
            float x1 = radius * (float) Math.cos(a1);
            float z1 = radius * (float) Math.sin(a1);
            SimpleVector b0 = new SimpleVector(x0, bottom, z0);
            SimpleVector b1 = new SimpleVector(x1, bottom, z1);
            SimpleVector t0 = new SimpleVector(x0, top, z0);
            SimpleVector t1 = new SimpleVector(x1, top, z1);
            obj.addTriangle(b0, t0, b1);
            obj.addTriangle(b1, t0, t1);
            if (closed) {
                obj.addTriangle(new SimpleVector(0, top, 0), t1, t0);
                obj.addTriangle(new SimpleVector(0, bottom, 0), b0, b1);
            }
        }
        obj.build();
        return obj;
    }
}
