package com.dalrorix.sdk;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dalrorix.android_sdk.R;
import com.dalrorix.jpct.GLSLShader;
import com.dalrorix.jpct.Loader;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.VertexAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Path is an element to display different paths on the map.
 * The path updates automatically in real time depending on the map (focused map
 * or map of
 * elements, level shown...)
 * <p>
 */

public class Path extends Element {
    /**
     * List of coordinates to go through by the path.
     */
    private Coordinate[] coordinates = new Coordinate[]{};
    /**
     * The PathPart used to retrieve the container of objects and coordinates.
     */
    private final java.util.Map<String, PathPart> partByMap = new HashMap<>();
    /**
     * width of the path
     */
    private final float width;
    /**
     * Height of the path
     */
    private final float height;
    /**
     * color of the path
     */
    private final RGBColor color;
    /**
     * Color used for the connection segments between two maps.
     */
    private final RGBColor connectionColor;

    /**
     * Percentage of path animation. It increment if the path is animated.
     */
    private float pathAnimPercentage = 0;
    /**
     * Define the path animation speed.
     */
    private float pathAnimRate = 0;
    /**
     * Speed of the path tracing animation; 0 shows the whole path at once.
     */
    private float animate = 0;
    /**
     * Whether a pulse animation runs on the path.
     */
    private boolean pulseEnabled;
    /**
     * Color of the pulse on the path that is running. Useful to highlight the
     * current position of an element onto the path.
     */
    private final RGBColor pulseColor;
    /**
     * Current value of the pulse animation.
     */
    private float pulse;
    /**
     * Animator that drives the pulse value from 0 to 1.
     */
    private ValueAnimator pulseAnimator;

    /**
     * @param coordinates      List of coordinates for the object to go through.
     * @param width            Width that represents the size of the object.
     * @param height           Height that represents the size of the object.
     * @param color            Color of the object itself.
     */
    public Path(Coordinate[] coordinates, float width, float height, int color, float animated) {
        // Delegates with no connection color, the path color standing in for connectionLineColor,
        // pulse disabled, pulse color -1, 1.3 s pulse duration and 10 repeats.
        this(coordinates, width, height, color, false, color, animated,
                false, -1, 1.3, 10);
    }

    /**
     * @param coordinates       List of coordinates for the object to go through.
     * @param width             Width that represents the size of the object.
     * @param height            Height that represents the size of the object.
     * @param color             Color of the object itself.
     * @param pulseEnabled      Animation of a pulse that goes through the object.
     * @param pulseColor        Color of the pulse.
     * @param pulseDuration     Time for the pulse to travel through the object
     *                          (one way).
     * @param pulseRepeat       Number of time for the pulse animation to repeat. -1
     *                          means infinite
     */
    public Path(Coordinate[] coordinates, float width, float height, int color, float animated,
            boolean pulseEnabled, int pulseColor,
            double pulseDuration, int pulseRepeat) {
        // Connection coloring is off here, so the path color is passed for the unused connection
        // color.
        this(coordinates, width, height, color, false, color, animated, pulseEnabled,
                pulseColor, pulseDuration, pulseRepeat);
    }

    /**
     * @param coordinates           List of coordinates for the object to go through.
     * @param width                 Width that represents the size of the object.
     * @param height                Height that represents the size of the object.
     * @param color                 Color of the object in normal state.
     * @param drawConnectionColor   Draw a special color for different maps.
     * @param connectionLineColor   Special color for different maps.
     */
    public Path(Coordinate[] coordinates, float width, float height, int color,
            boolean drawConnectionColor, int connectionLineColor, float animated) {
        // Delegates with the pulse disabled; pulse color -1, duration 1.3 s and 10 repeats are
        // passed through but do not start anything.
        this(coordinates, width, height, color, drawConnectionColor, connectionLineColor,
                animated,
                false, -1, 1.3, 10);
    }

