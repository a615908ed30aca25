package com.dalrorix.sdk;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The same image in several sizes, such as a category's icon or picture.
 * <p>
 * Reads, in order: an int count, then count times an int width, an int height and a string url.
 */
public class ImageSet {

    /**
     * The three arrays are parallel: index i of each describes the same image.
     */
    final int[] widths;
    final int[] heights;
    final String[] urls;

    ImageSet(ByteBuffer byteBuffer) {
        int count = byteBuffer.getInt();
        // Each image takes at least 12 bytes, which bounds the count.
        if (count < 0 || count > byteBuffer.remaining() / 12) {
            throw new BufferUnderflowException();
        }
        widths = new int[count];
        heights = new int[count];
        urls = new String[count];
        // Each read advances the buffer, so afterwards it sits right after the image set.
        for (int i = 0; i < count; i++) {
            widths[i] = byteBuffer.getInt();
            heights[i] = byteBuffer.getInt();
            urls[i] = Utils.encodingString(byteBuffer);
        }
    }
}
