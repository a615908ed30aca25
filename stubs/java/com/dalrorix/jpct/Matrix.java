// Stand-in for the 3D engine's Matrix: a 4x4 float matrix for row vectors.
package com.dalrorix.jpct;

/**
 * A 4x4 matrix, stored row-major (element (row, col) at index 4 * row + col). Vectors are rows
 * multiplied from the left, v' = (x, y, z, 1) * M, so the translation sits in the last row and
 * A.matMul(B) means "apply A, then B".
 */
public class Matrix {
    final float[] mat = new float[16];

    /**
     * Creates an identity matrix.
     */
    public Matrix() {
        setIdentity();
    }

    public Matrix(Matrix m) {
        System.arraycopy(m.mat, 0, mat, 0, 16);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            mat[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }

    /**
     * Returns a copy of the 16 values, row-major.
     */
    public float[] getDump() {
        return mat.clone();
    }

    /**
     * this = this * m.
     */
    public void matMul(Matrix m) {
        float[] res = new float[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += mat[4 * r + k] * m.mat[4 * k + c];
                }
                res[4 * r + c] = sum;
            }
        }
        System.arraycopy(res, 0, mat, 0, 16);
    }

    /**
     * Adds v to the translation (the last row), which equals this * translation(v) for an affine
     * matrix.
     */
    public void translate(SimpleVector v) {
        translate(v.x, v.y, v.z);
    }

    void translate(float x, float y, float z) {
        mat[12] += x;
        mat[13] += y;
        mat[14] += z;
    }

    SimpleVector getTranslation() {
        return new SimpleVector(mat[12], mat[13], mat[14]);
    }

    /**
     * this = this * Rx, with Rx holding cos/sin in the usual column-vector layout. A row vector
     * multiplied by the result is therefore turned by -angle around x (clockwise when looking from
     * +x): (0, 1, 0) becomes (0, cos, -sin).
     */
    public void rotateX(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        Matrix r = new Matrix();
        r.mat[5] = c;
        r.mat[6] = -s;
        r.mat[9] = s;
        r.mat[10] = c;
        matMul(r);
    }

    /**
     * this = this * Rz, like rotateX: a row vector is turned by -angle around z, so (1, 0, 0)
     * becomes (cos, -sin, 0).
     */
    public void rotateZ(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        Matrix r = new Matrix();
        r.mat[0] = c;
        r.mat[1] = -s;
        r.mat[4] = s;
        r.mat[5] = c;
        matMul(r);
    }

    void scale(float s) {
        Matrix m = new Matrix();
        m.mat[0] = s;
        m.mat[5] = s;
        m.mat[10] = s;
        matMul(m);
    }

    /**
     * Makes the upper 3x3 part the rotation that carries the engine's view space (x right, y
     * down, z along the direction) into world space: row 0 is dir x up (right), row 1 is -up
     * (down), row 2 is dir. Both vectors are normalized and up is made perpendicular to dir. The
     * translation row is left as it is.
     */
    public void setOrientation(SimpleVector dir, SimpleVector up) {
        SimpleVector[] axes = orthonormal(dir, up);
        SimpleVector right = axes[0].calcCross(axes[1]);
        setRow(0, right);
        setRow(1, axes[1].scalar(-1));
        setRow(2, axes[0]);
        mat[3] = 0;
        mat[7] = 0;
        mat[11] = 0;
        mat[15] = 1;
    }

    private void setRow(int row, SimpleVector v) {
        mat[4 * row] = v.x;
        mat[4 * row + 1] = v.y;
        mat[4 * row + 2] = v.z;
    }

    /**
     * Returns {direction, up}, both of length 1 and perpendicular to each other.
     */
    static SimpleVector[] orthonormal(SimpleVector dir, SimpleVector up) {
        SimpleVector d = dir.normalize();
        SimpleVector u = up.calcSub(d.scalar(up.calcDot(d))).normalize();
        return new SimpleVector[]{d, u};
    }

    /**
     * Returns the inverse as a new matrix (Gauss-Jordan). A singular matrix gives the identity.
     */
    public Matrix invert() {
        double[][] a = new double[4][8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                a[r][c] = mat[4 * r + c];
            }
            a[r][4 + r] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            if (Math.abs(a[pivot][col]) < 1e-12) {
                Logger.log("Matrix is singular, returning identity", 1);
                return new Matrix();
            }
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            double p = a[col][col];
            for (int c = 0; c < 8; c++) {
                a[col][c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int c = 0; c < 8; c++) {
                        a[r][c] -= f * a[col][c];
                    }
                }
            }
        }
        Matrix res = new Matrix();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                res.mat[4 * r + c] = (float) a[r][4 + c];
            }
        }
        return res;
    }
}