    /**
     * @param coordinates         List of coordinates for the object to go through.
     * @param width               Width that represents the size of the object.
     * @param height              Height that represents the size of the object.
     * @param color               Color of the object in normal state.
     * @param drawConnectionColor Draw a special color for different maps.
     * @param connectionLineColor Special color for different maps.
     * @param pulseEnabled        Animation of a pulse that goes through the object.
     */
    public Path(Coordinate[] coordinates, float width, float height, int color,
            boolean drawConnectionColor, int connectionLineColor,
            float animated, boolean pulseEnabled) {
        // With pulseEnabled true, the pulse uses color -1, a 1.3 s duration and 10 runs in total.
        this(coordinates, width, height, color, drawConnectionColor, connectionLineColor,
                animated, pulseEnabled,
                -1, 1.3, 10);
    }

    /**
     * @param coordinates           List of coordinates for the object to go through.
     * @param width                 Width that represents the size of the object.
     * @param height                Height that represents the size of the object.
     * @param color                 Color of the object in normal state.
     * @param drawConnectionColor   Draw a special color for different maps.
     * @param connectionLineColor   Special color for different maps.
     * @param pulseEnabled          Animation of a pulse that goes through the object.
     * @param pulseColor            Color of the pulse.
     * @param pulseDuration         Time for the pulse to travel through the object
     *                              (one way).
     * @param pulseRepeat           Number of time for the pulse animation to repeat
     *                              -1 means infinite
     */
    public Path(Coordinate[] coordinates, float width, float height, int color,
            boolean drawConnectionColor, int connectionLineColor,
            float animated, boolean pulseEnabled, int pulseColor,
            double pulseDuration, int pulseRepeat) {
        super();
        this.coordinates = coordinates;
        // Width and height are scaled once here, so every vertex built later is already in map
        // scale.
        this.width = width * DalroRix.mapScale;
        this.height = height * DalroRix.mapScale;
        this.color = Utils.convert2RGBColor(color);
        this.connectionColor = Utils.convert2RGBColor(connectionLineColor);
        this.animate = animated;
        // The percentage grows by this rate on every elementAnimation call, so animated is the
        // fraction drawn per 60 calls; for example, 1.0 completes in 60 calls and 0.5 in 120.
        this.pathAnimRate = animated / 60;
        this.pulseEnabled = pulseEnabled;
        this.pulseColor = Utils.convert2RGBColor(pulseColor);

        // With no animation the path starts fully drawn; otherwise it grows from 0.
        if (this.animate == 0) {
            this.pathAnimPercentage = 1;
        } else {
            this.pathAnimPercentage = 0;
        }

        // pulseRepeat counts total runs, while ValueAnimator's repeat count counts extra runs
        // after the first; 10 becomes 9. A value of 0 disables the pulse and negative values stay
        // as they are, and -1 is ValueAnimator.INFINITE.
        if (pulseRepeat == 0) {
            this.pulseEnabled = false;
        } else if (pulseRepeat > 0) {
            pulseRepeat--;
        }

        // The duration is given in seconds and ValueAnimator takes milliseconds; 1.3 s gives 1300
        // ms.
        double duration = pulseDuration * 1000;
        if (this.pulseEnabled) {
            this.pulseAnimator = ValueAnimator.ofFloat(0, 1);
            this.pulseAnimator.setRepeatCount(pulseRepeat);
            this.pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
            this.pulseAnimator.setDuration((long) duration);
            this.pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            this.pulseAnimator.setStartDelay(1000);
        }

        // coordinates grouped into one list per consecutive map
        int totalSize = coordinates.length;
        // Consecutive coordinates on the same map are collected here and flushed as one mesh
        // whenever the map id changes or the array ends. Each coordinate's getMap() must not be
        // null.
        List<Coordinate> listCoordinates = new ArrayList<>();
        String currentMapId = null;
        // index is the ordinal of the run, stored in partOrder so runs can be ordered across maps.
        int index = 0;
        for (int j = 0; j < totalSize; j++) {
            // new map segment
            if (!coordinates[j].getMap().id.equals(currentMapId)) {

                // Draw a connection path between two maps if needed.
                if (!(currentMapId == null) && drawConnectionColor) {
                    // The connection line joins the last coordinate of the previous map to the
                    // first of the new map, and is built as a connection segment so it gets the
                    // offset between the two maps.
                    List<Coordinate> connectionLine = Arrays
                            .asList(coordinates[j - 1], coordinates[j]);
                    Object3D objectConnectionLine = buildSegment(connectionLine, true);

                    // Connection lines are filed under the empty-string key; show, hide and
                    // elementAnimation add "" to the ids they visit, so connections only appear in
                    // expanded mode.
                    String connectionKey = "";
                    PathPart part;
                    if (partByMap.containsKey(connectionKey)) {
                        part = partByMap.get(connectionKey);
                    } else {
                        part = new PathPart();
                        partByMap.put(connectionKey, part);
                    }

                    part.partObjs.add(objectConnectionLine);
                    // The stored list is the run of the previous map, not the two-point connection
                    // line.
                    part.partCoordinates.add(listCoordinates);
                    part.partOrder.add(index);
                }
                // A run with a single coordinate has no segment to draw and is dropped;
                // buildSegment needs at least two points.
                if (listCoordinates.size() > 1) {
                    Object3D object3D = buildSegment(listCoordinates, false);
                    PathPart part;
                    if (partByMap.containsKey(currentMapId)) {
                        part = partByMap.get(currentMapId);
                    } else {
                        part = new PathPart();
                        partByMap.put(currentMapId, part);
                    }

                    part.partObjs.add(object3D);
                    part.partCoordinates.add(listCoordinates);
                    part.partOrder.add(index);
                }


                listCoordinates = new ArrayList<>();
                index++;
                currentMapId = coordinates[j].getMap().id;
            }

            listCoordinates.add(coordinates[j]);

            // Finish the last segment
            if (j == totalSize - 1 && listCoordinates.size() > 1) {
                Object3D objectSegment = buildSegment(listCoordinates, false);

                PathPart part;
                if (partByMap.containsKey(currentMapId)) {
                    part = partByMap.get(currentMapId);
                } else {
                    part = new PathPart();
                    partByMap.put(currentMapId, part);
                }

                part.partObjs.add(objectSegment);
                part.partCoordinates.add(listCoordinates);
                part.partOrder.add(index);
            }
        }

    }

