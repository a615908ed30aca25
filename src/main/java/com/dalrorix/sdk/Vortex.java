package com.dalrorix.sdk;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Represents a vortex in the {@code Venue}, a location that links a group of
 * {@link Coordinate}s.
 *
 */
public class Vortex extends Location {

    final Boolean accessible;
    final float constantWeight;
    final float multiplierWeight;

    Vortex(ByteBuffer decodeBuffer, int index, Venue venue) {
        super(index, venue);
        type = Utils.encodingString(decodeBuffer);
        name = Utils.encodingString(decodeBuffer);
        // A byte of 255 means accessible; any other value means not accessible.
        int accessibleByte = (decodeBuffer.get() & 0xff);
        accessible = accessibleByte == 255;
        constantWeight = decodeBuffer.getFloat();
        multiplierWeight = decodeBuffer.getFloat();
        int size = decodeBuffer.getInt();
        // Each coordinate index takes four bytes, which bounds the count.
        if (size < 0 || size > decodeBuffer.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        coordinates = new Coordinate[size];

        for (int i = 0; i < size; i++) {
            int coordinateIndex = decodeBuffer.getInt();
            if (coordinateIndex < 0 || coordinateIndex >= venue.coordinates.length) {
                throw new IndexOutOfBoundsException("coordinate index " + coordinateIndex);
            }
            Coordinate coordinate = venue.coordinates[coordinateIndex];
            coordinates[i] = coordinate;
            // Every coordinate in the group gains an edge to each of the other size - 1 members,
            // which assumes the vortex lists no coordinate twice.
            coordinate.edgeAmount = coordinate.edgeAmount + size - 1;
        }
    }

    /**
     * Fetches the accessible value of this {@link Vortex}.
     * @return Returns true if this vortex is accessible, otherwise false.
     */
    public boolean getAccessible() {
        return accessible;
    }

    /**
     * Fetches the string value describing this {@link Vortex}.
     * @return The string showing the type, name and accessibility of this vortex.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Vortex type: ").append(type).append(" name: ").append(name).append(" accessible: ").append(accessible);
        return stringBuilder.toString();
    }
}
