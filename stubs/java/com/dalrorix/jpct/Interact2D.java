// Stand-in for the 3D engine's Interact2D: projection between world space and screen pixels.
package com.dalrorix.jpct;

/**
 * Pixels run from the top left corner of the frame buffer, y down. The camera's field of view
 * spans the buffer's width; pixels are square. The two methods are each other's inverse for the
 * same camera and buffer: a world point on the camera's viewing direction lands on the buffer's
 * centre (width / 2, height / 2), and every point of the ray given by reproject2D3DWS for a pixel
 * projects back onto that pixel.
 */
public class Interact2D {

    /**
     * Projects a world-space point to screen pixels. The returned z is the point's depth along the
     * viewing direction. Points on or behind the camera plane give null.
     */
    public static SimpleVector project3D2D(Camera camera, FrameBuffer buffer, SimpleVector vertex) {
        SimpleVector d = vertex.calcSub(camera.getPosition());
        float depth = d.calcDot(camera.getDirection());
        if (depth <= 0) {
            return null;
        }
        float side = d.calcDot(camera.getSideVector());
        float down = -d.calcDot(camera.getUpVector());
        float scale = camera.getPixelScale(buffer);
        return new SimpleVector(buffer.getCenterX() + side / depth * scale,
                buffer.getCenterY() + down / depth * scale, depth);
    }

    /**
     * The world-space direction, length 1, of the ray from the camera through the pixel (x, y).
     */
    public static SimpleVector reproject2D3DWS(Camera camera, FrameBuffer buffer, int x, int y) {
        float scale = camera.getPixelScale(buffer);
        float side = (x - buffer.getCenterX()) / scale;
        float down = (y - buffer.getCenterY()) / scale;
        SimpleVector ray = camera.getDirection();
        ray.add(camera.getSideVector().scalar(side));
        ray.add(camera.getUpVector().scalar(-down));
        return ray.normalize();
    }
}
