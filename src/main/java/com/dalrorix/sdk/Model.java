/*
 * Shows a 3D mesh built from triangles at a position and moves, turns and recolors it step by
 * step. The constructor places the mesh, adding the offset of the map's parent when there is one,
 * and sets its color through a shader uniform. The set methods turn each change into a queue of
 * steps, 60 per second of duration, and elementAnimation takes at most one step from each of the
 * position, heading and color queues per call. Position queuing and consumption both lock the
 * position queue first and then currentPosition; the heading and color queues rely on being
 * concurrent queues alone.
 */
package com.dalrorix.sdk;

import com.dalrorix.jpct.GLSLShader;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.SimpleVector;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Model extends Element {

    /**
     * Vertices are kept as given; the constructor feeds their jPCT vectors to the mesh and stores
     * them, three per triangle, in originPoints.
     */
    @SuppressWarnings("unused")
    public static class Triangle {
        final Vector3 a;
        final Vector3 b;
        final Vector3 c;

        public Triangle(Vector3 a, Vector3 b, Vector3 c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }

    /**
     * Vertices in model-local coordinates; for n triangles there are 3n entries, with triangle i
     * at indexes 3i to 3i+2.
     */
    private final Vector3[] originPoints;
    private final Object3D obj;
    private final GLSLShader shader;

    /**
     * Offset of the current map's parent that is currently applied to the mesh; it is zero without
     * a map or parent, and it is removed before a new one is added so the mesh never carries two
     * offsets.
     */
    private SimpleVector translation = new SimpleVector(0, 0, 0);
    /**
     * Normalized red, green and blue, each 0 to 1; it is the start point of the next color
     * animation.
     */
    private float[] currentColor = new float[3];
    /**
     * Tracks whether the mesh is added and shown, so elementAnimation adds it to the world only
     * when it is not already.
     */
    private boolean visible = false;

    /**
     * Position steps carry a map and a translation to add, heading steps carry an angle to add,
     * and color steps carry an absolute color. Each set call clears its queue, so it replaces an
     * animation in progress rather than appending to it.
     */
    private final ConcurrentLinkedQueue<PositionAnimationStatus> positionAnimationSteps = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<HeadingAnimationStatus> headingAnimationSteps = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<float[]> colorAnimationSteps = new ConcurrentLinkedQueue<>();

    /**
     * currentPosition is a new vector because elementAnimation advances it and locks on it, while
     * targetPosition keeps the caller's vector.
     */
    private Model(Vector3 position, Map map, float heading, Triangle[] triangles, int color) {

        if (map != null && map.mapParent != null) {
            this.translation = map.mapParent.getTranslation();
        }

        int pointLength = triangles.length * 3;
        originPoints = new Vector3[pointLength];
        obj = new Object3D(triangles.length);
        for (int i = 0; i < triangles.length; i++) {
            obj.addTriangle(triangles[i].a.jPCTVector, triangles[i].b.jPCTVector, triangles[i].c.jPCTVector);
            originPoints[i * 3] = triangles[i].a;
            originPoints[i * 3 + 1] = triangles[i].b;
            originPoints[i * 3 + 2] = triangles[i].c;
        }

        this.currentPosition = new Vector3(position.x, position.y, position.z);
        this.targetPosition = position;
        this.currentMap = map;
        this.targetMap = map;
        // The map offset and the position are applied as separate moves so that the offset can
        // later be removed alone.
        obj.translate(translation.x, translation.y, translation.z);
        obj.translate(position.jPCTVector);

        this.currentHeading = heading;
        obj.rotateZ(currentHeading);

        shader = new GLSLShader(DalroRix.shaderVertex, DalroRix.shaderFragment);

        RGBColor rgbColor = Utils.convert2RGBColor(color);
        currentColor[0] = rgbColor.getNormalizedRed();
        currentColor[1] = rgbColor.getNormalizedGreen();
        currentColor[2] = rgbColor.getNormalizedBlue();
        shader.setUniform("color", currentColor);
        obj.setShader(shader);

        obj.build();
        obj.setCenter(new SimpleVector(position.jPCTVector.x + translation.x, position.jPCTVector.y + translation.y, position.jPCTVector.z + translation.z));
    }

    public Model(Triangle[] triangles, int color) {
        this(new Vector3(0, 0, 0), null, 0, triangles, color);
    }

    public Model(Coordinate coordinate, Triangle[] triangles, int color) {
        this(coordinate.vector, coordinate.map, 0, triangles, color);
    }

    public Model(Vector3 vector, Triangle[] triangles, int color) {
        this(vector, null, 0, triangles, color);
    }

    public Model(Coordinate coordinate, float heading, Triangle[] triangles, int color) {
        this(coordinate.vector, coordinate.map, heading, triangles, color);
    }

    public Model(Vector3 position, float heading, Triangle[] triangles, int color) {
        this(position, null, heading, triangles, color);
    }


    /**
     * A null argument leaves that property's queue untouched; all given changes are spread over
     * the same duration.
     */
    public void set(Coordinate position, Float heading, Integer color, float duration) {
        if (position != null) {
            setPosition(position, duration);
        }
        if (heading != null) {
            setHeading(heading, duration);
        }
        if (color != null) {
            setColor(color, duration);
        }
    }

    public void set(Vector3 position, Float heading, Integer color, float duration) {
        if (position != null) {
            setPosition(position, duration);
        }
        if (heading != null) {
            setHeading(heading, duration);
        }
        if (color != null) {
            setColor(color, duration);
        }
    }

    /**
     * Only the targets are set here; the map offset is changed later by elementAnimation as the
     * steps are applied.
     */
    public void setPosition(Coordinate coordinate, float duration) {
        this.targetMap = coordinate.map;
        this.targetPosition = coordinate.vector;
        positionAnimationCalculate(targetPosition, targetMap, duration);
    }

    /**
     * A bare vector places the model with no map, so the map offset is taken off the mesh and
     * reset to zero.
     */
    public void setPosition(Vector3 position, float duration) {
        this.targetMap = null;
        this.targetPosition = position;
        // The old offset is removed at once, so a model whose map had a parent jumps by that
        // offset before any step runs; if currentMap is not null, the differing map also makes the
        // move a single step.
        obj.translate(-translation.x, -translation.y, -translation.z);
        translation = new SimpleVector(0, 0, 0);
        positionAnimationCalculate(targetPosition, targetMap, duration);
    }

    /**
     * The turn starts from currentHeading as it is now, so a call made mid-animation continues
     * from the heading reached so far.
     */
    public void setHeading(float heading, float duration) {
        headingAnimationCalculate(currentHeading, heading, duration);
    }

    public void setColor(int color, float duration) {
        RGBColor rgbColor = Utils.convert2RGBColor(color);
        float r = rgbColor.getNormalizedRed();
        float g = rgbColor.getNormalizedGreen();
        float b = rgbColor.getNormalizedBlue();
        float[] to = {r,g,b};
        colorAnimationCalculate(currentColor, to, duration);
    }

    /**
     * Returns currentPosition itself, the position reached by the animation so far, not the
     * target.
     */
    public Vector3 getPosition() {
        return currentPosition;
    }

    private void headingAnimationCalculate(float originHeading, float targetHeading, float duration) {
        headingAnimationSteps.clear();

        // 60 steps per unit of duration, at least one: 0.5 gives 30 steps, and 0 gives one step
        // with the full turn.
        float total = Math.max(1, Math.round(duration * 60));
        float distance = Utils.differenceBetweenAngles(originHeading, targetHeading);

        float gap = distance / total;
        for (int i = 0; i < total; ++i) {
            headingAnimationSteps.add(new HeadingAnimationStatus(gap));
        }
    }

    /**
     * On the same map the move is split into equal steps; for example, from (0,0,0) to (6,0,0)
     * with duration 0.05 gives round(3) = 3 steps of (2,0,0). Across maps a single step carries
     * the whole move, so the model jumps and switches map at once.
     */
    private void positionAnimationCalculate(Vector3 targetPosition, Map targetMap, float duration) {
        synchronized ( positionAnimationSteps ) {
            synchronized ( currentPosition ) {
                positionAnimationSteps.clear();
                if (currentMap == targetMap) {
                    float total = Math.max(1, Math.round(duration * 60));
                    Vector3 translationStep = targetPosition.calcSub(currentPosition);
                    // total is a float, so 1 / total is a fraction rather than integer division.
                    translationStep.scalarMul(1 / total);
                    for (int i = 0; i < total; ++i) {
                        positionAnimationSteps.add(new PositionAnimationStatus(targetMap, translationStep));
                    }
                } else {
                    Vector3 translationStep = targetPosition.calcSub(currentPosition);
                    positionAnimationSteps.add(new PositionAnimationStatus(targetMap, translationStep));
                }
            }
        }
    }

    /**
     * The first total - 1 entries interpolate from the start color with i counting from 0, and the
     * last entry is exactly the target. Red 0 to 1 over 4 steps queues 0, 0.25, 0.5 and then 1;
     * with one step only the target is queued.
     */
    private void colorAnimationCalculate(float[] from, float[] to, float duration) {
        colorAnimationSteps.clear();

        float total = Math.max(1, Math.round(duration * 60));

        float r_total = to[0] - from[0];
        float g_total = to[1] - from[1];
        float b_total = to[2] - from[2];

        float r_step = r_total / total ;
        float g_step = g_total / total ;
        float b_step = b_total / total ;

        for (int i = 0; i < total - 1; ++i) {
            colorAnimationSteps.add(new float[]{from[0] + i * r_step, from[1] + i * g_step, from[2] + i * b_step});
        }
        colorAnimationSteps.add(new float[]{to[0], to[1], to[2]});
    }

    /**
     * Attaches the mesh to the displayed map's world when the target map is displayed or the model
     * has no map.
     */
    @Override
    void show(MapViewStatus status) {
        if (status.isMapDisplayed(targetMap) || targetMap == null) {
            status.currentMap.world.addObject(obj);
            obj.setVisibility(true);
            visible = true;
        }
    }

    /**
     * Detaches only when the model has no map or its current map is displayed or contracting;
     * otherwise the mesh is left as it is.
     */
    @Override
    void hide(MapViewStatus status) {
        if (currentMap == null || status.isMapDisplayedOrContracting(currentMap)) {
            obj.setVisibility(false);
            status.currentMap.world.removeObject(obj);
            visible = false;
        }
    }

    @Override
    void elementAnimation(MapView mapView) {
        synchronized ( positionAnimationSteps ) {
            synchronized ( currentPosition ) {
                // The step is only peeked first: when its map is not displayed it stays queued and
                // the mesh is hidden, so the move resumes once that map is shown.
                PositionAnimationStatus positionAnimationStatus = positionAnimationSteps.peek();
                if (positionAnimationStatus != null) {
                    if (positionAnimationStatus.map == null || mapView.status.isMapDisplayed(positionAnimationStatus.map)) {
                        PositionAnimationStatus unit = positionAnimationSteps.poll();
                        if ( !visible ) {
                            mapView.status.currentMap.world.addObject(obj);
                            obj.setVisibility(true);
                            visible = true;
                        }
                        currentPosition.add(unit.translateUnit);
                        // The offset follows the step's map when the map changes and the current
                        // map otherwise, and stays zero without a parent; it is swapped only when
                        // a component differs.
                        SimpleVector newTranslation = new SimpleVector(0, 0, 0);
                        if (currentMap != unit.map) {
                            if (unit.map != null && unit.map.mapParent != null) {
                                newTranslation = unit.map.mapParent.getTranslation();
                            }
                        } else {
                            if (currentMap != null && currentMap.mapParent != null) {
                                newTranslation = currentMap.mapParent.getTranslation();
                            }
                        }
                        if (this.translation.x != newTranslation.x ||this.translation.y != newTranslation.y || this.translation.z != newTranslation.z) {
                            obj.translate(-this.translation.x, -this.translation.y, -this.translation.z);
                            this.translation = newTranslation;
                            obj.translate(newTranslation.x, this.translation.y, this.translation.z);
                        }
                        obj.translate(unit.translateUnit.jPCTVector);
                        // Set only after the offset is chosen, because the comparison with
                        // unit.map needs the previous map.
                        currentMap = unit.map;
                    } else {
                        if (visible) {
                            obj.setVisibility(false);
                            visible = false;
                        }
                    }
                } else if (this.translation != null && currentMap != null && currentMap.mapParent != null) {
                    SimpleVector newTranslation = currentMap.mapParent.getTranslation();
                    if (this.translation.x != newTranslation.x ||
                            this.translation.y != newTranslation.y || this.translation.z != newTranslation.z) {
                        obj.translate(-this.translation.x, -this.translation.y, -this.translation.z);
                        this.translation = newTranslation;
                        obj.translate(newTranslation.x, this.translation.y, this.translation.z);

                    }
                }
            }
        }

        // currentHeading adds up the applied steps, so it ends at the start heading plus the full
        // turn.
        HeadingAnimationStatus headingAnimationStatus = headingAnimationSteps.poll();
        if (headingAnimationStatus != null) {
            obj.rotateZ(headingAnimationStatus.rotateUnit);
            currentHeading += headingAnimationStatus.rotateUnit;
        }

        // The applied array becomes currentColor, the start point of any later setColor.
        float[] unit = colorAnimationSteps.poll();
        if (unit != null) {
            shader.setUniform("color", unit);
            currentColor = unit;
        }

    }


    /**
     * Gives the vertices where the position animation will end: each local vertex plus
     * targetPosition, tagged with targetMap when there is one. The heading is not applied to these
     * points.
     */
    @Override
    public FocusPoints getPoints() {
        Vector3 position = targetPosition;

        if (targetMap == null) {
            Vector3[] res = new Vector3[originPoints.length];
            for (int i = 0; i < originPoints.length; ++i) {
                res[i] = originPoints[i].calcAdd(position);
            }
            return new FocusPoints(res);
        } else {
            Vector3[] res = new Vector3[originPoints.length];
            for (int i = 0; i < originPoints.length; ++i) {
                res[i] = originPoints[i].calcAdd(position);
            }
            return new FocusPoints(targetMap, res);
        }
    }
}