    /**
     * Build the 3D object of one part of the path.
     *
     * @param coordinates       All coordinates of this part of the path.
     * @param connectionSegment Connection between two maps or building.
     */
    private Object3D buildSegment(List<Coordinate> coordinates, boolean connectionSegment) {
        // The layout is 4 vertices (bottom and top of two edge points) per cross-section, at 12
        // floats per cross-section. There are two cap quads of 6 indices each, plus 24 indices for
        // each extruded piece.
        int sizeCoord = coordinates.size();
        int nbrSegments = sizeCoord - 1;

        // This sizes for two cross-sections per segment. For example, 3 coordinates make 2
        // segments, giving 48 floats, which fits the begin section, one corner's segment and
        // joint, and the end section.
        float[] verticesArray = new float[nbrSegments * 24];
        // For 3 coordinates this is (6-3)*24+12 = 84 indices, covering the begin cap, three
        // 24-index pieces, and the end cap written into the last 6 slots.
        int[] indexesArray = new int[(sizeCoord * 2 - 3) * 24 + 12];

        // Edge points carried over from the previous coordinate
        SimpleVector rightTopIntPoint = null;
        SimpleVector leftBottomIntPoint = null;
        // Slot 0 belongs to the begin cross-section written by createBegin, so the following
        // cross-sections start at slot 1.
        int vertexIndex = 1;

        for (int i = 0; i < sizeCoord; i++) {
            SimpleVector end = coordinates.get(i).vector.jPCTVector;
            SimpleVector start = null;
            SimpleVector next = null;

            if (i > 0) {
                start = coordinates.get(i - 1).vector.jPCTVector;
            }
            if (i < sizeCoord - 1) {
                next = coordinates.get(i + 1).vector.jPCTVector;
            }

            if (start == null && next != null) {

                // The edge offsets are perpendicular to the direction of travel, half the width to
                // each side.
                double direction = Math.atan2(next.y - end.y, next.x - end.x);
                float offSetX = (float) Math.sin(direction) * (width / 2);
                float offSetY = (float) Math.cos(direction) * (width / 2);

                SimpleVector leftTopVector = new SimpleVector(end.x + offSetX, end.y - offSetY, 0);
                SimpleVector leftBottomVector = new SimpleVector(end.x - offSetX, end.y + offSetY, 0);
                rightTopIntPoint = leftTopVector;
                leftBottomIntPoint = leftBottomVector;

                createBegin(leftTopVector, leftBottomVector, verticesArray, indexesArray);

            } else if (start != null && next == null) {
                // The end cap stays perpendicular to the last segment, with no mitre.
                double direction = Math.atan2(end.y - start.y, end.x - start.x);
                float offSetX = (float) Math.sin(direction) * (width / 2);
                float offSetY = (float) Math.cos(direction) * (width / 2);

                float translationX = 0;
                float translationZ = 0;
                float translationY = 0;
                // The end of the path is the beginning of the next map and we
                // need to translate it by the next map offset.
                if (connectionSegment) {
                    SimpleVector origNorm = coordinates.get(0).map.mapParent
                            .getTranslation();
                    SimpleVector offNorm = coordinates.get(i).map.mapParent
                            .getTranslation();
                    translationX = offNorm.x - origNorm.x;
                    translationY = offNorm.y - origNorm.y;
                    translationZ = offNorm.z - origNorm.z;
                }

                SimpleVector rightTop = new SimpleVector(end.x + offSetX + translationX,
                        end.y - offSetY + translationY,
                        0 + translationZ);

                SimpleVector rightBottom = new SimpleVector(end.x - offSetX + translationX,
                        end.y + offSetY + translationY,
                        0 + translationZ);

                createSegment(rightTop, rightBottom, verticesArray, indexesArray, vertexIndex++);

                createEnd(indexesArray, vertexIndex);

            } else if (start != null && next != null) {
                double direction = Math.atan2(end.y - start.y, end.x - start.x);
                float offSetX = (float) Math.sin(direction) * (width / 2);
                float offSetY = (float) Math.cos(direction) * (width / 2);

                SimpleVector leftTopVector = new SimpleVector(end.x + offSetX, end.y - offSetY, 0);
                SimpleVector leftBottomVector = new SimpleVector(end.x - offSetX, end.y + offSetY, 0);


                double nextDirection = Math.atan2(next.y - end.y, next.x - end.x);
                float nextOffSetX = (float) Math.sin(nextDirection) * (width / 2);
                float nextOffSetY = (float) Math.cos(nextDirection) * (width / 2);

                SimpleVector leftBottomNext = new SimpleVector(end.x + nextOffSetX,
                        end.y - nextOffSetY, 0);
                SimpleVector rightTopNext = new SimpleVector(end.x - nextOffSetX,
                        end.y + nextOffSetY, 0);

                // Intersections of the incoming and outgoing path edges at this corner
                rightTopIntPoint = intersectionPoint(rightTopIntPoint, leftTopVector,
                        leftBottomNext,
                        new SimpleVector(next.x + nextOffSetX, next.y - nextOffSetY, 0));

                leftBottomIntPoint = intersectionPoint(leftBottomIntPoint, leftBottomVector,
                        rightTopNext,
                        new SimpleVector(next.x - nextOffSetX, next.y + nextOffSetY, 0));

                // Small angle: the edge intersections are too far apart.
                if (rightTopIntPoint.distance(leftBottomIntPoint) / 2 > width) {

                    createSegment(leftTopVector, leftBottomVector, verticesArray,
                            indexesArray, vertexIndex++);

                    createJoint(leftBottomNext, rightTopNext, verticesArray, indexesArray,
                            vertexIndex++);
                    // The names swap on purpose: the outgoing edge points become the carried
                    // points, each on its matching side.
                    leftBottomIntPoint = rightTopNext;
                    rightTopIntPoint = leftBottomNext;

                } else {
                    // The mitre point is written twice, once to close the incoming piece and once
                    // to open the outgoing one.
                    createSegment(rightTopIntPoint, leftBottomIntPoint, verticesArray,
                            indexesArray,
                            vertexIndex++);
                    createJoint(rightTopIntPoint, leftBottomIntPoint, verticesArray,
                            indexesArray,
                            vertexIndex++);
                }
            }
        }

        Object3D object3D = new Object3D(verticesArray, null, null, indexesArray, 0);
        object3D.calcBoundingBox();
        object3D.setTransparency(0);
        // Each unique vertex gets its own ordinal as the attribute "vertexIndex". Together with
        // the "vertexes" count and "complete", this lets the shader reveal only the first part of
        // the path.
        int uniqueVertexCount = object3D.getMesh().getUniqueVertexCount();
        float[] vertexIndexes = new float[uniqueVertexCount];
        for (int i = 0; i < uniqueVertexCount; i++) {
            vertexIndexes[i] = i;
        }

        VertexAttributes vertexIndexAttr = new VertexAttributes("vertexIndex", vertexIndexes, VertexAttributes.TYPE_SINGLE_FLOATS);
        object3D.getMesh().addVertexAttributes(vertexIndexAttr);
        object3D.build();
        object3D.compile();
        String vertexFile = Loader.loadTextFile(DalroRix.context.getResources().openRawResource(R.raw.vertex_shader));
        String fragmentFile = Loader.loadTextFile(
                DalroRix.context.getResources().openRawResource(R.raw.fragment_shader));
        GLSLShader shader = new GLSLShader(vertexFile, fragmentFile);


        float[] colorPath = new float[3];

        RGBColor currentColor = color;
        if (connectionSegment) {
            currentColor = connectionColor;
        }

        colorPath[0] = currentColor.getNormalizedRed();
        colorPath[1] = currentColor.getNormalizedGreen();
        colorPath[2] = currentColor.getNormalizedBlue();


        if (pulseEnabled) {
            float[] colorPathPulse = new float[3];
            colorPathPulse[0] = pulseColor.getNormalizedRed();
            colorPathPulse[1] = pulseColor.getNormalizedGreen();
            colorPathPulse[2] = pulseColor.getNormalizedBlue();

            // The animator is started each time a segment is built; with several segments, start
            // is called more than once on the same animator.
            this.pulseAnimator.start();
            pulse = (Float) this.pulseAnimator.getAnimatedValue();
            shader.setUniform("pulseColor", colorPathPulse);
        }
        shader.setUniform("color", colorPath);
        // New meshes start hidden. show pushes the current percentage and elementAnimation
        // advances it.
        shader.setUniform("complete", 0.0f);
        shader.setUniform("vertexes", (float) uniqueVertexCount);

        object3D.setShader(shader);

        // Parenting to the first coordinate's map makes the mesh follow that map's transform. This
        // is why connection end points are offset by the translation difference.
        if (coordinates.get(0).map.mapParent != null) {
            object3D.addParent(coordinates.get(0).map.mapParent);
        }

        return object3D;
    }

