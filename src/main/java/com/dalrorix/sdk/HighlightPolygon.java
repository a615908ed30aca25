/*
 * Drives a highlight on a polygon's 3D object: setColor and setHeight fill per-frame step queues,
 * and each elementAnimation call polls at most one color step and one height step, applying them
 * through a shader uniform and a z translation. show and hide add the object to, or remove it
 * from, the current map's world and sync the label's z value and text color. remove clears the
 * queues and hands this object to the view. The queues are concurrent, so they can be filled and
 * drained on different threads. Apart from getMap and remove, every method does nothing when the
 * polygon has no 3D object.
 */
package com.dalrorix.sdk;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.GLSLShader;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;

import java.util.concurrent.ConcurrentLinkedQueue;

// For animation of polygon, the class works on 60 fps and the animation speed depends on the setter method provide by user.
class HighlightPolygon {
    /**
     * Text color applied to a TEXT label while highlightLabel is set, including on each show.
     */
    int labelColor;
    private final Polygon polygon;
    /**
     * Normalized RGB last applied, and the starting point for the next interpolation; it stays 0,
     * 0, 0 if the polygon has no color.
     */
    private float[] currentColor = new float[3];
    private final ConcurrentLinkedQueue<float[]> colorAnimationSteps = new ConcurrentLinkedQueue<>();

    private final Object3D obj;
    /**
     * Height reached so far by applied steps; it lags targetPolygonHeight until the height queue
     * empties.
     */
    private float currentPolygonHeight = 0;
    /**
     * Already multiplied by DalroRix.mapScale.
     */
    float targetPolygonHeight = 0;
    private final ConcurrentLinkedQueue<Float> heightAnimationSteps = new ConcurrentLinkedQueue<>();
    boolean highlightLabel = false;
    private final Map map;

    HighlightPolygon(Polygon polygon) {
        this.polygon = polygon;
        this.obj = polygon.getPolygonObj();
        if (obj != null) {
            obj.addParent(polygon.map.mapParent);
        }
        this.map = polygon.map;
        RGBColor color = polygon.getRGBColor();
        if (color != null) {
            currentColor[0] = color.getNormalizedRed();
            currentColor[1] = color.getNormalizedGreen();
            currentColor[2] = color.getNormalizedBlue();
        }
    }

    Map getMap() {
        return map;
    }

    void setColor(int color, float time) {
        if (obj != null) {
            colorAnimationSteps.clear();
            // At 60 frames per second, time 0.5 gives 30 frames: 29 interpolated colors plus the
            // exact target. Time 0 still gives one frame, the target alone.
            float frames = Math.max(1, Math.round(time * 60));
            RGBColor newColor = Utils.convert2RGBColor(color);
            float r = newColor.getNormalizedRed();
            float g = newColor.getNormalizedGreen();
            float b = newColor.getNormalizedBlue();
            // Divide distance in frames
            float deltaR = (r - currentColor[0]) / frames;
            float deltaG = (g - currentColor[1]) / frames;
            float deltaB = (b - currentColor[2]) / frames;
            // Steps start one delta from the current color, and the exact target is appended
            // last, so the queue always holds frames entries.
            for (int i = 1; i < frames; i++) {
                colorAnimationSteps.add(new float[]{currentColor[0] + deltaR * i, currentColor[1] + deltaG * i, currentColor[2] + deltaB * i});
            }
            colorAnimationSteps.add(new float[]{r, g, b});
        }
    }

    /**
     * Runs the same color animation as the two-argument form and also marks the label as
     * highlighted, so show reapplies labelColor; the label is recolored at once only if it exists
     * and is TEXT.
     */
    void setColor(int color, int labelColor, FrameBuffer buffer, float time) {
        if (obj != null) {
            colorAnimationSteps.clear();
            float frames = Math.max(1, Math.round(time * 60));
            RGBColor newColor = Utils.convert2RGBColor(color);
            float r = newColor.getNormalizedRed();
            float g = newColor.getNormalizedGreen();
            float b = newColor.getNormalizedBlue();

            float deltaR = (r - currentColor[0]) / frames;
            float deltaG = (g - currentColor[1]) / frames;
            float deltaB = (b - currentColor[2]) / frames;
            for (int i = 1; i < frames; i++) {
                colorAnimationSteps.add(new float[]{currentColor[0] + deltaR * i, currentColor[1] + deltaG * i, currentColor[2] + deltaB * i});
            }
            colorAnimationSteps.add(new float[]{r, g, b});
            Annotation label = polygon.getAnnotation();
            highlightLabel = true;
            this.labelColor = labelColor;
            if (label != null && label.type == AnnotationType.TEXT) {
                label.setColor(labelColor, buffer);
            }
        }
    }

