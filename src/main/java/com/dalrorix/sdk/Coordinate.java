package com.dalrorix.sdk;

import java.nio.ByteBuffer;

/**
 * This is a point (x, y, z) on a Map.
 * It is a geolocator in the DalrorixSDK. This class can be navigated to and from.
 */
public class Coordinate extends Navigatable implements Focusable {

    final Vector3 vector;
    final int mapIndex;
    Map map;
    Location location;
    int edgeAmount = 0;
    int index = -1;
    final Venue venue;
    final float constantWeight;
    final float multiplierWeight;
    int[] coordinateIndices;

    public Coordinate(android.location.Location location, Map map) {
        super();
        this.mapIndex = map.index;
        this.map = map;
        this.venue = map.venue;
        float[] xyz = map.xyzFrom(location);
        this.vector = new Vector3(xyz[0], xyz[1], xyz[2]);
        this.constantWeight = 0;
        this.multiplierWeight = 1;
    }

    /**
     * Default constructor.
     *
     * @param vector a 3D vector object has information about position(x, y, z) of the coordinate
     * @param map the Map object which the coordinate belongs to
     */
    public Coordinate(Vector3 vector, Map map) {
        this.venue = map.venue;
        this.vector = vector;
        this.mapIndex = map.index;
        this.map = map;
        this.constantWeight = 0;
        this.multiplierWeight = 1;

        edgeAmount = 0;
        coordinateIndices = new int[0];
    }

    Coordinate(ByteBuffer byteBuffer, int index, Venue venue) {
        this.index = index;
        this.venue = venue;
        this.vector = new Vector3(byteBuffer);
        // The map index is stored as one unsigned byte, giving a range of 0 to 255.
        this.mapIndex = 0xFF & byteBuffer.get();
        this.map = this.venue.maps[this.mapIndex];
        this.constantWeight = byteBuffer.getFloat();
        this.multiplierWeight = byteBuffer.getFloat();

        // The edge count is followed by exactly that many int indices into venue.coordinates, read
        // in this order.
        edgeAmount = byteBuffer.getInt();
        this.coordinateIndices = new int[edgeAmount];
        for(int i = 0; i < edgeAmount; i++){
            this.coordinateIndices[i] = byteBuffer.getInt();
        }
    }

    Coordinate[] getCoordinates(){

        Coordinate[] coordinates = new Coordinate[this.coordinateIndices.length];

        for(int i = 0; i < this.coordinateIndices.length; i++){
            coordinates[i] = this.venue.coordinates[this.coordinateIndices[i]];
        }
        return coordinates;
    }

    /**
     * get the Map which this coordinate located.
     *
     * @return the Map object
     */
    public Map getMap(){
        // The map is cached on first lookup so later calls skip the venue array.
        if (this.map != null) {
            return this.map;
        }
        this.map = this.venue.maps[this.mapIndex];
        return this.map;
    }

    /**
     * get the position vector object.
     *
     * @return the 3D vector
     */
    public Vector3 getVector() {
        return this.vector;
    }

    Coordinate getTranslatedCoordinate() {
        // Shifts this point by the parent translation of its map; the result is a new Coordinate
        // with index -1 and no edges.
        Vector3 translation = new Vector3(map.mapParent.getTranslation());
        Vector3 translatedVector = new Vector3(this.vector.x + translation.x, this.vector.y + translation.y, this.vector.z + translation.z);
        return new Coordinate(translatedVector, this.map);
    }

    /**
     * get the x coordinate.
     *
     * @return the X value
     */
    public float getX() {
        return vector.getX();
    }

    /**
     * get the y coordinate.
     *
     * @return the Y value
     */
    public float getY() {
        return vector.getY();
    }

    /**
     * get the z coordinate.
     *
     * @return the Z value
     */
    public float getZ() {
        return vector.getZ();
    }

