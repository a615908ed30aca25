/*
 * Parses a binary map from a ByteBuffer in a fixed order: a pool of texture-coordinate pairs, a
 * pool of xyz triples, the model objects whose triangles index into both pools, and finally
 * annotations. Every count passes through readCount and every triangle index through readIndex, so
 * bad sizes or indices throw before any array is allocated or read. Each object expands its
 * indexed triangles into flat position, normal and texture arrays when asked, and can cast a ray
 * against its triangles for the nearest hit. Objects register one solid-colour texture per
 * distinct colour in the shared TextureManager, and triangle totals are summed per block of
 * objects.
 */
package com.dalrorix.sdk;

import com.dalrorix.jpct.Config;
import com.dalrorix.jpct.Plane;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;

class MapModel {
    /**
     * Objects are kept in the order they appear in the buffer, and each one holds offsets into the
     * two pools below.
     */
    final ModelObject[] objects;
    final Annotation[] annotations;
    private final TextureManager tm;
    /**
     * Counts annotations whose type is IMAGE, tallied while the constructor reads them.
     */
    int logoAmount = 0;
    /**
     * Flat u,v pairs; texture indices stored by ModelObject are offsets to the u of a pair.
     */
    float[] textureCoor;
    /**
     * Flat xyz triples shared by vertex positions and normals; ModelObject indices are offsets to
     * the x of a triple.
     */
    float[] vector3;
    /**
     * Triangle totals per block of eachMergeLength objects, filled in while objects are parsed.
     */
    private final int[] mapTriangleNum;
    private final int eachMergeLength = 100;

    MapModel(ByteBuffer byteBuffer) {
        tm = TextureManager.getInstance();
        // Each pair is two 4-byte floats, hence 8 bytes minimum per item, and the count is doubled
        // to get the number of floats.
        int textureCoordLen = readCount(byteBuffer, 8) * 2;
        textureCoor = new float[textureCoordLen];
        for (int i = 0; i < textureCoordLen; i++) {
            textureCoor[i] = byteBuffer.getFloat();
        }
        // Three 4-byte floats per triple give the 12-byte minimum, and the count is tripled into a
        // float count.
        int vectorLen = readCount(byteBuffer, 12) * 3;
        vector3 = new float[vectorLen];
        for (int i = 0; i < vectorLen; i++) {
            vector3[i] = byteBuffer.getFloat();
        }

        // An object needs at least its 4-byte triangle count plus three colour floats, which gives
        // the 16-byte minimum.
        int modelNum = readCount(byteBuffer, 16);
        objects = new ModelObject[modelNum];


        // For 250 objects this gives 2, so three slots cover objects 0-99, 100-199 and 200-249;
        // with exactly 200 objects the third slot stays 0.
        int modelMergeNum = modelNum / eachMergeLength;
        mapTriangleNum = new int[modelMergeNum + 1];
        for (int i = 0; i < modelNum; i++) {
            objects[i] = new ModelObject(byteBuffer, vector3, textureCoor);
            // i / eachMergeLength is at most (modelNum - 1) / 100, which never exceeds
            // modelMergeNum, so the Math.min never clamps.
            mapTriangleNum[Math.min(modelMergeNum, i / eachMergeLength)] += objects[i].objTriangleNum;
        }


        // Annotations must come after the pools, because they are built from the same vector3 and
        // textureCoor arrays.
        int annotationCount = readCount(byteBuffer, 1);
        annotations = new Annotation[annotationCount];
        for (int i = 0; i < annotationCount; i++) {
            annotations[i] = new Annotation(byteBuffer, vector3, textureCoor);
            if (annotations[i].type == AnnotationType.IMAGE) {
                logoAmount++;
            }
        }
    }

