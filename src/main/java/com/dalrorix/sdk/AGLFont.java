package com.dalrorix.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.Texture;

import java.util.HashMap;

/**
 * A 2D font for the frame buffer, measured and drawn with one Paint (its typeface and size). Each
 * string is drawn once in white into a texture, which is then blitted tinted with the requested
 * colour.
 */
class AGLFont {
    // Textures kept per string; the cache is emptied when it reaches this size.
    private static final int MAX_CACHED_STRINGS = 64;

    private final Paint paint;
    private final Paint.FontMetricsInt metrics;
    private final java.util.Map<String, StringTexture> textures = new HashMap<>();

    AGLFont(Paint paint) {
        // The caller's Paint is copied, so later changes to it do not reach this font. White is
        // used so the blit colour alone sets the text colour.
        this.paint = new Paint(paint);
        this.paint.setColor(Color.WHITE);
        // Metrics are read once. The copied paint is never changed after this, so they stay valid.
        this.metrics = this.paint.getFontMetricsInt();
    }

    /**
     * Bounds of the string relative to its drawing point (x, baseline): width is the advance of
     * the text, height the line height (ascent plus descent) and y the top (the negative ascent).
     *
     * @param s the text
     * @param target filled and returned when not null
     * @return the bounds
     */
    Rectangle getStringBounds(String s, Rectangle target) {
        // Width is rounded up so a fractional advance still fits in the texture, e.g. 89.2 px
        // gives 90.
        int width = s == null ? 0 : (int) Math.ceil(paint.measureText(s));
        // Ascent is negative, so this adds both parts, e.g. ascent -15 and descent 4 give 19.
        int height = metrics.descent - metrics.ascent;
        if (target == null) {
            return new Rectangle(0, metrics.ascent, width, height);
        }
        target.x = 0;
        target.y = metrics.ascent;
        target.width = width;
        target.height = height;
        return target;
    }

    /**
     * Blits the string with its baseline at y, starting at x.
     *
     * @param transparency passed to the frame buffer's blit
     * @param color tint of the text
     */
    void blitString(FrameBuffer buffer, String s, int x, int y, int transparency, RGBColor color) {
        if (buffer == null || s == null || s.isEmpty()) {
            return;
        }
        StringTexture text = textures.get(s);
        if (text == null) {
            text = createTexture(s);
            if (text == null) {
                return;
            }
            // The whole cache is dropped at once, so the 65th distinct string starts again from an
            // empty map.
            if (textures.size() >= MAX_CACHED_STRINGS) {
                textures.clear();
            }
            textures.put(s, text);
        }
        // Ascent is negative, so this moves from the baseline up to the top of the text. Only the
        // written width x height corner of the square texture is copied.
        buffer.blit(text.texture, 0, 0, x, y + metrics.ascent, text.width, text.height,
                text.width, text.height, transparency, false, color);
    }

    private StringTexture createTexture(String s) {
        Rectangle bounds = getStringBounds(s, null);
        // A string with no measurable size gets no texture. It is not cached and draws nothing.
        if (bounds.width <= 0 || bounds.height <= 0) {
            return null;
        }
        // Textures are square with a power-of-two side; the text sits in its top left corner,
        // e.g. 90 x 20 px of text uses a 128 x 128 texture.
        int side = 8;
        // The smallest texture is 8 x 8.
        while (side < bounds.width || side < bounds.height) {
            side *= 2;
        }
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing the baseline at -ascent puts the top of the text on row 0.
        canvas.drawText(s, 0, -metrics.ascent, paint);
        Texture texture = new Texture(bitmap, true);
        // The texture must be built before the bitmap is recycled.
        bitmap.recycle();
        return new StringTexture(texture, bounds.width, bounds.height);
    }

    private static class StringTexture {
        final Texture texture;
        final int width;
        final int height;

        StringTexture(Texture texture, int width, int height) {
            this.texture = texture;
            this.width = width;
            this.height = height;
        }
    }
}
