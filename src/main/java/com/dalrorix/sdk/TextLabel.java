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
        AtlasTexture text;
        if (this.textLabelTexture.isEmpty()) {
            // Create a new texture object and add to the list
            text = this.createAtlasTexture(this.map.getName());
            this.textLabelTexture.add(text);
        } else {
            // Use the last 1024x 1024 texture
            text = this.textLabelTexture.get(this.textLabelTexture.size() - 1);
        }

        // we'll use this to pack the letters horizontally
        if (text.currentXPosition + width > text.textureSize) {
            // return to the beginning of the line
            text.currentXPosition = 0;
            // go to the next line
            text.currentYPosition += text.currentLineHeight;
            // currentLineHeight is reset here but never raised in this method, so the caller must
            // grow it to the tallest label on the row.
            text.currentLineHeight = 0;
        }

        // we've filled this texture, make a new one
        if (text.currentYPosition + height > text.textureSize) {
            // since we draw to an image when we're done
            text.createTexture();

            // create a new texture
            text = this.createAtlasTexture(this.map.getName());
            // add to our list
            this.textLabelTexture.add(text);
        }

        // The overflow test compares the Y position with textureWidth, so atlases are treated as
        // square.
        return text;
    }

    // showTextAnnotation puts the annotations into an object and loads to JPCT
    void showTextAnnotation() {
        int textureCount = this.textLabelTexture.size();
        this.textAnnotationObjs = new Object3D[textureCount];
        for (int i = 0; i < textureCount; i++) {
            AtlasTexture text = this.textLabelTexture.get(i);

            int annotationCount = text.annotations.size();
            // Six vertices per label means two triangles with no shared vertices; each source must
            // hold 18 floats and each uvs 12, or arraycopy throws.
            int vertices = annotationCount * 6;
            float[] coordinates = new float[vertices * 3];
            float[] uvmap = new float[vertices * 2];
            // each annotation uses 6 vertices, drawn from both sides (12 indices)
            int[] indices = new int[3 * 4 * annotationCount];

            for (int word = 0; word < annotationCount; word++) {
                Annotation each = text.annotations.get(word);
                // insert index
                each.vertexIndex = word * (3 * 2 * 3);
                // insert quad coordinates
                System.arraycopy(each.source, 0, coordinates, each.vertexIndex, 18);
                // insert uvmapping
                System.arraycopy(each.uvs, 0, uvmap, word * 12, 12);

                // build arrays for indices for glDrawElements
                indices[word * 12    ] = word * 6;
                indices[word * 12 +  1] = (word * 6) + 1;
                indices[word * 12 +  2] = (word * 6) + 2;

                indices[word * 12 +  3] = (word * 6) + 3;
                indices[word * 12 +  4] = (word * 6) + 4;
                indices[word * 12 +  5] = (word * 6) + 5;

                // draw back side with reversed winding
                indices[word * 12 +  6] = (word * 6);
                indices[word * 12 +  7] = (word * 6) + 2;
                indices[word * 12 +  8] = (word * 6) + 1;
                indices[word * 12 +  9] = (word * 6) + 3;
                indices[word * 12 + 10] = (word * 6) + 5;
                indices[word * 12 + 11] = (word * 6) + 4;
            }

            // An atlas with no annotations still yields an Object3D built from empty arrays.
            Object3D text3D = new Object3D(coordinates, uvmap, indices, text.textureID);
            text3D.setLighting(Object3D.LIGHTING_NO_LIGHTS);
            text3D.setTransparency(255);

            text3D.calcNormals();
            // The controller is attached before compile so later applyVertexController calls can
            // move label vertices on the GPU copy.
            text3D.getMesh().setVertexController(text.controller, false);

            // Compiled as dynamic so vertex changes from the controller are re-uploaded after
            // touch.
            text3D.compile(true, false);
            this.textAnnotationObjs[i] = text3D;
            // now that we've compiled the object, link each annotation to it
            for (int word = 0; word < annotationCount; word++) {
                Annotation each = text.annotations.get(word);
                if (each != null) {
                    each.controller = text.controller;
                    each.annotationObj = text3D;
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
        Texture text = new Texture(2, 2, new RGBColor(0, 0, 0, 0));
        // set 4 bit per pixel
        text.enable4bpp(true);
        // The 2x2 placeholder holds the ID until updateTexture replaces its contents.
        textureManager.addTexture(uniqueTextureName, text);
        int id = textureManager.getTextureID(uniqueTextureName);

        // Create a new AtlasTexture with the texture and controller
        return new AtlasTexture(uniqueTextureName, id, controller);
    }

    void update() {
        for (Object3D annotation : this.textAnnotationObjs) {
            if (annotation != null) {
                // The controller must be applied and the object touched every frame for label
                // movement to reach the renderer.
                annotation.getMesh().applyVertexController();
                annotation.touch();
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
        for (Object3D annotation : this.textAnnotationObjs) {
            if (annotation != null) {
                annotation.getMesh().applyVertexController();
                annotation.touch();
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
                for (Object3D annotation : this.textAnnotationObjs) {
                    status.currentMap.world.removeObject(annotation);
                }
            }
        }
        this.showed = false;
    }
}
