/*
 * Builds a text label for a ready map off the UI thread and hands it to a callback. Each polygon
 * with a TEXT annotation and at least one location gets its text from its first location's name
 * and is added to a single TextLabel. That label is then shown and loaded into the frame buffer.
 * The callback gets onCompleted with the label, or onError when the map was not ready or the task
 * was cancelled.
 */
package com.dalrorix.sdk;

import android.os.AsyncTask;
import android.text.TextPaint;

import com.dalrorix.jpct.FrameBuffer;

class ShowTextAnnotation extends AsyncTask<FrameBuffer, Void, TextLabel> {
    final Map map;
    private final TextPaint textPaint;
    private final DalrorixCallback<TextLabel> callback;
    private boolean cancelled = false;
    /**
     * True from the start of doInBackground until onPostExecute runs.
     */
    boolean running = false;

    ShowTextAnnotation(Map map_, TextPaint paint, DalrorixCallback<TextLabel> callback) {
        this.map = map_;
        this.textPaint = paint;
        this.callback = callback;
    }

    @Override
    protected TextLabel doInBackground(FrameBuffer... params) {
        FrameBuffer buffer = params[0];
        running = true;
        if (map != null && map.mapReady) {
            // Label capacity is the annotation count minus the logos; for example, 40 annotations
            // with 6 logos leaves room for 34 texts.
            int textAmount = map.model.annotations.length - map.model.logoAmount;
            TextLabel txtLabel = new TextLabel(textAmount, map);
            for (Polygon polygon : map.getPolygons()) {
                if (polygon != null) {
                    Location[] locations = polygon.getLocations();
                    Annotation annotation = polygon.getAnnotation();
                    if (annotation != null && annotation.type == AnnotationType.TEXT && locations.length > 0) {
                        annotation.prepareText();
                        annotation.setText(txtLabel, textPaint, locations[0].name);
                        txtLabel.addAnnotation(polygon, annotation);
                    }
                }
            }
            txtLabel.showTextAnnotation();
            txtLabel.loadTexture(buffer);
            return txtLabel;
        } else {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        cancelled = true;
        // cancel() skips onPostExecute, so the callback hears here; MapView's direct calls only
        // mark the task, and onPostExecute still follows.
        if (isCancelled()) {
            onPostExecute(null);
        }
    }

    @Override
    protected void onPostExecute(TextLabel txtLabel) {
        running = false;
        if (txtLabel != null && !cancelled) {
            callback.onCompleted(txtLabel);
        } else {
            DalroRixException e = new DalroRixException("Showing Text Annotation failed");
            callback.onError(e);
        }
    }
}
