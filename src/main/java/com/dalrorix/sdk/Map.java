package com.dalrorix.sdk;

import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.World;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One floor of a {@link Venue}: its model, its polygons and the 3D world built from them.
 * <p>
 * Reads, in order: string id, string name, string short name, int floor, float heading in
 * degrees, double latitude and double longitude of the map point x = 0, y = 0, then the
 * {@link MapModel} record. Reordering breaks every later read.
 */
public class Map implements Focusable {

    // Metres per degree of latitude, and of longitude at the equator.
    private static final double METERS_PER_DEGREE_LATITUDE = 110540;
    /**
     * xyzFrom scales this by the cosine of the map's latitude; at latitude 60 one degree of
     * longitude gives about 55660 m.
     */
    private static final double METERS_PER_DEGREE_LONGITUDE = 111320;

    final String id;
    private final String name;
    private final String shortName;
    final int index;
    final Venue venue;
    /**
     * Sorting key of the floors; lower is a lower floor.
     */
    final int floor;
    /**
     * In radians, as the camera reads it; the record stores degrees.
     */
    final float heading;
    /**
     * The geo position of the map point x = 0, y = 0. Map units are metres, x east and y north.
     */
    private final double latitude;
    private final double longitude;
    final MapModel model;
    /**
     * Parent of every object of this map; expanding maps translates it, so all objects of the
     * floor move together.
     */
    final Object3D mapParent;

    /**
     * Built in the background by MapCreatorRunnable or CreateMapTask and read by the GL thread.
     */
    volatile World world;
    volatile boolean mapReady = false;
    LogoLabel logoLabel;
    boolean showImageFlag = false;
    boolean loadingImageFlag = false;
    /**
     * Raised by each Polygon decoded on this map; getPolygons sizes its array by it.
     */
    int polygonCount = 0;
    private Polygon[] polygons;
    private boolean loading = false;
    /**
     * minX, maxX, minY, maxY, minZ, maxZ of the model's vertices in raw map units; null until
     * first needed, and stays null for a model without vertices.
     */
    private float[] bounds;
    private boolean boundsComputed = false;

    Map(ByteBuffer byteBuffer, int index, Venue venue) {
        this.index = index;
        this.venue = venue;
        this.id = Utils.encodingString(byteBuffer);
        this.name = Utils.encodingString(byteBuffer);
        this.shortName = Utils.encodingString(byteBuffer);
        this.floor = byteBuffer.getInt();
        // Converted once here, so every later reader gets radians; for example a stored 90 becomes
        // about 1.5708.
        this.heading = (float) Math.toRadians(byteBuffer.getFloat());
        this.latitude = byteBuffer.getDouble();
        this.longitude = byteBuffer.getDouble();
        this.model = new MapModel(byteBuffer);
        // Created here rather than with the world, so camera, path and element code can read its
        // translation before the map has ever been shown.
        this.mapParent = new Object3D(0);
    }

    /**
     * Gets the map name.
     * @return The {@link String} of the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the short map name.
     * @return The {@link String} of the short name.
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Gets the venue that the map belongs to.
     * @return The {@link Venue}.
     */
    public Venue getVenue() {
        return venue;
    }

    /**
     * Fetches the polygons on this map, in venue order.
     * @return An array of {@link Polygon}.
     */
    public synchronized Polygon[] getPolygons() {
        // The cache is filled only once every polygon of this map counted in polygonCount has been
        // found.
        if (polygons == null) {
            Polygon[] found = new Polygon[polygonCount];
            int count = 0;
            for (Polygon polygon : venue.polygons) {
                // The count check stops the fill at polygonCount, so a map index matched by more
                // polygons than were counted cannot overflow the array.
                if (count < found.length && polygon.mapIndex == index) {
                    found[count++] = polygon;
                }
            }
            // Not cached while the venue is still decoding its polygons.
            if (count < found.length) {
                // A partial result is returned trimmed and uncached, so a later call after
                // decoding finishes sees every polygon.
                return Arrays.copyOf(found, count);
            }
            polygons = found;
        }
        // A copy is handed out, so callers cannot change the cached array.
        return polygons.clone();
    }

    synchronized boolean isLoading() {
        return loading;
    }

