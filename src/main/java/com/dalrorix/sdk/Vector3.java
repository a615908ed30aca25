package com.dalrorix.sdk;

import com.dalrorix.jpct.SimpleVector;

import java.nio.ByteBuffer;

/**
 * A three-dimensional coordinate.
 *
 */
public class Vector3 {

    /**
     * The x-coordinate of this {@link Vector3}.
     */
    float x;

    /**
     * The y-coordinate of this {@link Vector3}.
     */
    float y;

    /**
     * The z-coordinate of this {@link Vector3}.
     */
    float z;

    /**
     * The same point in engine units: each coordinate multiplied by DalroRix.mapScale, read when
     * the vector is built.
     */
    final SimpleVector jPCTVector;

    /**
     * Creates a new {@link Vector3} instance.
     *
     * @param x The x-coordinate.
     * @param y The y-coordinate.
     * @param z The z-coordinate.
     */
    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        jPCTVector = new SimpleVector(x * DalroRix.mapScale, y * DalroRix.mapScale, z * DalroRix.mapScale);
    }

    /**
     * Gets the x-coordinate of this vector.
     *
     * @return The x-coordinate of this vector.
     */
    public float getX() {
        return this.x;
    }

    /**
     * Gets the y-coordinate of this vector.
     *
     * @return The y-coordinate of this vector.
     */
    public float getY() {
        return this.y;
    }

    /**
     * Gets the z-coordinate of this vector.
     *
     * @return The z-coordinate of this vector.
     */
    public float getZ() {
        return this.z;
    }

    /**
     * Reads the three coordinates from the buffer.
     */
    Vector3(ByteBuffer decodeBuffer) {
        this.x = decodeBuffer.getFloat();
        this.y = decodeBuffer.getFloat();
        this.z = decodeBuffer.getFloat();
        this.jPCTVector = new SimpleVector(x * DalroRix.mapScale, y * DalroRix.mapScale, z * DalroRix.mapScale);
    }

    /**
     * The reverse of the scaling: the given engine vector is kept as is, and the coordinates are
     * divided by mapScale.
     */
    Vector3(SimpleVector simpleVector) {
        this.x = simpleVector.x / DalroRix.mapScale;
        this.y = simpleVector.y / DalroRix.mapScale;
        this.z = simpleVector.z / DalroRix.mapScale;
        this.jPCTVector = simpleVector;
    }

    public float length(Vector3 vec) {
        return (float) Math.sqrt(this.lengthSquared(vec));
    }

    public float lengthSquared(Vector3 vec) {
        float dx = this.x - vec.x;
        float dy = this.y - vec.y;
        float dz = this.z - vec.z;
        return (dx * dx + dy * dy + dz * dz);
    }

    /**
     * Updates both the map coordinates and the engine vector so the two stay consistent.
     */
    void add(Vector3 vec) {
        this.x += vec.x;
        this.y += vec.y;
        this.z += vec.z;
        this.jPCTVector.add(vec.jPCTVector);
    }

    /**
     * Returns a new vector scaled with the current mapScale; this vector is left unchanged.
     */
    Vector3 calcAdd(Vector3 vec) {
        return new Vector3(this.x + vec.x, this.y + vec.y, this.z + vec.z);
    }

    Vector3 calcSub(Vector3 vec) {
        return new Vector3(this.x - vec.x, this.y - vec.y, this.z - vec.z);
    }

    /**
     * Scales both representations in place.
     */
    void scalarMul(float scalar) {
        this.x *= scalar;
        this.y *= scalar;
        this.z *= scalar;
        this.jPCTVector.scalarMul(scalar);
    }
}
