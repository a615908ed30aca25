package com.dalrorix.sdk;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * A place in the {@link Venue}, such as a store or an amenity, with its polygons, coordinates
 * and categories. It can be navigated to and from.
 * <p>
 * Reads, in order: string id (the key of the venue's location map), string name, an int count
 * and that many int polygon indices, an int count and that many int coordinate indices, then an
 * int count and that many int category indices. A {@link LocationGenerator} reads its own fields
 * right after these.
 */
public class Location extends Navigatable {

    String id;
    String name;
    String type;
    final int index;
    Polygon[] polygons = new Polygon[0];
    Coordinate[] coordinates = new Coordinate[0];
    Category[] categories = new Category[0];

    /**
     * For subclasses that read their own record, such as {@link Vortex}.
     */
    Location(int index, Venue venue) {
        // Only index is set here. The name fields stay null and the arrays stay empty until the
        // subclass fills them.
        this.index = index;
    }

    /**
     * Reads a location record. Every listed polygon and category counts this location in its
     * locationCount, and every listed coordinate gets this location as its location.
     *
     * @param byteBuffer buffer positioned at the location record
     * @param index the location's slot in the venue's locations
     * @param venue the venue whose polygons, coordinates and categories are already decoded
     */
    public Location(ByteBuffer byteBuffer, int index, Venue venue) {
        this.index = index;
        // The read order must match the record layout, because each read advances the buffer.
        this.id = Utils.encodingString(byteBuffer);
        this.name = Utils.encodingString(byteBuffer);

        int polygonCount = readCount(byteBuffer);
        polygons = new Polygon[polygonCount];
        for (int i = 0; i < polygonCount; i++) {
            // The venue's polygons must already be decoded, and indices are checked against its
            // array.
            Polygon polygon = venue.polygons[readIndex(byteBuffer, venue.polygons.length)];
            polygons[i] = polygon;
            // A polygon listed twice is counted twice.
            polygon.locationCount++;
        }

        int coordinateCount = readCount(byteBuffer);
        coordinates = new Coordinate[coordinateCount];
        for (int i = 0; i < coordinateCount; i++) {
            Coordinate coordinate = venue.coordinates[readIndex(byteBuffer, venue.coordinates.length)];
            coordinates[i] = coordinate;
            // A coordinate listed by several locations keeps the last one read.
            coordinate.location = this;
        }

        int categoryCount = readCount(byteBuffer);
        categories = new Category[categoryCount];
        for (int i = 0; i < categoryCount; i++) {
            Category category = venue.categories[readIndex(byteBuffer, venue.categories.length)];
            categories[i] = category;
            category.locationCount++;
        }
    }

    /**
     * Each index takes four bytes, which bounds the count.
     */
    private static int readCount(ByteBuffer byteBuffer) {
        int count = byteBuffer.getInt();
        // For example, 40 bytes remaining allow a count of at most 10.
        if (count < 0 || count > byteBuffer.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    private static int readIndex(ByteBuffer byteBuffer, int length) {
        int index = byteBuffer.getInt();
        if (index < 0 || index >= length) {
            // An out-of-range index throws partway through the record, after earlier entries have
            // already been linked.
            throw new IndexOutOfBoundsException("index " + index);
        }
        return index;
    }

    /**
     * Gets the location name.
     * @return The {@link String} of the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Fetches the categories of this location.
     * @return An array of {@link Category}.
     */
    public Category[] getCategories() {
        // The copy is shallow: the array is new, but its Category objects are shared.
        return categories.clone();
    }

    /**
     * Fetches the polygons of this location.
     * @return An array of {@link Polygon}.
     */
    public Polygon[] getPolygons() {
        return polygons.clone();
    }

    /**
     * Fetches the coordinates of this location.
     * @return An array of {@link Coordinate}.
     */
    public Coordinate[] getCoordinates() {
        return coordinates.clone();
    }

    /**
     * The location's own coordinates followed by the entrances of its polygons, each once.
     */
    @Override
    public Coordinate[] getNavigatableCoordinates() {
        // Coordinates do not override equals, so this keeps distinct objects in order.
        LinkedHashSet<Coordinate> result = new LinkedHashSet<>(Arrays.asList(coordinates));
        // Entrances come after the location's own coordinates and keep their polygon order.
        for (Polygon polygon : polygons) {
            result.addAll(Arrays.asList(polygon.getEntrances()));
        }
        return result.toArray(new Coordinate[0]);
    }
}
