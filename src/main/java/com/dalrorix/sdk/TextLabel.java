package com.dalrorix.sdk;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Packs label quads into one or more atlas textures; each atlas becomes one Object3D whose
 * vertices are moved by that atlas's LabelController.
 */
class TextLabel {
    private final List<AtlasTexture> textLabelTexture = new ArrayList<>();
    private int textureIndex = 0;
    /**
     * Its name is the prefix for every atlas texture name registered with the TextureManager.
     */
    final Map map;
    boolean showed = false;
    /**
     * Null until showTextAnnotation runs; update and loadTexture iterate it without a null check,
     * so they must not be called before then.
     */
    Object3D[] textAnnotationObjs;
    final java.util.Map<Polygon, Annotation> annotationMap;
    // Set once the atlas textures have been loaded into the frame buffer
    boolean ready = false;

    /**
     * size only presizes annotationMap; it does not limit how many annotations can be added.
     */
    TextLabel(int size, Map map) {
        this.annotationMap = new HashMap<>(size);
        this.map = map;
    }


    void addAnnotation(Polygon  polygon, Annotation annotation) {
        this.annotationMap.put(polygon, annotation);
    }

    // getAtlasTexture returns the texture to store the label in
    AtlasTexture getAtlasTexture(float width, float height) {
        // Always returns the last atlas in the list, so earlier atlases are never written to again
        // once a new one is started.
        AtlasTexture atlas;
        if (this.textLabelTexture.isEmpty()) {
            // Create a new texture object and add to the list
            atlas = this.createAtlasTexture(this.map.getName());
            this.textLabelTexture.add(atlas);
        } else {
            // Use the last 1024x 1024 texture
            atlas = this.textLabelTexture.get(this.textLabelTexture.size() - 1);
        }

        // we'll use this to pack the letters horizontally
        if (atlas.currentXPosition + width > atlas.textureSize) {
            // return to the beginning of the line
            atlas.currentXPosition = 0;
            // go to the next line
            atlas.currentYPosition += atlas.currentLineHeight;
            // currentLineHeight is reset here but never raised in this method, so the caller must
            // grow it to the tallest label on the row.
            atlas.currentLineHeight = 0;
        }

        // we've filled this texture, make a new one
        if (atlas.currentYPosition + height > atlas.textureSize) {
            // since we draw to an image when we're done
            atlas.createTexture();

            // create a new texture
            atlas = this.createAtlasTexture(this.map.getName());
            // add to our list
            this.textLabelTexture.add(atlas);
        }

        // The overflow test compares the Y position with textureSize, so atlases are treated as
        // square.
        return atlas;
    }

    // showTextAnnotation puts the annotations into an object and loads to JPCT
    void showTextAnnotation() {
        int textureCount = this.textLabelTexture.size();
        this.textAnnotationObjs = new Object3D[textureCount];
        for (int i = 0; i < textureCount; i++) {
            AtlasTexture atlas = this.textLabelTexture.get(i);

            int annotationCount = atlas.annotations.size();
            // Six vertices per label means two triangles with no shared vertices; each source must
            // hold 18 floats and each uvs 12, or arraycopy throws.
            int vertices = annotationCount * 6;
            float[] coordinates = new float[vertices * 3];
            float[] uvmap = new float[vertices * 2];
            // each annotation uses 6 vertices, drawn from both sides (12 indices)
            int[] indices = new int[3 * 4 * annotationCount];

            for (int index = 0; index < annotationCount; index++) {
                Annotation annotation = atlas.annotations.get(index);
                // insert index
                annotation.vertexIndex = index * (3 * 2 * 3);
                // insert quad coordinates
                System.arraycopy(annotation.source, 0, coordinates, annotation.vertexIndex, 18);
                // insert uvmapping
                System.arraycopy(annotation.uvs, 0, uvmap, index * 12, 12);

                // build arrays for indices for glDrawElements
                indices[index * 12    ] = index * 6;
                indices[index * 12 +  1] = (index * 6) + 1;
                indices[index * 12 +  2] = (index * 6) + 2;

                indices[index * 12 +  3] = (index * 6) + 3;
                indices[index * 12 +  4] = (index * 6) + 4;
                indices[index * 12 +  5] = (index * 6) + 5;

                // draw back side with reversed winding
                indices[index * 12 +  6] = (index * 6);
                indices[index * 12 +  7] = (index * 6) + 2;
                indices[index * 12 +  8] = (index * 6) + 1;
                indices[index * 12 +  9] = (index * 6) + 3;
                indices[index * 12 + 10] = (index * 6) + 5;
                indices[index * 12 + 11] = (index * 6) + 4;
            }

            // An atlas with no annotations still yields an Object3D built from empty arrays.
            Object3D text3D = new Object3D(coordinates, uvmap, indices, atlas.textureID);
            text3D.setLighting(Object3D.LIGHTING_NO_LIGHTS);
            text3D.setTransparency(255);

            text3D.calcNormals();
            // The controller is attached before compile so later applyVertexController calls can
            // move label vertices on the GPU copy.
            text3D.getMesh().setVertexController(atlas.controller, false);

            // Compiled as dynamic so vertex changes from the controller are re-uploaded after
            // touch.
            text3D.compile(true, false);
            this.textAnnotationObjs[i] = text3D;
            // now that we've compiled the object, link each annotation to it
            for (int index = 0; index < annotationCount; index++) {
                Annotation annotation = atlas.annotations.get(index);
                if (annotation != null) {
                    annotation.controller = atlas.controller;
                    annotation.annotationObj = text3D;
                }
            }
        }
    }

