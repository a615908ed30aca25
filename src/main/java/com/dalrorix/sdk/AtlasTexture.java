/*
 * Packs text labels side by side into one 1024 by 1024 bitmap and turns it into a jPCT texture the
 * labels share. drawLabel paints each label at the running position and returns its UV rectangle.
 * updateTexture converts the bitmap into a texture once and registers it, then the bitmap is
 * released. redrawLabel rebuilds the whole image from each annotation's current paint, as after a
 * color change, and swaps it in under the same name.
 */
package com.dalrorix.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;

import java.util.ArrayList;
import java.util.List;

class AtlasTexture {
    final int textureSize = 1024;
    final int textureID;
    final LabelController controller;

    /**
     * Pixel position where the next label is drawn, plus the tallest label height on the current
     * row.
     */
    float currentXPosition = 0.0f;
    float currentYPosition = 0.0f;
    float currentLineHeight = 0.0f;
    /**
     * Every annotation passed to drawLabel, in order; redrawLabel repaints from this list.
     */
    final List<Annotation> annotations = new ArrayList<>();

    private final String textureName;
    private Bitmap bitmap;
    private Texture texture;

    AtlasTexture(String textureName, int textureID, LabelController controller) {
        this.textureName = textureName;
        this.textureID = textureID;
        this.controller = controller;
        bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draw label on atlas texture
     *
     * @param annotation Annotation without texture
     * @return final UV coordinates
     */
    Annotation.UVPoint drawLabel(Annotation annotation) {
        // The annotation is recorded before the null check, so redrawLabel also visits entries
        // that drew nothing here.
        this.annotations.add(annotation);
        Canvas canvas = new Canvas(this.bitmap);

        if (annotation != null && annotation.textPaint != null) {
            canvas.save();
            canvas.translate(this.currentXPosition, this.currentYPosition);
            StaticLayout layout = new StaticLayout(
                    annotation.content,
                    annotation.textPaint,
                    (int) annotation.textureWidth,
                    Layout.Alignment.ALIGN_CENTER,
                    1,
                    0,
                    false
            );

            layout.draw(canvas);
            canvas.restore();

            // Divides the pixel rectangle by the atlas size: x 300 with a 200 px label gives 0.293
            // to 0.488. Only yEnd is clamped to 1.
            final float xStart = this.currentXPosition / textureSize;
            final float yStart = this.currentYPosition / textureSize;
            final float xEnd = (this.currentXPosition + layout.getWidth()) / textureSize;
            final float yEnd = Math.min((this.currentYPosition + layout.getHeight()) / textureSize, 1f);
            Annotation.UVPoint uv = new Annotation.UVPoint(xStart, yStart, xEnd, yEnd);

            // update the current position
            currentXPosition += layout.getWidth();
            // Only the x position advances here, by the layout width, which is the label's
            // textureWidth.
            currentLineHeight = Math.max(currentLineHeight, layout.getHeight());

            return uv;
        }

        // A null annotation, or one without a paint, gets an empty rectangle.
        return new Annotation.UVPoint(0.0f, 0.0f, 0.0f, 0.0f);
    }


    /**
     * Redraw atlas texture content, happens when change text color
     *
     * @param fb FrameBuffer
     */
    void redrawLabel(FrameBuffer fb) {
        // create a new bitmap
        Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        // Draws into a new local bitmap, leaving the bitmap field untouched.
        Canvas canvas = new Canvas(bitmap);
        float xPos = 0;
        float yPos = 0;
        float lineH = 0;
        for (Annotation annotation : this.annotations) {
            if (annotation != null && annotation.textPaint != null) {
                // A label that would run past the right edge starts a new row below the tallest
                // label of the previous row.
                if (annotation.textureWidth + xPos > textureSize) {
                    xPos = 0;
                    yPos += lineH;
                    lineH = 0;
                }
                canvas.save();
                canvas.translate(xPos, yPos);
                StaticLayout layout = new StaticLayout(
                        annotation.content,
                        annotation.textPaint,
                        (int) annotation.textureWidth,
                        Layout.Alignment.ALIGN_CENTER,
                        1,
                        0,
                        false
                );

                layout.draw(canvas);
                canvas.restore();
                xPos += layout.getWidth();
                lineH = Math.max(lineH, layout.getHeight());
            }
        }

        texture = new Texture(bitmap, true);
        // The bitmap is recycled right after the Texture is built from it.
        bitmap.recycle();

        TextureManager tm = TextureManager.getInstance();
        // The new texture is swapped in only if the name is already registered; otherwise it is
        // not added.
        if (tm.containsTexture(this.textureName)) {
            tm.unloadTexture(fb, tm.getTexture(this.textureName));
            tm.replaceTexture(this.textureName, texture);
        }
    }

    /**
     * Registers or replaces the texture under the atlas name, virtualizes it, then drops the field
     * reference. Does nothing if createTexture produced no texture.
     */
    void updateTexture(FrameBuffer fb) {
        createTexture();
        if (texture != null) {

            TextureManager tm = TextureManager.getInstance();
            if (tm.containsTexture(this.textureName)) {
                tm.unloadTexture(fb, tm.getTexture(this.textureName));
                tm.replaceTexture(this.textureName, texture);
            } else {
                tm.addTexture(this.textureName, texture);
            }

            tm.virtualize(texture);
            texture = null;
        }
    }

    void createTexture() {
        if (this.bitmap != null) {
            // A texture is built only if Utils.availHeapSize(5) allows it. The bitmap is recycled
            // and cleared either way, so this conversion happens at most once.
            if (Utils.availHeapSize(5)) {
                texture = new Texture(bitmap, true);
            }
            bitmap.recycle();
            bitmap = null;
        }
    }
}
