// Stand-in for the 3D engine's AAConfigChooser: picks the EGL configuration for an anti-aliased (multisampled) surface; there is no GL here.
package com.dalrorix.jpct.util;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An EGL configuration chooser for a GLSurfaceView.
 */
public class AAConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final GLSurfaceView view;
    private final boolean withAlpha;

    public AAConfigChooser(GLSurfaceView view, boolean withAlpha) {
        this.view = view;
        this.withAlpha = withAlpha;
    }

    /**
     * Returns null: no configuration is chosen, as nothing is drawn.
     */
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        return null;
    }
}