    /**
     * Calculate the intersection of two lines
     */
    private SimpleVector intersectionPoint(SimpleVector firstStart, SimpleVector firstEnd,
            SimpleVector secondStart, SimpleVector secondEnd) {
        // Each line is written as A x + B y = C and solved with Cramer's rule. The first line runs
        // through firstStart and firstEnd, the second through secondStart and secondEnd.
        float A1 = firstEnd.y - firstStart.y;
        float B1 = firstStart.x - firstEnd.x;
        float C1 = A1 * firstStart.x + B1 * firstStart.y;
        float A2 = secondEnd.y - secondStart.y;
        float B2 = secondStart.x - secondEnd.x;
        float C2 = A2 * secondStart.x + B2 * secondStart.y;

        float delta = A1 * B2 - A2 * B1;
        // Nearly parallel lines, such as a straight continuation, have no stable intersection, so
        // the corner point itself is used.
        if (Math.abs(delta) < 0.001) {
            return firstEnd;
        }
        float x = (B2 * C1 - B1 * C2) / delta;
        float y = (A1 * C2 - A2 * C1) / delta;

        return new SimpleVector(x, y, 0);

    }

    /**
     * Writes cross-section slot 0, with bottom vertices at z = 0 and top vertices at z = height.
     * The start cap uses indices 0 to 5.
     */
    private void createBegin(SimpleVector leftTopVector, SimpleVector leftBottomVector,
            float[] verticesArray,
            int[] indexesArray) {
        verticesArray[0] = leftTopVector.x;
        verticesArray[1] = leftTopVector.y;
        verticesArray[2] = 0;

        verticesArray[3] = leftBottomVector.x;
        verticesArray[4] = leftBottomVector.y;
        verticesArray[5] = 0;

        verticesArray[6] = leftTopVector.x;
        verticesArray[7] = leftTopVector.y;
        verticesArray[8] = this.height;

        verticesArray[9] = leftBottomVector.x;
        verticesArray[10] = leftBottomVector.y;
        verticesArray[11] = this.height;

        indexesArray[0] = 0;
        indexesArray[1] = 2;
        indexesArray[2] = 3;

        indexesArray[3] = 3;
        indexesArray[4] = 1;
        indexesArray[5] = 0;

    }

