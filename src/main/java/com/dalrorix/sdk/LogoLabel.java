package com.dalrorix.sdk;

import java.util.Arrays;

/**
 * The image annotations (logos) of one map; each logo is its own Object3D with its own
 * LabelController.
 */
class LogoLabel {
    /**
     * Exactly the logos added so far, in the order they were added, with no empty slots.
     */
    Annotation[] annotations = new Annotation[0];

    /**
     * count is the number of logos the map's model declares. The array starts empty and grows
     * with each addAnnotation, so a declared count that differs from the logos added never leaves
     * null slots (the map task iterates it without null checks).
     */
    LogoLabel(int count) {
    }

    /**
     * Each add copies into an array one longer, so the length always equals the logos added and no
     * slot is ever null, whatever count the constructor was given.
     */
    void addAnnotation(Annotation annotation) {
        Annotation[] grown = Arrays.copyOf(annotations, annotations.length + 1);
        grown[annotations.length] = annotation;
        annotations = grown;
    }

    /**
     * Applies each logo's controller, so the moves queued in it (height, turning to face the
     * camera) reach the mesh, and touches the object so the renderer picks them up.
     */
    void update() {
        // A logo whose object has not been built yet is skipped rather than failing the whole
        // update.
        for (Annotation annotation : annotations) {
            if (annotation != null && annotation.annotationObj != null) {
                annotation.annotationObj.getMesh().applyVertexController();
                annotation.annotationObj.touch();
            }
        }
    }
}
