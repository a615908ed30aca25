package com.dalrorix.sdk;

import com.dalrorix.jpct.GenericVertexController;
import com.dalrorix.jpct.SimpleVector;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vertex controller of a label mesh: all labels of one atlas texture, or one logo. Each label is a
 * quad of six vertices (two triangles, vertices 0, 1, 2 and 0, 2, 5 of the quad) starting at
 * vertex annotation.vertexIndex / 3 of the mesh.
 *
 * Callers queue an annotation in {@link #annotations} after setting its flags, then apply the
 * controller through the mesh:
 * - heightAdjust (Annotation.setZValue): the quad's vertices are put at z = zValue.
 * - angleAdjust (MapView.updateAnnotation, once per camera step, for every label that faces away
 *   from the camera): the quad is turned 180 degrees about its centre in x/y, so its text reads
 *   the right way; rotationFlag records that the quad is turned.
 * An apply whose queue is not made only of height changes is a camera pass: a turned label of this
 * controller that was not flagged in it faces the camera again and is turned back. The flags are
 * reset and the queue is emptied by every apply.
 *
 * Vertices are always rebuilt from the source mesh (the positions the mesh was built with), so a
 * height change and a turn combine in any order.
 */
class LabelController extends GenericVertexController {
    /**
     * For example, vertexIndex 36 gives vertices 12 to 17 of the mesh.
     */
    private static final int VERTICES_PER_LABEL = 6;

    /**
     * Annotations waiting for the next apply. It is a set, so an annotation queued twice before an
     * apply is moved once, and a controller that is never applied again does not grow.
     */
    final Set<Annotation> annotations = Collections.newSetFromMap(new ConcurrentHashMap<Annotation, Boolean>());

    /**
     * The labels of this controller that are currently turned.
     */
    private final Set<Annotation> turned = new HashSet<>();
    /**
     * Remembers which destination array was seeded from the source. A different array is seeded
     * again on its first apply.
     */
    private SimpleVector[] primedDestination;

    @Override
    public synchronized void apply() {
        SimpleVector[] source = getSourceMesh();
        SimpleVector[] destination = getDestinationMesh();
        // With no mesh, the queue is dropped and nothing moves.
        if (source == null || destination == null) {
            annotations.clear();
            return;
        }
        // The first apply on a destination starts it from the source, so labels that are not
        // queued keep their built positions.
        if (destination != primedDestination) {
            // Uses the shorter length so mismatched arrays cannot overrun.
            int size = Math.min(source.length, destination.length);
            for (int i = 0; i < size; i++) {
                destination[i].x = source[i].x;
                destination[i].y = source[i].y;
                destination[i].z = source[i].z;
            }
            primedDestination = destination;
        }

        // Drain the queue one entry at a time, so an annotation queued meanwhile waits for the
        // next apply instead of being lost.
        Set<Annotation> batch = new HashSet<>();
        boolean heightOnly = true;
        Iterator<Annotation> iterator = annotations.iterator();
        while (iterator.hasNext()) {
            Annotation annotation = iterator.next();
            iterator.remove();
            // An annotation that was given to another atlas since it was queued is not ours.
            if (annotation != null && annotation.controller == this) {
                batch.add(annotation);
                // An entry with neither flag set also makes this a camera pass.
                if (annotation.angleAdjust || !annotation.heightAdjust) {
                    heightOnly = false;
                }
            }
        }
        // An empty apply counts as a camera pass: after a camera step where no label faces away,
        // every turned label turns back.
        boolean cameraPass = batch.isEmpty() || !heightOnly;

        for (Annotation annotation : batch) {
            if (cameraPass) {
                // In a height-only pass rotationFlag is kept, so a turned label stays turned when
                // its height changes.
                annotation.rotationFlag = annotation.angleAdjust;
            }
            annotation.angleAdjust = false;
            annotation.heightAdjust = false;
            // turned mirrors rotationFlag for every label this controller has placed.
            if (annotation.rotationFlag) {
                turned.add(annotation);
            } else {
                turned.remove(annotation);
            }
            moveLabel(annotation, source, destination);
        }

        if (cameraPass) {
            Iterator<Annotation> turnedIterator = turned.iterator();
            while (turnedIterator.hasNext()) {
                Annotation annotation = turnedIterator.next();
                if (batch.contains(annotation)) {
                    continue;
                }
                // The label leaves turned even when it is no longer moved back here.
                turnedIterator.remove();
                // prepareText clears rotationFlag when the label is rebuilt into a new mesh; such
                // a label is no longer this controller's to move.
                if (annotation.controller == this && annotation.rotationFlag) {
                    annotation.rotationFlag = false;
                    moveLabel(annotation, source, destination);
                }
            }
        }
    }

    /**
     * Writes the label's six vertices from the source: turned about the centre of their x/y
     * bounds when rotationFlag is set, at height zValue.
     */
    private void moveLabel(Annotation annotation, SimpleVector[] source, SimpleVector[] destination) {
        // A label whose quad falls outside either mesh is skipped.
        int first = annotation.vertexIndex / 3;
        if (first < 0 || first + VERTICES_PER_LABEL > source.length || first + VERTICES_PER_LABEL > destination.length) {
            return;
        }

        // -Float.MAX_VALUE is used, not Float.MIN_VALUE, because MIN_VALUE is the smallest
        // positive float.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = first; i < first + VERTICES_PER_LABEL; i++) {
            minX = Math.min(minX, source[i].x);
            maxX = Math.max(maxX, source[i].x);
            minY = Math.min(minY, source[i].y);
            maxY = Math.max(maxY, source[i].y);
        }
        // The quad is a parallelogram, so the centre of its bounds is its centre, e.g. corners
        // (0,0) (0,1) (4,1) (4,0) turn about (2, 0.5).
        float centreX = (minX + maxX) / 2;
        float centreY = (minY + maxY) / 2;

        for (int i = first; i < first + VERTICES_PER_LABEL; i++) {
            if (annotation.rotationFlag) {
                // Reflecting through the centre is the 180-degree turn, e.g. (0,0) about (2, 0.5)
                // goes to (4,1).
                destination[i].x = 2 * centreX - source[i].x;
                destination[i].y = 2 * centreY - source[i].y;
            } else {
                destination[i].x = source[i].x;
                destination[i].y = source[i].y;
            }
            // z always comes from zValue, never from the source, so zValue must hold the current
            // height even for a turn.
            destination[i].z = annotation.zValue;
        }
    }
}
