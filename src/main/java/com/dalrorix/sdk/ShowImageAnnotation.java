/*
 * Loads logo images for a ready map off the UI thread, then marks the logos for redraw on the UI
 * thread. When the map is null or not ready, doInBackground returns false and nothing changes.
 * Otherwise it also removes the vertex controller from image annotations whose polygon has no
 * location. onPostExecute then touches each logo object and sets showImageFlag.
 */
package com.dalrorix.sdk;

import android.os.AsyncTask;

import com.dalrorix.jpct.FrameBuffer;

class ShowImageAnnotation extends AsyncTask<FrameBuffer, Void, Boolean> {
    private final Map map;

    ShowImageAnnotation(Map map_) {
        this.map = map_;
    }


    @Override
    protected Boolean doInBackground(FrameBuffer... params) {
        FrameBuffer buffer = params[0];
        if (map != null && map.mapReady) {
            Annotation[] annotations = map.logoLabel.annotations;
            for (Annotation annotation : annotations) {
                if (annotation != null) {
                    annotation.loadImage(buffer);
                }
            }

            for (Polygon polygon : map.getPolygons()) {
                // Polygons without an annotation (-1) are skipped before the model's annotation
                // array is indexed.
                if (polygon == null || polygon.annotationIndex == -1)
                    continue;

                Annotation annotation = map.model.annotations[polygon.annotationIndex];

                if (annotation.type == AnnotationType.IMAGE) {
                    if (polygon.getLocations().length == 0) {
                        annotation.annotationObj.getMesh().removeVertexController();
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            Annotation[] annotations = map.logoLabel.annotations;
            for (Annotation annotation : annotations) {
                if (annotation != null) {
                    annotation.annotationObj.touch();
                }
            }
            map.showImageFlag = true;
        }
    }
}
