// Stand-in for the 3D engine's Camera: a position, an orientation and a field of view; it renders nothing.
package com.dalrorix.jpct;

/**
 * The camera's view space is the engine's: x to the right, y down, z along the viewing direction.
 * A new camera sits at the origin looking along +z with up = (0, -1, 0), with a field of view of
 * 1.25 (see setFovAngle) and no separate vertical field of view (getYFOV() is -1).
 * <p>
 * Rotations turn the camera around its own axes by -angle (right-hand rule): rotateCameraZ(a)
 * turns it around its viewing direction so that, looking down at the xy plane with up = +y, the
 * view's up becomes (-sin a, cos a, 0); rotateCameraX(-t) then tilts the view up (towards its up
 * vector) by t.
 */
public class Camera {
    private final SimpleVector position = new SimpleVector();
    private SimpleVector direction = new SimpleVector(0, 0, 1);
    private SimpleVector up = new SimpleVector(0, -1, 0);
    private float fov = 1.25f;
    private float yFov = -1f;

    public SimpleVector getPosition() {
        return new SimpleVector(position);
    }

    public void setPosition(SimpleVector pos) {
        position.set(pos);
    }

    /**
     * Points the camera along dir with the given up vector; both are normalized and up is made
     * perpendicular to dir.
     */
    public void setOrientation(SimpleVector dir, SimpleVector up) {
        SimpleVector[] axes = Matrix.orthonormal(dir, up);
        this.direction = axes[0];
        this.up = axes[1];
    }

    /**
     * The viewing direction in world space, length 1.
     */
    public SimpleVector getDirection() {
        return new SimpleVector(direction);
    }

    /**
     * The up vector in world space, length 1 and perpendicular to the direction.
     */
    public SimpleVector getUpVector() {
        return new SimpleVector(up);
    }

    /**
     * The camera's right vector in world space: direction x up.
     */
    SimpleVector getSideVector() {
        return direction.calcCross(up);
    }

    /**
     * Turns the camera around its own x axis (its right vector) by -angle.
     */
    public void rotateCameraX(float angle) {
        SimpleVector axis = getSideVector();
        direction = SimpleVector.rotate(direction, axis, -angle);
        up = SimpleVector.rotate(up, axis, -angle);
    }

    /**
     * Turns the camera around its own z axis (the viewing direction) by -angle.
     */
    public void rotateCameraZ(float angle) {
        up = SimpleVector.rotate(up, direction, -angle);
    }

    /**
     * Sets the field of view from an angle in radians; getFOV() then returns 2 * tan(angle / 2),
     * the width of the view at distance 1. The horizontal extent of the frame buffer spans it.
     */
    public void setFovAngle(float angle) {
        fov = 2f * (float) Math.tan(angle / 2);
    }

    public float getFOV() {
        return fov;
    }

    /**
     * -1: the vertical field of view follows from getFOV() and the buffer's aspect ratio.
     */
    public float getYFOV() {
        return yFov;
    }

    /**
     * Pixels per unit of x/z (and y/z) in view space: the buffer's width over the field of view.
     */
    float getPixelScale(FrameBuffer buffer) {
        return buffer.getWidth() / fov;
    }

    /**
     * A perspective projection for row vectors, from view space (x right, y down, z forward) to
     * clip space with y up; after the division by w, z is -1 at the near and 1 at the far plane.
     * x and y are scaled alike, so that the normalized coordinates are the screen offsets from the
     * buffer's centre divided by half of the buffer's longer side (y negated): on a 1000x500 buffer
     * the pixel (1000, 0) is (1, 0.5). The scale matches Interact2D.project3D2D.
     */
    public Matrix getProjectionMatrix(FrameBuffer buffer, float near, float far) {
        float halfLong = Math.max(buffer.getWidth(), buffer.getHeight()) / 2f;
        float k = getPixelScale(buffer) / halfLong;
        Matrix p = new Matrix();
        float[] m = p.mat;
        m[0] = k;
        m[5] = -k;
        m[10] = (far + near) / (far - near);
        m[11] = 1;
        m[14] = -2 * far * near / (far - near);
        m[15] = 0;
        return p;
    }
}
