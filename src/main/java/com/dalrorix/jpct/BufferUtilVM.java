package com.dalrorix.jpct;

/**
 * Copy data from a float[] to a float buffer.
 *
 */
class BufferUtilVM implements BufferUtil {

	/**
	 * Copy data from a float[] to a float buffer.
	 * 
	 * @param vertexFloats The float array to copy.
	 * @param floatBuffer The buffer to hold the copy.
	 */
	public void copy(float[] vertexFloats, FloatBufferWrapper floatBuffer) {
        // Writes the whole array into the wrapper.
        floatBuffer.put(vertexFloats);
	}
}
