package com.dalrorix.sdk;

import com.dalrorix.jpct.GLSLShader;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.util.ExtendedPrimitives;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Cylinder marker whose moves and color changes are queued as per-frame steps that
 * elementAnimation consumes one at a time.
 */
public class Cylinder extends Element {
    private float[] currentColor = new float[3];
    private boolean visible = false;
    private SimpleVector translation = new SimpleVector(0, 0, 0);
    /**
     * Each entry holds one per-frame position delta and the map it belongs to, and is consumed by
     * elementAnimation.
     */
    private final ConcurrentLinkedQueue<PositionAnimationStatus> positionAnimationSteps = new ConcurrentLinkedQueue<>();
    /**
     * Each entry is a full RGB triple applied for one frame, and the last entry is always the
     * exact target color.
     */
    private final ConcurrentLinkedQueue<float[]> colorAnimationSteps = new ConcurrentLinkedQueue<>();
    private final float radius;
    private final Object3D obj;
    private final GLSLShader shader;

    /**
     * Used to represent a cylinder in the map
     *
     * @param currentPosition The position coordinate to place the cylinder
     * @param currentMap      The map of coordinate
     * @param radius          The radius of cylinder
     * @param height          The length of cylinder
     * @param color           The RGB color of cylinder
     */
    private Cylinder(Vector3 currentPosition, Map currentMap, float radius, float height, int color) {
        this.radius = radius;
        if (currentMap != null && currentMap.mapParent != null) {
            translation = currentMap.mapParent.getTranslation();
        }
        this.currentPosition = new Vector3(currentPosition.x, currentPosition.y, currentPosition.z);
        this.targetPosition = currentPosition;
        this.currentMap = currentMap;
        this.targetMap = currentMap;

        // Radius and height are given in map units and scaled here, so the mesh is built in scene
        // units.
        obj = ExtendedPrimitives.createCylinder(radius * DalroRix.mapScale, height * DalroRix.mapScale, 25, true);
        // Rotates the cylinder so its axis lies along Z, then lifts it by half its height so the
        // base sits on the position instead of the middle.
        obj.rotateX((float) Math.PI / 2);
        final float halfHeight = height / 2;
        obj.translate(0, 0, halfHeight * DalroRix.mapScale);
        obj.translate(this.currentPosition.jPCTVector);
        // The offset of the map parent is added on top of the position, and elementAnimation later
        // removes exactly this amount when the offset changes.
        obj.translate(translation.x, translation.y, translation.z);

        // add shader
        shader = new GLSLShader(DalroRix.shaderVertex, DalroRix.shaderFragment);
        // color convert
        RGBColor rgbColor = Utils.convert2RGBColor(color);

        currentColor[0] = rgbColor.getNormalizedRed();
        currentColor[1] = rgbColor.getNormalizedGreen();
        currentColor[2] = rgbColor.getNormalizedBlue();
        shader.setUniform("color", currentColor);
        obj.setShader(shader);

        obj.build();

        SimpleVector center = new SimpleVector(
                this.currentPosition.jPCTVector.x + translation.x,
                this.currentPosition.jPCTVector.y + translation.y,
                this.currentPosition.jPCTVector.z + translation.z);
        // The center is raised along Y by half the height, although the mesh was lifted along Z.
        center.y = center.y + halfHeight * DalroRix.mapScale;
        obj.setCenter(center);
    }

    /**
     * Used to represent a cylinder in the map
     *
     * @param coordinate The coordinate contains position coordinate and map
     * @param radius     The radius of cylinder
     * @param height     The height of cylinder
     * @param color      The RGB color of cylinder
     */
    public Cylinder(Coordinate coordinate, float radius, float height, int color) {
        this(coordinate.vector, coordinate.map, radius, height, color);
    }

    /**
     * Used to create cylinder
     *
     * @param position The position coordinate to place the cylinder
     * @param radius   The radius of cylinder
     * @param height   The height of cylinder
     * @param color    The RGB color of cylinder
     */
    public Cylinder(Vector3 position, float radius, float height, int color) {
        this(position, null, radius, height, color);
    }