    /**
     * The end cap always fills the last 6 index slots, so it must match the final cross-section
     * written just before, at slot vertexIndex - 1.
     */
    private void createEnd(int[] indexesArray, int vertexIndex) {
        int at = vertexIndex * 4;
        int size = indexesArray.length;
        indexesArray[size - 6] = at - 4;
        indexesArray[size - 6 + 1] = at - 4 + 1;
        indexesArray[size - 6 + 2] = at - 4 + 3;

        indexesArray[size - 6 + 3] = at - 4 + 3;
        indexesArray[size - 6 + 4] = at - 4 + 2;
        indexesArray[size - 6 + 5] = at - 4;
    }

    /**
     * Unlike createSegment, this ignores the z of the inputs and places the bottom at z = 0.
     */
    private void createJoint(SimpleVector rightTopVector, SimpleVector rightBottomVector,
            float[] verticesArray,
            int[] indexesArray, int vertexIndex) {
        int at = vertexIndex * 12;
        verticesArray[at] = rightTopVector.x;
        verticesArray[at + 1] = rightTopVector.y;
        verticesArray[at + 2] = 0;

        verticesArray[at + 3] = rightBottomVector.x;
        verticesArray[at + 4] = rightBottomVector.y;
        verticesArray[at + 5] = 0;

        verticesArray[at + 6] = rightTopVector.x;
        verticesArray[at + 7] = rightTopVector.y;
        verticesArray[at + 8] = this.height;

        verticesArray[at + 9] = rightBottomVector.x;
        verticesArray[at + 10] = rightBottomVector.y;
        verticesArray[at + 11] = this.height;


        // Indices join the previous cross-section (at2 to at2+3) with this one (at2+4 to at2+7).
        // Each piece takes 24 indices after the 6-index start cap.
        int at2 = (vertexIndex - 1) * 4;
        int atFirst = (vertexIndex - 1) * 24;
        // Bottom face
        indexesArray[atFirst + 6] = at2;
        indexesArray[atFirst + 6 + 1] = at2 + 4;
        indexesArray[atFirst + 6 + 2] = at2 + 5;

        indexesArray[atFirst + 6 + 3] = at2 + 5;
        indexesArray[atFirst + 6 + 4] = at2 + 1;
        indexesArray[atFirst + 6 + 5] = at2;

        // top face
        indexesArray[atFirst + 6 + 6] = at2 + 2;
        indexesArray[atFirst + 6 + 7] = at2 + 6;
        indexesArray[atFirst + 6 + 8] = at2 + 7;

        indexesArray[atFirst + 6 + 9] = at2 + 7;
        indexesArray[atFirst + 6 + 10] = at2 + 3;
        indexesArray[atFirst + 6 + 11] = at2 + 2;

        // side faces
        indexesArray[atFirst + 6 + 12] = at2 + 1;
        indexesArray[atFirst + 6 + 13] = at2 + 3;
        indexesArray[atFirst + 6 + 14] = at2 + 7;

        indexesArray[atFirst + 6 + 15] = at2 + 7;
        indexesArray[atFirst + 6 + 16] = at2 + 5;
        indexesArray[atFirst + 6 + 17] = at2 + 1;

        indexesArray[atFirst + 6 + 18] = at2;
        indexesArray[atFirst + 6 + 19] = at2 + 4;
        indexesArray[atFirst + 6 + 20] = at2 + 6;

        indexesArray[atFirst + 6 + 21] = at2 + 6;
        indexesArray[atFirst + 6 + 22] = at2 + 2;
        indexesArray[atFirst + 6 + 23] = at2;
    }

