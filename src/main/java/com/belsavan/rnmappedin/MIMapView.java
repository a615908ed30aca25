/*
 * A plain Android view with no drawing or state of its own.
 */
package com.belsavan.rnmappedin;

import android.content.Context;
import android.view.View;

class MIMapView extends View {

    public MIMapView(Context context) {
        super(context);
    }
}