    /**
     * Used to create cylinder
     *
     * @param radius The radius of cylinder
     * @param height The height of cylinder
     * @param color  The RGB color of cylinder
     */
    public Cylinder(float radius, float height, int color) {
        this(new Vector3(0, 0, 0), radius, height, color);
    }

    /**
     * Update cylinder to a new coordinate and animate the movement
     *
     * @param coordinate The position coordinate to place the cylinder
     * @param time       The time in seconds for animation
     */
    public void setPosition(Coordinate coordinate, float time) {
        // The target is stored before the steps are built, so getPoints reports the destination
        // while the move is still running.
        targetPosition = coordinate.vector;
        targetMap = coordinate.map;
        positionAnimationCalculate(targetPosition, targetMap, time);
    }

    /**
     * Update cylinder to a new coordinate and animate the movement
     *
     * @param vector The position vector to place the cylinder
     * @param time   The time in seconds for animation
     */
    public void setPosition(Vector3 vector, float time) {
        targetPosition = vector;
        targetMap = null;
        // A bare vector has no map, so the parent offset is taken off the mesh and reset to zero.
        obj.translate(-translation.x, -translation.y, -translation.z);
        translation = new SimpleVector(0, 0, 0);
        positionAnimationCalculate(targetPosition, targetMap, time);
    }

    /**
     * Update cylinder to a new color and animate the color
     *
     * @param color The RGB color to set the cylinder
     * @param time  The time in seconds for animation
     */
    public void setColor(int color, float time) {
        RGBColor rgbColor = Utils.convert2RGBColor(color);

        final float red = rgbColor.getNormalizedRed();
        final float green = rgbColor.getNormalizedGreen();
        final float blue = rgbColor.getNormalizedBlue();

        colorAnimationCalculate(currentColor, new float[]{red, green, blue}, time);
    }

    /**
     * Rebuilds the color queue from the current color, which discards any fade still running. At
     * 60 frames per second, a time of 0.5 gives 30 steps: 29 interpolated colors for i = 0..28 and
     * then the exact target. A time of 0 or less still gives one step.
     */
    private void colorAnimationCalculate(float[] oldValue, float[] newValue, float time) {
        colorAnimationSteps.clear();
        float totalSteps = Math.max(1, Math.round(time * 60));

        float deltaR = (newValue[0] - oldValue[0]) / totalSteps;
        float deltaG = (newValue[1] - oldValue[1]) / totalSteps;
        float deltaB = (newValue[2] - oldValue[2]) / totalSteps;


        for (int i = 0; i < totalSteps - 1; i++) {
            colorAnimationSteps.add(new float[]{oldValue[0] + deltaR * i, oldValue[1] + deltaG * i, oldValue[2] + deltaB * i});
        }
        colorAnimationSteps.add(new float[]{newValue[0], newValue[1], newValue[2]});
    }

    /**
     * Used to get current cylinder position
     */
    public Vector3 getPosition() {
        return currentPosition;
    }

    /**
     * Locks are taken in the same order as in elementAnimation, first the steps and then the
     * position, so the two cannot deadlock against each other.
     */
    private void positionAnimationCalculate(Vector3 vector, Map map, float animationTime) {
        synchronized (positionAnimationSteps) {
            synchronized (currentPosition) {
                positionAnimationSteps.clear();
                // Maps are compared by reference. On the same map the move is split into equal
                // deltas. On another map there is one step with the whole delta, so the cylinder
                // jumps there.
                if (currentMap == map) {
                    // split the movement into 60 steps per second of animationTime
                    float totalSteps = Math.max(1, Math.round(animationTime * 60));
                    Vector3 deltaVec = vector.calcSub(currentPosition);
                    deltaVec.scalarMul(1f / totalSteps);
                    for (int i = 0; i < totalSteps; i++) {
                        positionAnimationSteps.add(new PositionAnimationStatus(map, deltaVec));
                    }
                } else {
                    // transform to target
                    Vector3 deltaVec = vector.calcSub(currentPosition);
                    positionAnimationSteps.add(new PositionAnimationStatus(map, deltaVec));
                }
            }
        }
    }