    private void createSegment(SimpleVector leftTopVector, SimpleVector leftBottomVector,
            float[] verticesArray,
            int[] indexesArray, int vertexIndex) {
        // z is taken from the inputs so the translated end of a connection line keeps its height
        // offset.
        int at = vertexIndex * 12;
        verticesArray[at] = leftTopVector.x;
        verticesArray[at + 1] = leftTopVector.y;
        verticesArray[at + 2] = leftTopVector.z;

        verticesArray[at + 3] = leftBottomVector.x;
        verticesArray[at + 4] = leftBottomVector.y;
        verticesArray[at + 5] = leftBottomVector.z;

        verticesArray[at + 6] = leftTopVector.x;
        verticesArray[at + 7] = leftTopVector.y;
        verticesArray[at + 8] = leftTopVector.z + this.height;

        verticesArray[at + 9] = leftBottomVector.x;
        verticesArray[at + 10] = leftBottomVector.y;
        verticesArray[at + 11] = leftBottomVector.z + this.height;

        // Each quad is two triangles; the vertex order in a triangle sets which way the face
        // points.
        int at2 = (vertexIndex - 1) * 4;
        int atFirst = (vertexIndex - 1) * 24;

        // Bottom face
        indexesArray[atFirst + 6] = at2;
        indexesArray[atFirst + 6 + 1] = at2 + 4;
        indexesArray[atFirst + 6 + 2] = at2 + 5;

        indexesArray[atFirst + 6 + 3] = at2 + 5;
        indexesArray[atFirst + 6 + 4] = at2 + 1;
        indexesArray[atFirst + 6 + 5] = at2;

        // top face
        indexesArray[atFirst + 6 + 6] = at2 + 2;
        indexesArray[atFirst + 6 + 7] = at2 + 6;
        indexesArray[atFirst + 6 + 8] = at2 + 7;

        indexesArray[atFirst + 6 + 9] = at2 + 7;
        indexesArray[atFirst + 6 + 10] = at2 + 3;
        indexesArray[atFirst + 6 + 11] = at2 + 2;

        // side faces
        indexesArray[atFirst + 6 + 12] = at2 + 1;
        indexesArray[atFirst + 6 + 13] = at2 + 3;
        indexesArray[atFirst + 6 + 14] = at2 + 7;

        indexesArray[atFirst + 6 + 15] = at2 + 7;
        indexesArray[atFirst + 6 + 16] = at2 + 5;
        indexesArray[atFirst + 6 + 17] = at2 + 1;

        indexesArray[atFirst + 6 + 18] = at2;
        indexesArray[atFirst + 6 + 19] = at2 + 4;
        indexesArray[atFirst + 6 + 20] = at2 + 6;

        indexesArray[atFirst + 6 + 21] = at2 + 6;
        indexesArray[atFirst + 6 + 22] = at2 + 2;
        indexesArray[atFirst + 6 + 23] = at2;

    }

