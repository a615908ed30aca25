package com.dalrorix.sdk;

import java.nio.ByteBuffer;

/**
 * Builds the locations of one type while a venue is decoded. Each generator is handed the buffer
 * at one location record (see {@link Location}) and reads the record together with its own fields.
 */
public interface LocationGenerator {

    /**
     * Reads one location.
     *
     * @param byteBuffer buffer positioned at the location record
     * @param index the location's slot in the venue's locations
     * @param venue the venue being decoded
     * @return the location read
     */
    Location locationGenerator(ByteBuffer byteBuffer, int index, Venue venue);
}