    synchronized void setIsLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Frees the world and the logos built for this map; the next setMap builds them again.
     */
    void cleanMap() {
        // The old world is kept in a local, so its objects are removed only after the fields no
        // longer point at it.
        World oldWorld = world;
        mapReady = false;
        world = null;
        logoLabel = null;
        showImageFlag = false;
        loadingImageFlag = false;
        if (oldWorld != null) {
            oldWorld.removeAll();
        }
    }

    /**
     * Converts a geo position to this map's x, y, z in metres (z is 0), with an equirectangular
     * projection around the map's geo reference.
     */
    float[] xyzFrom(android.location.Location location) {
        // For example, 0.0001 degrees east at latitude 48.853 is 0.0001 * 111320 * cos(48.853°),
        // about 7.33 m, and 0.0001 degrees north is about 11.05 m.
        double x = (location.getLongitude() - longitude) * METERS_PER_DEGREE_LONGITUDE * Math.cos(Math.toRadians(latitude));
        double y = (location.getLatitude() - latitude) * METERS_PER_DEGREE_LATITUDE;
        return new float[]{(float) x, (float) y, 0};
    }

    /**
     * Whether the coordinate is on this map and within the x, y bounds of the map's model.
     *
     * @param coordinate the coordinate to test
     * @return true if the coordinate lies inside the map boundary
     */
    public boolean insideMapBoundary(Coordinate coordinate) {
        // A coordinate of another map is in that map's frame, so it never counts as inside this
        // one.
        if (coordinate == null || coordinate.getMap() != this) {
            return false;
        }
        float[] b = getBounds();
        // A model without vertices has no area, so nothing lies inside it.
        if (b == null) {
            return false;
        }
        float x = coordinate.vector.x;
        float y = coordinate.vector.y;
        // Edges count as inside; z is not tested.
        return x >= b[0] && x <= b[1] && y >= b[2] && y <= b[3];
    }

    /**
     * The eight corners of the model's bounding box in engine units, moved with mapParent.
     */
    @Override
    public FocusPoints getPoints() {
        float[] b = getBounds();
        if (b == null) {
            // A model without vertices gives no points to frame.
            return new FocusPoints(this, new float[0]);
        }
        SimpleVector t = mapParent.getTranslation();
        float s = DalroRix.mapScale;
        float[] points = new float[24];
        int p = 0;
        // Bits 0, 1 and 2 of i choose min or max of x, y and z; for example i = 5 (binary 101)
        // takes maxX, minY and maxZ.
        for (int i = 0; i < 8; i++) {
            // The bounds are in raw map units; each axis is scaled by mapScale before the parent's
            // translation is added, matching where the objects are drawn.
            points[p++] = b[(i & 1)] * s + t.x;
            points[p++] = b[2 + ((i >> 1) & 1)] * s + t.y;
            points[p++] = b[4 + ((i >> 2) & 1)] * s + t.z;
        }
        return new FocusPoints(this, points);
    }

    /**
     * Bounds of the vertex positions that the model's objects use; normals share the vector pool
     * and are left out.
     */
    private synchronized float[] getBounds() {
        // Computed once, under the lock, so concurrent callers never see a half filled array.
        if (!boundsComputed) {
            // Each start value is replaced by the first vertex, so the result is the vertices' own
            // extent.
            float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
            boolean any = false;
            float[] vector3 = model.vector3;
            for (MapModel.ModelObject object : model.objects) {
                // The indices are already float offsets into the pool.
                for (int offset : object.coordinatesIndices) {
                    for (int axis = 0; axis < 3; axis++) {
                        // x, y and z of one vertex are three consecutive floats starting at
                        // offset.
                        float v = vector3[offset + axis];
                        b[axis * 2] = Math.min(b[axis * 2], v);
                        b[axis * 2 + 1] = Math.max(b[axis * 2 + 1], v);
                    }
                    any = true;
                }
            }
            // Null rather than the start values, so an empty model is not mistaken for one that
            // covers every coordinate.
            bounds = any ? b : null;
            // Set even when the result is null, so an empty model is scanned only once.
            boundsComputed = true;
        }
        return bounds;
    }
}
