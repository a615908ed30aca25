package com.dalrorix.jpct;

/**
 * Provides the buffer utility used for buffer copies.
 */
class BufferUtilFactory {

	/**
	 * Never set to true here, so hasNativeSupport always returns false.
	 */
	private static boolean nativeSupport = false;
	// The VM based buffer utility class is always used.
	private static BufferUtil util = new BufferUtilVM();
	
	static {
		Logger.log("Using vm based buffer copies!");
	}

	/**
	 * Get the VM based BufferUtilVM instance.
	 */
	static BufferUtil getBufferUtil(){
		return util;
	}
	
	/**
	 * This checks if native buffer util class is supported.
	 */
	static boolean hasNativeSupport() {
		return nativeSupport;
	}
}