    /**
     * print this coordinate information in string format.
     *
     * @return the string format format
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
            out.append("x: ");
            out.append(this.vector.x);
            out.append(" y: ");
            out.append(this.vector.y);
            out.append(" z: ");
            out.append(this.vector.z);
        out.append(" (");
        out.append(this.getMap().getShortName());
        out.append(")");
        return out.toString();
    }

    /**
     * get distance from another coordinate to this coordinate.
     *
     * @param coordinate the target Coordinate
     * @return the distance between them
     * @throws DalroRixException the coordinates are not on the same Map
     */
    public float metersFrom(Coordinate coordinate) throws DalroRixException {
        // Distance is only defined within one map, so a point on another map is rejected rather
        // than measured.
        if (coordinate.mapIndex != mapIndex) {
            throw new DalroRixException("Coordinates are not in the same map - Distance is undefined");
        }
        return vector.length(coordinate.vector);
    }

    /**
     * get distance from a polygon to this coordinate using the edges of the polygon.
     * If the coordinate is insides the polygon, the returned distance is the distance to the nearest edge of the polygon, but negative.
     *
     * @param polygon the target polygon
     * @return the shortest distance between them
     * @throws DalroRixException the coordinates are not on the same Map
     */
    public float metersFrom(Polygon polygon) throws DalroRixException {
        if (polygon.mapIndex != mapIndex) {
            throw new DalroRixException("Target polygon and Coordinate are not in the same map - Distance is undefined");
        }
        // Acts as a very large starting value; with no vertices the loop never runs and this value
        // is returned.
        float distance = 2.0038E07F; // initial upper bound for the distance
        // Walks consecutive vertex pairs as segments; the modulo wraps the last vertex back to the
        // first, so the closing edge is counted.
        int length = polygon.vertexPairs.length;
        for (int i = 0; i < length; i += 2) {
            Vector2 pathPoint1 = new Vector2(polygon.vertexPairs[i], polygon.vertexPairs[i + 1]);
            Vector2 pathPoint2 = new Vector2(polygon.vertexPairs[(i + 2) % length], polygon.vertexPairs[(i + 3) % length]);
            float segmentDistance = metersFromPathSegment(pathPoint1, pathPoint2);
            if (segmentDistance < distance) {
                distance = segmentDistance;
            }
        }
        // Points inside the polygon get a negative distance, so callers can tell inside from
        // outside by sign alone.
        return isInside(polygon) ? -distance : distance;
    }

    /**
     * get distance from a path to this coordinate using the edges of the path.
     *
     * @param coordinates the target path
     * @return the shortest distance between them
     * @throws DalroRixException the coordinates are not on the same Map
     */
    public float metersFrom(Coordinate[] coordinates) throws DalroRixException {
        float distance = Float.MAX_VALUE;
        for (int i = 0, length = coordinates.length; i < length - 1; i++) {
            Coordinate c1 = coordinates[i];
            Coordinate c2 = coordinates[i + 1];
            float segmentDistance;
            // Segments are skipped unless both ends lie on this coordinate's map, so a path
            // spanning maps is measured only on its same-map parts.
            if (c1.mapIndex == c2.mapIndex && c1.mapIndex == mapIndex) {
                Vector2 pathPoint1 = new Vector2(c1.vector.x, c1.vector.y);
                Vector2 pathPoint2 = new Vector2(c2.vector.x, c2.vector.y);
                segmentDistance = metersFromPathSegment(pathPoint1, pathPoint2);
                if (segmentDistance < distance) {
                    distance = segmentDistance;
                }
            }
        }
        // Distance stays at MAX_VALUE when no segment qualified, for example a path with fewer
        // than two points; this test then throws.
        if (distance == Float.MAX_VALUE) {
            throw new DalroRixException("Target path and Coordinate are not in the same map - Distance is undefined");
        }
        return distance;
    }