    /**
     * show in the map
     */
    @Override
    void show(MapViewStatus status) {
        // A null targetMap means the cylinder is tied to no map, so it is shown on whatever map is
        // current.
        if (status.isMapDisplayed(targetMap) || targetMap == null) {
            status.currentMap.world.addObject(obj);
            obj.setVisibility(true);
            visible = true;

        }
    }

    /**
     * hide in the map
     */
    @Override
    void hide(MapViewStatus status) {
        if (currentMap == null || status.isMapDisplayedOrContracting(currentMap)) {
            obj.setVisibility(false);
            status.currentMap.world.removeObject(obj);
            visible = false;
        }
    }

    /**
     * Runs once per frame. It applies at most one position step and one color step.
     */
    @Override
    void elementAnimation(MapView mapView) {
        synchronized (positionAnimationSteps) {
            synchronized (currentPosition) {
                PositionAnimationStatus status = positionAnimationSteps.peek();

                if (status != null) {
                    // A step for a map that is not displayed stays queued, and the cylinder is
                    // hidden until that map is shown again.
                    if (status.map != null && !mapView.status.isMapDisplayed(status.map)) {
                        if (visible) {
                            obj.setVisibility(false);
                            visible = false;
                        }
                    } else {
                        status = positionAnimationSteps.poll();

                        if (!visible) {
                            mapView.status.currentMap.world.addObject(obj);
                            obj.setVisibility(true);
                            visible = true;

                        }

                        // The logical position moves by the same delta as the mesh below, which
                        // keeps the two in step.
                        currentPosition.add(status.translateUnit);

                        SimpleVector newTranslation = new SimpleVector(0, 0, 0);
                        // When the map changes, the offset of the new map's parent is used.
                        // Without a parent the offset is zero.
                        if (currentMap != status.map) {
                            if (status.map != null && status.map.mapParent != null)
                                newTranslation = status.map.mapParent.getTranslation();
                        } else {
                            if (currentMap != null && currentMap.mapParent != null)
                                newTranslation = currentMap.mapParent.getTranslation();
                        }
                        // The old offset is undone before the new one is applied, because
                        // translations on the mesh add up.
                        if (translation.x != newTranslation.x || translation.y != newTranslation.y || translation.z != newTranslation.z) {
                            obj.translate(-translation.x, -translation.y, -translation.z);
                            translation = newTranslation;
                            obj.translate(translation.x, translation.y, translation.z);
                        }

                        obj.translate(status.translateUnit.jPCTVector);

                        currentMap = status.map;
                    }
                } else {
                    // With the queue empty, the cylinder still follows changes in the parent
                    // offset of its current map.
                    if (this.translation != null && this.currentMap != null) {
                        SimpleVector newTranslation = currentMap.mapParent.getTranslation();
                        if (translation.x != newTranslation.x || translation.y != newTranslation.y || translation.z != newTranslation.z) {
                            obj.translate(-this.translation.x, -this.translation.y, -this.translation.z);
                            translation = newTranslation;
                            obj.translate(translation.x, translation.y, translation.z);
                        }
                    }
                }
            }
        }
        float[] colorAnimationStatus = colorAnimationSteps.poll();
        if (colorAnimationStatus != null) {
            shader.setUniform("color", colorAnimationStatus);
            // The current color is kept up to date, so a later setColor fades from the color
            // actually shown.
            currentColor = colorAnimationStatus;
        }
    }

    @Override
    public FocusPoints getPoints() {
        // Computed from the target, not the current position, so focusing aims at where the
        // cylinder will end up.
        float x = targetPosition.jPCTVector.x + translation.x;
        float y = targetPosition.jPCTVector.y + translation.y;
        float z = targetPosition.jPCTVector.z + translation.z;
        float w = radius * DalroRix.mapScale;

        // The four corners of the square that encloses the base circle, with half-width w, all at
        // the base height z.
        float[] vertices = new float[]{
                x + w, y + w, z,
                x + w, y - w, z,
                x - w, y + w, z,
                x - w, y - w, z
        };

        return new FocusPoints(targetMap, vertices);
    }
}
