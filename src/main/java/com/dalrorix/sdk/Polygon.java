/*
 * Decodes one map polygon from a binary venue buffer and exposes it to navigation, focus and
 * rendering. The constructor reads fields in a fixed order: an unsigned map byte, a pair count and
 * its float pairs, an entrance count and its indices, then the model index and the annotation
 * index. The buffer must therefore be positioned at the start of a polygon record. Entrances and
 * locations are resolved from venue-wide tables on first request and then cached. Model-dependent
 * getters treat a model index of -1 as absent and return null.
 */
package com.dalrorix.sdk;

import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.TextureManager;

import java.nio.ByteBuffer;

/**
 * Map polygon
 */
public class Polygon extends Navigatable implements Focusable {
    /**
     * Floats are read in pairs, and the record stores a pair count, so the length is always even.
     */
    final float[] vertexPairs;
    private final int index;
    private final Venue venue;
    final int mapIndex;
    Map map;
    /**
     * Indices into venue.coordinates, resolved by getEntrances.
     */
    final int[] entranceIndices;
    private Coordinate[] entrances;
    private Location[] locations;
    final int modelIndex;
    final int annotationIndex;
    /**
     * Starts at 0. getLocations sizes its cache from this value on its first call and never
     * resizes it, so the count must be final before then.
     */
    int locationCount;
    private Annotation annotation;
    /**
     * Scale applied to every model object built by getPolygonObj.
     */
    private final float scale = 1.02f;
    float height = 0;

    Polygon(ByteBuffer in, int index, Venue venue) {
        this.index = index;
        this.venue = venue;
        // Read as an unsigned byte, so the map index ranges from 0 to 255; a stored 0xFF gives
        // 255, not -1.
        this.mapIndex = in.get() & 0xff;
        this.map = venue.maps[mapIndex];
        // Each decoded polygon adds one to its map's counter.
        this.map.polygonCount++;

        // The stored count is of pairs, so 3 pairs means 6 floats follow.
        int vertexFloatCount = in.getInt() * 2;
        vertexPairs = new float[vertexFloatCount];
        for (int i = 0; i < vertexFloatCount; i++) {
            vertexPairs[i] = in.getFloat();
        }

        int entranceCount = in.getInt();
        entranceIndices = new int[entranceCount];
        for (int i = 0; i < entranceCount; i++) {
            entranceIndices[i] = in.getInt();
        }

        // -1 marks a polygon with no model, and getPolygonObj, getAnchor and getRGBColor then
        // return null.
        modelIndex = in.getInt();
        annotationIndex = in.getInt();
        locationCount = 0;
    }

    @Override
    public Coordinate[] getNavigatableCoordinates() {
        return getEntrances();
    }

    public Venue getVenue() {
        return venue;
    }

    public int getIndex() {
        return index;
    }

    public Map getMap() {
        return map;
    }

    public synchronized Coordinate[] getEntrances() {
        if (entrances == null) {
            int ec = entranceIndices.length;
            entrances = new Coordinate[ec];
            for (int i = 0; i < ec; i++) {
                int idx = entranceIndices[i];
                entrances[i] = venue.coordinates[idx];
            }
        }
        // Returns a copy so callers cannot alter the cached array.
        return entrances.clone();
    }

    public synchronized Location[] getLocations() {
        if (locations == null) {
            locations = new Location[locationCount];
            if (locationCount != 0) {
                int locationIndex = 0;
                search:
                for (Location location : venue.locations) {
                    for (Polygon polygon : location.polygons) {
                        if (polygon.index == index) {
                            locations[locationIndex] = location;
                            locationIndex++;
                            // Scanning stops once locationCount matches are found. If there are
                            // fewer matches, the trailing slots stay null.
                            if (locationIndex == locationCount)
                                break search;
                        }
                    }
                }
            }
        }
        return locations.clone();
    }

    Object3D getPolygonObj() {
        if (modelIndex == -1)
            return null;

        MapModel.ModelObject mo = map.model.objects[modelIndex];

        // The texture is looked up by the model object's color name.
        int textureID = TextureManager.getInstance().getTextureID(mo.colorName);

        Object3D object3D = new Object3D(mo.getCoordinates(), mo.getNormals(), mo.getTexCoor(), textureID);
        object3D.setScale(scale);

        return object3D.cloneObject();
    }

    Annotation getAnnotation() {
        if (annotation == null) {
            // An out-of-range index, including -1, leaves annotation null, so the lookup is
            // repeated on the next call.
            if (annotationIndex >= 0 && annotationIndex < map.model.annotations.length)
                annotation = map.model.annotations[annotationIndex];
        }

        return annotation;
    }

    /**
     * Get the anchor coordinate of the polygon.
     *
     * @return the anchor point, or null if the polygon has no model
     */
    public Coordinate getAnchor() {
        if (modelIndex == -1)
            return null;

        // Restores map from mapIndex if the field was cleared.
        if (map == null) {
            map = venue.maps[mapIndex];
        }

        MapModel.ModelObject mo = map.model.objects[modelIndex];

        return new Coordinate(mo.getAnchor(), map);
    }

    RGBColor getRGBColor() {
        if (modelIndex == -1)
            return null;

        if (map == null) {
            map = venue.maps[mapIndex];
        }

        MapModel.ModelObject mo = map.model.objects[modelIndex];

        return mo.color;
    }

    /**
     * Get the color of the polygon
     *
     * @return the color as an int
     */
    public int color() {
        return Utils.convert2IntColor(getRGBColor());
    }

    @Override
    public FocusPoints getPoints() {
        MapModel model = map.model;
        FocusPoints[] fps;

        // One FocusPoints set is built for each present part: model only, annotation only, both,
        // or neither (a null array). Each set uses coordinates translated by the parent map's
        // translation and the current height.
        if (modelIndex == -1 || annotationIndex == -1) {
            if (modelIndex != -1) {
                fps = new FocusPoints[]{new FocusPoints(map, model.objects[modelIndex].getTranslatedCoordinates(map.mapParent.getTranslation()), height)};
            } else if (annotationIndex != -1) {
                fps = new FocusPoints[]{new FocusPoints(map, model.annotations[annotationIndex].model.getTranslatedCoordinates(map.mapParent.getTranslation()), height)};
            } else {
                fps = null;
            }

        } else {
            fps = new FocusPoints[]{
                    new FocusPoints(map, model.objects[modelIndex].getTranslatedCoordinates(map.mapParent.getTranslation()), height),
                    new FocusPoints(map, model.annotations[annotationIndex].model.getTranslatedCoordinates(map.mapParent.getTranslation()), height)
            };
        }

        return new FocusPoints(fps);
    }
}
