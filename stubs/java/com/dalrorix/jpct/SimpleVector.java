// Stand-in for the 3D engine's SimpleVector: a plain 3D vector with the arithmetic the map code uses.
package com.dalrorix.jpct;

/**
 * A vector of three floats. Methods named calc... and scalar/normalize return a new vector; add,
 * sub, scalarMul, matMul, rotateX/Z and set change this one.
 */
public class SimpleVector {
    public float x;
    public float y;
    public float z;

    public SimpleVector() {
    }

    public SimpleVector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public SimpleVector(SimpleVector v) {
        this(v.x, v.y, v.z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(SimpleVector v) {
        set(v.x, v.y, v.z);
    }

    public void add(SimpleVector v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void sub(SimpleVector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public SimpleVector calcAdd(SimpleVector v) {
        return new SimpleVector(x + v.x, y + v.y, z + v.z);
    }

    /**
     * Returns this minus v.
     */
    public SimpleVector calcSub(SimpleVector v) {
        return new SimpleVector(x - v.x, y - v.y, z - v.z);
    }

    public void scalarMul(float s) {
        x *= s;
        y *= s;
        z *= s;
    }

    /**
     * Returns a scaled copy; this vector is unchanged.
     */
    public SimpleVector scalar(float s) {
        return new SimpleVector(x * s, y * s, z * s);
    }

    float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Returns a copy of length 1; the zero vector gives a zero copy.
     */
    public SimpleVector normalize() {
        float len = length();
        if (len == 0) {
            return new SimpleVector(this);
        }
        return new SimpleVector(x / len, y / len, z / len);
    }

    public float distance(SimpleVector v) {
        return (float) Math.sqrt(distanceSquare(v));
    }

    public float distanceSquare(SimpleVector v) {
        float dx = x - v.x;
        float dy = y - v.y;
        float dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    float calcDot(SimpleVector v) {
        return x * v.x + y * v.y + z * v.z;
    }

    SimpleVector calcCross(SimpleVector v) {
        return new SimpleVector(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /**
     * Row vector times matrix: (x, y, z, 1) * m. When the fourth component comes out other than 0
     * or 1 (a projection), the result is divided by it.
     */
    public void matMul(Matrix m) {
        float[] d = m.mat;
        float nx = x * d[0] + y * d[4] + z * d[8] + d[12];
        float ny = x * d[1] + y * d[5] + z * d[9] + d[13];
        float nz = x * d[2] + y * d[6] + z * d[10] + d[14];
        float w = x * d[3] + y * d[7] + z * d[11] + d[15];
        if (w != 1f && w != 0f) {
            nx /= w;
            ny /= w;
            nz /= w;
        }
        set(nx, ny, nz);
    }

    public SimpleVector calcMatMul(Matrix m) {
        SimpleVector res = new SimpleVector(this);
        res.matMul(m);
        return res;
    }

    /**
     * Turns the vector by angle radians around the x axis, counter-clockwise when looking from +x
     * towards the origin (right-hand rule).
     */
    public void rotateX(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float ny = y * c - z * s;
        float nz = y * s + z * c;
        y = ny;
        z = nz;
    }

    /**
     * Turns the vector by angle radians around the z axis, counter-clockwise when looking from +z
     * towards the origin (right-hand rule): (1, 0, 0) turned by PI/2 is (0, 1, 0).
     */
    public void rotateZ(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float nx = x * c - y * s;
        float ny = x * s + y * c;
        x = nx;
        y = ny;
    }

    /**
     * Turns v by angle radians around the unit axis (right-hand rule).
     */
    static SimpleVector rotate(SimpleVector v, SimpleVector axis, float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        SimpleVector cross = axis.calcCross(v);
        float dot = axis.calcDot(v);
        return new SimpleVector(
                v.x * c + cross.x * s + axis.x * dot * (1 - c),
                v.y * c + cross.y * s + axis.y * dot * (1 - c),
                v.z * c + cross.z * s + axis.z * dot * (1 - c));
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