    @Override
    void show(MapViewStatus status) {

        if (status.currentMap != null) {
            ArrayList<String> floorsToShow = new ArrayList<>();

            // The expanded maps and the connection key "" are shown only when expanded, while the
            // current map is always shown.
            if (status.expanded && status.expandedMaps != null) {
                for (Map expandedMap : status.expandedMaps) {
                    floorsToShow.add(expandedMap.id);
                }
                floorsToShow.add("");
            }

            if (status.currentMap != null
                    && !floorsToShow.contains(status.currentMap.id)) {
                floorsToShow.add(status.currentMap.id);
            }

            for (String mapId : floorsToShow) {
                if (partByMap.containsKey(mapId)) {
                    for (Object3D objFloor : partByMap.get(mapId).partObjs) {
                        objFloor.setVisibility(true);

                        if (status.currentMap.world != null) {
                            status.currentMap.world.addObject(objFloor);

                            // The shader is brought up to the current progress, so a part shown
                            // again does not flash fully drawn.
                            objFloor.getShader().setUniform("complete", pathAnimPercentage);

                        }
                    }
                }
            }
        }
    }

    @Override
    void hide(MapViewStatus status) {
        if (status.currentMap != null) {
            ArrayList<String> floorsToHide = new ArrayList<>();

            // Unlike show, this does not check the expanded flag, so parts from any listed map are
            // removed even when not in expanded mode.
            if (status.expandedMaps != null) {
                for (Map expandedMap : status.expandedMaps) {
                    floorsToHide.add(expandedMap.id);
                }
                floorsToHide.add("");
            }
            if (status.currentMap != null
                    && !floorsToHide.contains(status.currentMap.id)) {
                floorsToHide.add(status.currentMap.id);
            }

            for (String mapId : floorsToHide) {
                if (partByMap.containsKey(mapId)) {
                    for (Object3D objFloor : partByMap.get(mapId).partObjs) {
                        objFloor.setVisibility(false);

                        if (status.currentMap.world != null) {
                            status.currentMap.world.removeObject(objFloor);
                        }

                    }
                }
            }
        }

        // Reset the path animation.
        if (this.animate == 0) {
            this.pathAnimPercentage = 1;
        } else {
            this.pathAnimPercentage = 0;
        }

    }