    // createAtlasTexture returns a new empty object
    private AtlasTexture createAtlasTexture(String name) {
        // The counter advances past any name already held by the TextureManager, so a second map
        // with the same name gets distinct textures.
        String uniqueTextureName = name + this.textureIndex;
        LabelController controller = new LabelController();

        // Create a new texture and add to JPCT
        TextureManager textureManager = TextureManager.getInstance();
        while (textureManager.containsTexture(uniqueTextureName)) {
            this.textureIndex += 1;
            uniqueTextureName = name + this.textureIndex;
        }
        // Advanced again so the next call starts after the name just taken, e.g. name0 taken gives
        // name1 next.
        this.textureIndex += 1;
        // this texture is a dummy texture
        Texture texture = new Texture(2, 2, new RGBColor(0, 0, 0, 0));
        // set 4 bit per pixel
        texture.enable4bpp(true);
        // The 2x2 placeholder holds the ID until updateTexture replaces its contents.
        textureManager.addTexture(uniqueTextureName, texture);
        int id = textureManager.getTextureID(uniqueTextureName);

        // Create a new AtlasTexture with the texture and controller
        return new AtlasTexture(uniqueTextureName, id, controller);
    }

    void update() {
        for (Object3D textAnnotationObj : this.textAnnotationObjs) {
            if (textAnnotationObj != null) {
                // The controller must be applied and the object touched every frame for label
                // movement to reach the renderer.
                textAnnotationObj.getMesh().applyVertexController();
                textAnnotationObj.touch();
            }
        }
    }

    // loadTexture preps the Object3D for rendering in JPCT
    void loadTexture(FrameBuffer fb) {
        // iterate through all the textures
        for (int i = 0; i < this.textLabelTexture.size(); i++) {
            AtlasTexture texture = this.textLabelTexture.get(i);
            texture.updateTexture(fb);
        }
        for (Object3D textAnnotationObj : this.textAnnotationObjs) {
            if (textAnnotationObj != null) {
                textAnnotationObj.getMesh().applyVertexController();
                textAnnotationObj.touch();
            }
        }
        // Set only after every atlas has been uploaded through the frame buffer.
        this.ready = true;
    }

    void remove(MapViewStatus status) {
        if (this.textAnnotationObjs != null) {
            // Objects are removed from the world only while this map is displayed or contracting;
            // showed is cleared either way.
            if (status.isMapDisplayedOrContracting(this.map)) {
                for (Object3D textAnnotationObj : this.textAnnotationObjs) {
                    status.currentMap.world.removeObject(textAnnotationObj);
                }
            }
        }
        this.showed = false;
    }
}