    void setHeight(float height, float time) {
        if (obj != null) {
            // A new call drops unplayed steps and starts from currentPolygonHeight, so an
            // interrupted animation continues from where it stopped.
            heightAnimationSteps.clear();
            targetPolygonHeight = height * DalroRix.mapScale;
            float frames = Math.max(1, Math.round(time * 60));
            // Divide distance in frames
            float delta = (targetPolygonHeight - currentPolygonHeight) / frames;
            // A total of frames equal deltas is queued; for example, going from 0 to a scaled 6
            // over time 1 gives 60 steps of 0.1.
            heightAnimationSteps.add(delta);
            for (int i = 0; i < frames - 1; i++) {
                heightAnimationSteps.add(delta);
            }
            Annotation label = polygon.getAnnotation();
            if (label != null) {
                // Label z and polygon.height jump to the target at once; only the object's
                // translation is animated.
                label.setZValue(targetPolygonHeight + Annotation.Z_FIGHTING_OFFSET);
            }
            polygon.height = targetPolygonHeight;
        }
    }

    void show(MapViewStatus status, FrameBuffer buffer) {
        if (obj != null) {
            // Ensure the highlighted polygon in shown map or expanded maps
            if (map != status.currentMap && (!status.expanded || status.expandedMaps == null || !status.expandedMaps.contains(map))) {
                return;
            }
            // The object goes into the current map's world even when map is one of the expanded
            // maps.
            status.currentMap.world.addObject(obj);
            Annotation label = polygon.getAnnotation();
            if (label != null) {
                label.setZValue(targetPolygonHeight + Annotation.Z_FIGHTING_OFFSET);
                if (highlightLabel && label.type == AnnotationType.TEXT) {
                    label.setColor(labelColor, buffer);
                }
            }
            polygon.height = targetPolygonHeight;
            obj.setVisibility(true);
        }
    }

    void hide(MapViewStatus status, FrameBuffer buffer) {
        if (obj != null) {
            // Ensure the highlighted polygon in shown map or expanded maps
            if (map != status.currentMap && (status.expandedMaps == null || !status.expandedMaps.contains(map))) {
                return;
            }
            obj.setVisibility(false);
            status.currentMap.world.removeObject(obj);
            Annotation label = polygon.getAnnotation();
            if (label != null) {
                // Puts the label back at z 0 with its original color, matching polygon.height 0
                // below.
                label.setZValue(0);
                if (label.type == AnnotationType.TEXT) {
                    label.setColor(label.originColor, buffer);
                }
            }
            polygon.height = 0;
        }
    }

    void elementAnimation(MapViewStatus status) {
        // Ensure the highlighted polygon in shown map or expanded maps
        if (map != status.currentMap && (!status.expanded || status.expandedMaps == null || !status.expandedMaps.contains(map))) {
            return;
        }
        if (obj != null) {
            // If the object has no shader yet, one is built from the SDK's shared shader sources.
            GLSLShader shader = obj.getShader();
            if (shader == null) {
                shader = new GLSLShader(DalroRix.shaderVertex, DalroRix.shaderFragment);
                obj.setShader(shader);
            }
            // Null from poll means the queue is empty, so color or height stays unchanged this
            // frame.
            float[] color = colorAnimationSteps.poll();
            if (color != null) {
                shader.setUniform("color", color);
                currentColor = color;
            }
            Float step = heightAnimationSteps.poll();
            if (step != null) {
                // Steps move the object relative to where it is along z, so currentPolygonHeight
                // must advance by the same amount to match the object's offset.
                obj.translate(0, 0, step);
                currentPolygonHeight = currentPolygonHeight + step;
            }
        }
    }

    /**
     * Stops both animations and queues this highlight in the view's removal list; the object
     * itself is not touched here.
     */
    void remove(MapView view) {
        heightAnimationSteps.clear();
        colorAnimationSteps.clear();
        highlightLabel = false;
        view.removedHighLightPolygons.add(this);
    }
}