    @Override
    void elementAnimation(MapView mv) {

        ArrayList<String> floors = new ArrayList<>();

        if (mv.status.expanded && mv.status.expandedMaps != null) {
            for (Map expandedMap : mv.status.expandedMaps) {
                floors.add(expandedMap.id);
            }
            floors.add("");
        }
        if (mv.status.currentMap != null && !floors.contains(mv.status.currentMap.id)) {
            floors.add(mv.status.currentMap.id);
        }

        if (this.pulseEnabled) {
            this.pulse = (Float) this.pulseAnimator.getAnimatedValue();
        }

        for (String mapId : floors) {
            // Animation of the path
            if (partByMap.containsKey(mapId)) {
                PathPart pathPart = partByMap.get(mapId);

                // The percentage is shared by all maps but is advanced once per visited map, so it
                // grows faster when several maps are visible.
                if (this.pathAnimPercentage < 1.0) {
                    this.pathAnimPercentage += this.pathAnimRate;

                    for (Object3D objFloor : pathPart.partObjs) {
                        if (objFloor.getVisibility()) {
                            objFloor.getShader().setUniform("complete", this.pathAnimPercentage);
                        }
                    }
                }
                // The pulse is pushed only after the tracing finishes, and the value is clamped to
                // 1.
                if (this.pathAnimPercentage >= 1.0) {
                    this.pathAnimPercentage = 1.0f;

                    for (Object3D objFloor : pathPart.partObjs) {

                        if (objFloor.getVisibility()) {
                            objFloor.getShader().setUniform("complete", this.pathAnimPercentage);
                            objFloor.getShader().setUniform("pulse", this.pulse);
                        }
                    }
                }

            }

        }
    }

    class PathPart {

        /**
         * Order of coordinates in a segment.
         */
        final List<Integer> partOrder;
        /**
         * List of 3D objects.
         */
        final List<Object3D> partObjs;
        /**
         * List of Coordinates to allow a segment in the path be found simple and easy.
         */
        final List<List<Coordinate>> partCoordinates;

        PathPart() {
            partOrder = new ArrayList<Integer>();
            partObjs = new ArrayList<Object3D>();
            partCoordinates = new ArrayList<List<Coordinate>>();
        }
    }

    @Override
    public FocusPoints getPoints() {
        return new FocusPoints(coordinates);
    }
}
