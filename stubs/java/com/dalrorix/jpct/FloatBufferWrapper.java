// Stand-in for the 3D engine's FloatBufferWrapper: the float buffer that BufferUtil copies into.
package com.dalrorix.jpct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A direct, native-order float buffer of fixed capacity.
 */
class FloatBufferWrapper {
    private final FloatBuffer buffer;

    FloatBufferWrapper(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Writes the floats at the current position and advances it.
     */
    void put(float[] values) {
        buffer.put(values);
    }
}