    /**
     * Rejects a negative count or one larger than the remaining bytes could hold at
     * minBytesPerItem each, so huge counts fail before allocation; with 80 bytes left and 8 per
     * item, at most 10 is allowed.
     */
    private static int readCount(ByteBuffer byteBuffer, int minBytesPerItem) {
        int count = byteBuffer.getInt();
        if (count < 0 || count > byteBuffer.remaining() / minBytesPerItem) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    /**
     * Returns an array offset rather than the raw index: with stride 3 and a 15-float array,
     * indices 0 to 4 are valid and index 4 becomes offset 12.
     */
    private static int readIndex(ByteBuffer byteBuffer, int stride, int arrayLength) {
        int index = byteBuffer.getInt();
        if (index < 0 || index >= arrayLength / stride) {
            throw new IndexOutOfBoundsException("Index " + index + " out of range");
        }
        return index * stride;
    }

    /**
     * Inner class that uses the enclosing map's TextureManager and vertex and texture pools, so it
     * can only be created with a MapModel.
     */
    class ModelObject {

        /**
         * The three arrays run in parallel, with one entry per triangle corner and three entries
         * per triangle, and each holds a float offset produced by readIndex.
         */
        int[] coordinatesIndices;
        int[] normalsIndices;
        int[] texCoorIndices;

        final int r;
        final int g;
        final int b;

        final String colorName;
        int objTriangleNum = 0;

        // collision detection variables
        float[] dirColParam = null;
        /**
         * Scratch buffers reused across calcMinDistance calls; they and the fields below are
         * allocated on first use.
         */
        float[] origColParam = null;

        SimpleVector t0Vel = null, fromBaseToIntersection = null, planeIntersectionPoint = null;

        Plane trianglePlane = null;

        float[] newT = null;
        RGBColor color;

        ModelObject(ByteBuffer byteBuffer, float[] vector3, float[] textureCoor) {
            // A triangle is nine 4-byte ints, hence 36 bytes minimum; the count is tripled to get
            // corner slots.
            int indexLength = readCount(byteBuffer, 36) * 3;
            coordinatesIndices = new int[indexLength];
            normalsIndices = new int[indexLength];
            texCoorIndices = new int[indexLength];

            // For each corner the buffer holds the position index, then the normal index, then the
            // texture index, so the reads must stay in this interleaved order.
            for (int k = 0; k < indexLength; k += 3) {
                coordinatesIndices[k] = readIndex(byteBuffer, 3, vector3.length);
                normalsIndices[k] = readIndex(byteBuffer, 3, vector3.length);
                texCoorIndices[k] = readIndex(byteBuffer, 2, textureCoor.length);

                coordinatesIndices[k + 1] = readIndex(byteBuffer, 3, vector3.length);
                normalsIndices[k + 1] = readIndex(byteBuffer, 3, vector3.length);
                texCoorIndices[k + 1] = readIndex(byteBuffer, 2, textureCoor.length);

                coordinatesIndices[k + 2] = readIndex(byteBuffer, 3, vector3.length);
                normalsIndices[k + 2] = readIndex(byteBuffer, 3, vector3.length);
                texCoorIndices[k + 2] = readIndex(byteBuffer, 2, textureCoor.length);
                objTriangleNum++;
            }
            // Colour channels are floats scaled to 0-255 and rounded, so 0.5 becomes 127.5 and
            // then 128.
            float fr = byteBuffer.getFloat();
            float fg = byteBuffer.getFloat();
            float fb = byteBuffer.getFloat();
            r = Math.round(fr * 255);
            g = Math.round(fg * 255);
            b = Math.round(fb * 255);
            color = new RGBColor(r, g, b);
            // Alpha is fixed at 255, so red gives "r255g0b0a255"; objects with the same colour
            // share one texture entry.
            colorName = String.format(Locale.ENGLISH, "r%dg%db%da%d", r, g, b, 255);
            // The check makes sure a given colour's texture is created and added only once.
            if (!tm.containsTexture(colorName)) {
                Texture objTexture = new Texture(2, 2, new RGBColor(r, g, b));
                objTexture.enable4bpp(true);
                tm.addTexture(colorName, objTexture);
            }
        }

        float[] getCoordinates() {
            return getTranslatedCoordinates(new SimpleVector(0, 0, 0));
        }

        /**
         * Emits nine floats per triangle, one xyz per corner, scaled by DalroRix.mapScale and then
         * shifted by translateVector.
         */
        float[] getTranslatedCoordinates(SimpleVector translateVector) {
            float[] res = new float[coordinatesIndices.length * 3];
            int index = 0;
            for (int i = 0; i < coordinatesIndices.length / 3; i++) {
                int next = i * 9;
                res[next] = vector3[coordinatesIndices[index]] * DalroRix.mapScale + translateVector.x;
                res[next + 1] = vector3[coordinatesIndices[index] + 1] * DalroRix.mapScale + translateVector.y;
                res[next + 2] = vector3[coordinatesIndices[index] + 2] * DalroRix.mapScale + translateVector.z;
                index++;
                res[next + 3] = vector3[coordinatesIndices[index]] * DalroRix.mapScale + translateVector.x;
                res[next + 4] = vector3[coordinatesIndices[index] + 1] * DalroRix.mapScale + translateVector.y;
                res[next + 5] = vector3[coordinatesIndices[index] + 2] * DalroRix.mapScale + translateVector.z;
                index++;
                res[next + 6] = vector3[coordinatesIndices[index]] * DalroRix.mapScale + translateVector.x;
                res[next + 7] = vector3[coordinatesIndices[index] + 1] * DalroRix.mapScale + translateVector.y;
                res[next + 8] = vector3[coordinatesIndices[index] + 2] * DalroRix.mapScale + translateVector.z;
                index++;
            }

            return res;
        }

        /**
         * Same layout as the coordinates, but normals are copied without scaling or translation.
         */
        float[] getNormals() {
            float[] res = new float[normalsIndices.length * 3];
            int index = 0;
            for (int i = 0; i < normalsIndices.length / 3; i++) {
                int next = i * 9;
                res[next] = vector3[normalsIndices[index]];
                res[next + 1] = vector3[normalsIndices[index] + 1];
                res[next + 2] = vector3[normalsIndices[index] + 2];
                index++;
                res[next + 3] = vector3[normalsIndices[index]];
                res[next + 4] = vector3[normalsIndices[index] + 1];
                res[next + 5] = vector3[normalsIndices[index] + 2];
                index++;
                res[next + 6] = vector3[normalsIndices[index]];
                res[next + 7] = vector3[normalsIndices[index] + 1];
                res[next + 8] = vector3[normalsIndices[index] + 2];
                index++;
            }
            return res;
        }


        /**
         * Six floats per triangle; the loop bound uses normalsIndices, whose length always equals
         * texCoorIndices.length.
         */
        float[] getTexCoor() {
            float[] res = new float[texCoorIndices.length * 2];
            int index = 0;
            for (int i = 0; i < normalsIndices.length / 3; i++) {
                int next = i * 6;
                res[next] = textureCoor[texCoorIndices[index]];
                res[next + 1] = textureCoor[texCoorIndices[index] + 1];
                index++;
                res[next + 2] = textureCoor[texCoorIndices[index]];
                res[next + 3] = textureCoor[texCoorIndices[index] + 1];
                index++;
                res[next + 4] = textureCoor[texCoorIndices[index]];
                res[next + 5] = textureCoor[texCoorIndices[index] + 1];
                index++;
            }
            return res;
        }

        /**
         * Anchor is the centre of the x and y extents at the highest z, from scaled, untranslated
         * coordinates; an object with no triangles yields x and y 0 and z of -Float.MAX_VALUE.
         */
        Vector3 getAnchor() {
            float[] coordinates = getCoordinates();
            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxZ = -Float.MAX_VALUE;
            for (int i = 0, length = coordinates.length; i < length; i += 3) {
                float x = coordinates[i];
                float y = coordinates[i + 1];
                float z = coordinates[i + 2];
                maxX = Math.max(x, maxX);
                minX = Math.min(x, minX);
                maxY = Math.max(y, maxY);
                minY = Math.min(y, minY);
                maxZ = Math.max(z, maxZ);
            }
            SimpleVector anchor = new SimpleVector((minX + maxX) / 2, (minY + maxY) / 2, maxZ);
            return new Vector3(anchor);
        }

        // Returns 1e12 when the ray hits no triangle
        float calcMinDistance(SimpleVector pos, SimpleVector dir, float collOffset, SimpleVector objPos) {
            // collide reads the radius from the global Config.collideOffset, so the value is
            // swapped in for the call and restored afterwards.
            float standardCollisionOffsetValue = Config.collideOffset;
            Config.collideOffset = collOffset;

            if (dirColParam == null) {
                dirColParam = new float[3];
                origColParam = new float[3];
            }

            if (t0Vel == null) {
                t0Vel = new SimpleVector();
                fromBaseToIntersection = new SimpleVector();
                planeIntersectionPoint = new SimpleVector();
                trianglePlane = new Plane();
                newT = new float[1];
            }

            origColParam[0] = pos.x;
            origColParam[1] = pos.y;
            origColParam[2] = pos.z;

            dirColParam[0] = dir.x;
            dirColParam[1] = dir.y;
            dirColParam[2] = dir.z;

            // With threshold 0 the early-exit branch in collide can never fire, so every triangle
            // is tested and the smallest non-negative hit is kept; collOffset also serves as the
            // distance that enables the vertex prefilter.
            float dist = collide(origColParam, dirColParam, 0, collOffset, objPos);
            Config.collideOffset = standardCollisionOffsetValue;
            return dist;
        }

        /**
         * Ray–triangle intersection over every face, returning the smallest non-negative parameter
         * along the transformed direction.
         */
        private float collide(float[] reusableOrigin, float[] reusableDir, float threshold, float distance, SimpleVector objPos) {

            float radius = Config.collideOffset;

            float velX = reusableDir[0];
            float velY = reusableDir[1];
            float velZ = reusableDir[2];

            float posX = reusableOrigin[0];
            float posY = reusableOrigin[1];
            float posZ = reusableOrigin[2];

            // Ray direction and origin transformed by a fixed scale/offset matrix
            float dirX = velX * 0.990099f + velY * 0f + velZ * 0f;
            float dirY = velY * 0.990099f + velX * 0f + velZ * 0f;
            float dirZ = velX * 0f + velY * 0f + velZ * 0.990099f;

            float originX = posX * 0.990099f + posY * 0f + posZ * 0f + 0f;
            float originY = posY * 0.990099f + posX * 0f + posZ * 0f + 0f;
            float originZ = posX * 0f + posY * 0f + posZ * 0.990099f + -0.009900991f;

            // Coordinates are rebuilt and scaled on every call, and objPos is added per vertex
            // below.
            float[] vertex = getCoordinates();

            int noOfFaces = vertex.length / 9;

            float maxR2 = radius * radius;

            float closestIt = 1e12f;

            for (int t = 0; t < noOfFaces; t++) {
                boolean candidateTriangle = false;

                int[] idx = new int[3];
                idx[0] = t * 3;
                idx[1] = t * 3 + 1;
                idx[2] = t * 3 + 2;

                int i0 = idx[0] * 3;
                double ax = vertex[i0] + objPos.x;
                double ay = vertex[i0 + 1] + objPos.y;
                double az = vertex[i0 + 2] + objPos.z;

                // Prefilter keeps a triangle only if its first vertex lies within radius of the
                // origin on each axis; with radius 2 a first vertex 3 units away in x skips the
                // triangle. Passing distance 1e12 disables the filter.
                if (distance == 1e12f || ((ax - originX) * (ax - originX) <= maxR2 && (ay - originY) * (ay - originY) <= maxR2 && (az - originZ) * (az - originZ) <= maxR2)) {
                    i0 = idx[1] * 3;

                    // ax already includes objPos, so adding objPos back cancels it and leaves the
                    // edge vector from vertex a to vertex b.
                    double abx = vertex[i0] - (ax) + objPos.x;
                    double aby = vertex[i0 + 1] - (ay) + objPos.y;
                    double abz = vertex[i0 + 2] - (az) + objPos.z;
                    i0 = idx[2] * 3;
                    double acx = vertex[i0] - (ax) + objPos.x;
                    double acy = vertex[i0 + 1] - (ay) + objPos.y;
                    double acz = vertex[i0 + 2] - (az) + objPos.z;

                    double pvecX = (dirY * acz - dirZ * acy);
                    double pvecY = (dirZ * acx - dirX * acz);
                    double pvecZ = (dirX * acy - dirY * acx);
                    // If determinant is near zero, ray lies in plane of triangle
                    double det = abx * pvecX + aby * pvecY + abz * pvecZ;

                    // Only positive determinants pass, so triangles whose winding faces away from
                    // the ray are ignored as well as near-parallel ones.
                    if (det >= 1e-10f) {
                        double inv_det = 1.0 / det;
                        // Calculate distance from vert0 to ray origin
                        double tvecX = originX - ax;
                        double tvecY = originY - ay;
                        double tvecZ = originZ - az;
                        // Calculate U parameter and test bound
                        double u = (tvecX * pvecX + tvecY * pvecY + tvecZ * pvecZ) * inv_det;
                        if ((u >= 0.0) && (u <= 1.0)) {
                            double qvecX = tvecY * abz - tvecZ * aby;
                            double qvecY = tvecZ * abx - tvecX * abz;
                            double qvecZ = tvecX * aby - tvecY * abx;
                            // Calculate V parameter and test bound
                            double v = (dirX * qvecX + dirY * qvecY + dirZ * qvecZ) * inv_det;
                            // u and v are barycentric weights; together they keep the hit inside
                            // the triangle.
                            if ((v >= 0.0) && ((u + v) <= 1.0)) {
                                // Calculate T, ray intersects triangle
                                double tt = (acx * qvecX + acy * qvecY + acz * qvecZ) * inv_det;
                                if (tt < threshold && tt >= 0.0) {
                                    closestIt = (float) tt;
                                    candidateTriangle = true;
                                } else if (tt < closestIt && tt >= 0.0) {
                                    closestIt = (float) tt;
                                }
                            }
                        }
                    }
                }
                // Stops scanning as soon as a hit closer than threshold has been recorded.
                if (candidateTriangle) {
                    break;
                }
            }

            return closestIt;
        }
    }
}
