// Stand-in for the 3D engine's ShaderLocator: where the engine's own shaders would be read from.
package com.dalrorix.jpct;

import android.content.res.Resources;

/**
 * Keeps the resources and the raw resource ID it is given; nothing is read.
 */
public class ShaderLocator {
    private final Resources resources;
    private final int rawId;

    public ShaderLocator(Resources resources, int rawId) {
        this.resources = resources;
        this.rawId = rawId;
    }
}
