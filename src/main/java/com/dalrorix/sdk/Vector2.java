package com.dalrorix.sdk;

import java.nio.ByteBuffer;

/**
 * A two-dimensional coordinate.
 *
 */
public class Vector2 {

    /**
     * The x-coordinate of this {@link Vector2}.
     */
    final float x;

    /**
     * The y-coordinate of this {@link Vector2}.
     */
    final float y;

    /**
     * Reads x then y as two consecutive floats.
     */
    Vector2(ByteBuffer decodeBuffer) {
        this.x = decodeBuffer.getFloat();
        this.y = decodeBuffer.getFloat();
    }

    /**
     * Creates a new {@link Vector2} instance.
     */
    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Creates a new {@link Vector2} by projecting a {@link Vector3} to the XY plane.
     *
     * @param vector The {@link Vector3} which will be used to construct the new {@link Vector2}.
     *
     */
    public Vector2(Vector3 vector) {
        this.x = vector.x;
        this.y = vector.y;
    }

    /**
     * Returns the direction angle, in radians, from the input {@code vector} to {@code this} vector,
     * offset by PI / 2.
     *
     * <p><b>Result is mod 2 PI</b></p>
     *
     * @param vector The vector from which the direction is measured.
     *
     * @return The angle between {@code this} vector and the input {@code vector}, mod 2 PI.
     */
    public float angle(Vector2 vector) {
        // Adding 5*PI/2 instead of PI/2 keeps the sum positive before the modulo, since atan2
        // gives values down to -PI. For example, straight up along +y gives atan2 = PI/2, so the
        // result is 3*PI mod 2*PI = PI.
        return ((float)Math.atan2(this.y - vector.y, this.x - vector.x) + (5 * (float)Math.PI / 2)) % (2 * (float) Math.PI);
    }

    float getLength(Vector2 vector) {
        return (float) Math.sqrt(lengthSquared(vector));
    }

    private float lengthSquared(Vector2 vector) {
        float dx = this.x - vector.x;
        float dy = this.y - vector.y;
        return dx * dx + dy * dy;
    }

    private float magnitude() {
        return (float) Math.sqrt(magnitudeSquared());
    }

    private float magnitudeSquared() {
        return this.x * this.x + this.y * this.y;
    }

    static Vector2 add(Vector2 left, Vector2 right) {
        return new Vector2(left.x + right.x, left.y + right.y);
    }

    static Vector2 sub(Vector2 left, Vector2 right) {
        return new Vector2(left.x - right.x, left.y - right.y);
    }

    static Vector2 scale(Vector2 vector, float scalar) {
        return new Vector2(vector.x * scalar, vector.y * scalar);
    }

    /**
     * A zero-length vector gives NaN components.
     */
    static Vector2 normalize(Vector2 vector) {
        float magnitude = vector.magnitude();
        return new Vector2(vector.x / magnitude, vector.y / magnitude);
    }

    static float dot(Vector2 left, Vector2 right) {
        return left.x * right.x + left.y * right.y;
    }
}
