// Stand-in for the 3D engine's Virtualizer: where textures would be swapped out to; it stores nothing.
package com.dalrorix.jpct;

import android.content.Context;

/**
 * Keeps the context it is given.
 */
public class Virtualizer {
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }
}