    private float metersFromPathSegment(Vector2 pathPoint1, Vector2 pathPoint2) {
        // This is the squared segment length; it is used as the divisor so t is a fraction of the
        // segment without taking a square root.
        float lineLengthSquared = (float) Math.pow(pathPoint1.x - pathPoint2.x, 2) + (float) Math.pow(pathPoint1.y - pathPoint2.y, 2);
        Vector2 point = new Vector2(vector.x, vector.y);
        if (lineLengthSquared == 0) {
            return point.getLength(pathPoint1);
        }
        // t is clamped to 0..1 so the nearest point stays on the segment; for example (0,0)-(10,0)
        // with point (15,3) gives t=1 and distance hypot(5,3)≈5.83.
        float t = Math.max(0F, Math.min(1F, Vector2.dot(Vector2.sub(point, pathPoint1), Vector2.sub(pathPoint2, pathPoint1)) / lineLengthSquared));
        Vector2 projection = Vector2.add(Vector2.scale(Vector2.sub(pathPoint2, pathPoint1), t), pathPoint1);
        return Math.abs((float) Math.hypot(point.x - projection.x, point.y - projection.y));
    }

    /**
     * find out whether the position of this coordinate is inside the polygon.
     *
     * @param polygon a Polygon object
     * @return true if this coordinate is inside the polygon, false otherwise.
     */
    public boolean isInside(Polygon polygon) {
        // Winding-number test: upward crossings with the point on the left add one, downward
        // crossings with the point on the right subtract one, and any nonzero total means inside.
        int windingNumber = 0;
        int length = polygon.vertexPairs.length;
        for (int i = 0; i < length; i += 2) {
            Vector2 c1 = new Vector2(polygon.vertexPairs[i], polygon.vertexPairs[i + 1]);
            // The modulo wraps the last vertex back to the first, so the closing edge is counted.
            Vector2 c2 = new Vector2(polygon.vertexPairs[(i + 2) % length], polygon.vertexPairs[(i + 3) % length]);

            if (c1.y <= vector.y) {          // start y <= P.y
                if (c2.y > vector.y)      // an upward crossing
                    if (isLeft(c1, c2) > 0)  // P left of edge
                        ++windingNumber;            // have a valid up intersect
            } else {                        // start y > P.y (no test needed)
                if (c2.y <= vector.y)     // a downward crossing
                    if (isLeft(c1, c2) < 0)  // P right of edge
                        --windingNumber;            // have a valid down intersect
            }
        }
        return windingNumber != 0;
    }

    // isLeft(): tests if a point is Left|On|Right of an infinite line.

    // Return:  >0 for P2 left of the line through P0 and P1

    //          =0 for P2  on the line

    //          <0 for P2  right of the line

    //    This algorithm is only applies to the X-Y plane
    private float isLeft(Vector2 p0, Vector2 p1) {

        // This is the 2D cross product; only an exact 0 counts as on the line.
        return ((p1.x - p0.x) * (vector.y - p0.y)
                - (vector.x - p0.x) * (p1.y - p0.y));

    }

    /**
     * Returns MAX_VALUE for an empty array; unlike metersFrom, it uses x, y and z and ignores the
     * map.
     */
    float getShortestEuclideanDistance(Coordinate[] coordinates) {
        float dist = Float.MAX_VALUE;

        for (Coordinate coord : coordinates) {
            float currDist = getEuclideanDistance(coord);
            if (dist > currDist) {
                dist = currDist;
            }
        }

        return dist;
    }

    private float getEuclideanDistance(Coordinate coord) {
        float xdiff = Math.abs(this.vector.x - coord.vector.x);
        float ydiff = Math.abs(this.vector.y - coord.vector.y);
        float zdiff = Math.abs(this.vector.z - coord.vector.z);
        return (float) Math.sqrt(xdiff * xdiff + ydiff * ydiff + zdiff * zdiff);
    }

    @Override
    public FocusPoints getPoints() {
        return new FocusPoints(new Coordinate[]{this});
    }

    @Override
    public Coordinate[] getNavigatableCoordinates() {
        return new Coordinate[]{this};
    }
}
