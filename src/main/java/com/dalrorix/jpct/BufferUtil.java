package com.dalrorix.jpct;

/**
 * BufferUtil interface for the rendering engine.  Copies float data into a float buffer.
 *
 */
interface BufferUtil {

    /**
     * Copy buffer from provided float array to float buffer.
     */
    public abstract void copy( float[] buffer, FloatBufferWrapper floatBuffer );

}
