// Stand-in for the venue service's binary builder: encodes a venue description into the
// little-endian venue binary that the SDK's decoders read (VenueDecodeRunnable and the records
// it calls), in one language.
package venueservice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes, in order: int mapCount and the Map records (each with its MapModel), int polygonCount
 * and the Polygon records, int coordinateCount and the Coordinate records, int vortexCount and
 * the Vortex records, int categoryCount and the Category records, then int tenantCount and the
 * tenant records, int amenityCount and the amenity records (a Location record followed by the
 * DalrorixLocation fields of its type). Strings are an int byte length and UTF-8 bytes.
 * <p>
 * The MapModel of a map is generated from the description: object 0 is the floor plate (when the
 * map has an outline), then one box per polygon (top face and sides, normals and texture
 * coordinates in the shared pools); one annotation quad per polygon that has a label.
 */
final class VenueEncoder {

    private VenueEncoder() {
    }

    /**
     * @param venue    the description
     * @param language a language of the venue
     * @param baseUrl  the service's own address, e.g. https://localhost:18443, for logo URLs
     */
    static byte[] encode(VenueDescription venue, String language, String baseUrl) {
        Out out = new Out();
        Map<VenueDescription.PolygonDesc, int[]> modelRefs = new HashMap<>();

        // maps
        out.putInt(venue.maps.size());
        for (VenueDescription.MapDesc map : venue.maps) {
            out.putString(map.id);
            out.putString(map.name.get(language));
            out.putString(map.shortName.get(language));
            out.putInt(map.floor);
            out.putFloat(map.heading);
            out.putDouble(map.latitude);
            out.putDouble(map.longitude);
            new ModelBuilder(map, baseUrl, modelRefs).write(out);
        }

        // polygons
        out.putInt(venue.polygons.size());
        for (VenueDescription.PolygonDesc polygon : venue.polygons) {
            out.put(polygon.map.index);
            out.putInt(polygon.corners.length);
            for (float[] c : polygon.corners) {
                out.putFloat(c[0]);
                out.putFloat(c[1]);
            }
            out.putInt(polygon.entrances.size());
            for (String e : polygon.entrances) {
                out.putInt(venue.nodeIndex.get(e));
            }
            int[] refs = modelRefs.get(polygon);
            out.putInt(refs[0]);
            out.putInt(refs[1]);
        }

        // coordinates
        out.putInt(venue.nodes.size());
        for (VenueDescription.NodeDesc node : venue.nodes) {
            out.putFloat(node.x);
            out.putFloat(node.y);
            out.putFloat(node.z);
            out.put(node.map.index);
            out.putFloat(0f);   // constant weight
            out.putFloat(1f);   // multiplier weight
            out.putInt(node.neighbours.size());
            for (VenueDescription.NodeDesc n : node.neighbours) {
                out.putInt(venue.nodeIndex.get(n.id));
            }
        }

        // vortices
        out.putInt(venue.vortices.size());
        for (VenueDescription.VortexDesc vortex : venue.vortices) {
            out.putString(vortex.type);
            out.putString(vortex.name.get(language));
            out.put(vortex.accessible ? 255 : 0);
            out.putFloat(vortex.constantWeight);
            out.putFloat(vortex.multiplierWeight);
            out.putInt(vortex.coordinates.size());
            for (String c : vortex.coordinates) {
                out.putInt(venue.nodeIndex.get(c));
            }
        }

        // categories
        out.putInt(venue.categories.size());
        for (VenueDescription.CategoryDesc category : venue.categories) {
            out.putString(category.id);
            out.putString(category.name.get(language));
            if (category.sortOrder != null) {
                out.put(255);
                out.putShort(category.sortOrder);
            } else {
                out.put(0);
            }
            if (category.color != null) {
                out.put(255);
                for (float f : category.color) {
                    out.putFloat(f);
                }
            } else {
                out.put(0);
            }
            putImageSet(out, category.icon, baseUrl);
            putImageSet(out, category.picture, baseUrl);
            out.putInt(category.parents.size());
            for (String parent : category.parents) {
                out.putShort(venue.categoryIndex.get(parent));
            }
        }

        // locations: tenants, then amenities
        putLocations(out, venue, venue.tenants, language);
        putLocations(out, venue, venue.amenities, language);
        return out.toByteArray();
    }

    private static void putLocations(Out out, VenueDescription venue, List<VenueDescription.LocationDesc> locations, String language) {
        out.putInt(locations.size());
        for (VenueDescription.LocationDesc l : locations) {
            // Location record
            out.putString(l.id);
            out.putString(l.name.get(language));
            out.putInt(l.polygons.size());
            for (String p : l.polygons) {
                out.putInt(venue.polygonIndex.get(p));
            }
            out.putInt(l.coordinates.size());
            for (String c : l.coordinates) {
                out.putInt(venue.nodeIndex.get(c));
            }
            out.putInt(l.categories.size());
            for (String c : l.categories) {
                out.putInt(venue.categoryIndex.get(c));
            }
            // DalrorixLocation fields
            out.putString(l.id);
            out.putString(l.externalId);
            if ("tenant".equals(l.kind)) {
                out.putString(l.description.get(language));
                if (l.phoneNumber != null) {
                    out.put(255);
                    out.putString(l.phoneNumber);
                    out.putString(l.phoneExtension);
                } else {
                    out.put(0);
                }
            } else {
                out.putString(l.amenityType);
                out.putString(l.description.get(language));
            }
        }
    }

    private static void putImageSet(Out out, List<VenueDescription.ImageDesc> images, String baseUrl) {
        if (images == null) {
            out.put(0);
            return;
        }
        out.put(255);
        out.putInt(images.size());
        for (VenueDescription.ImageDesc image : images) {
            out.putInt(image.width);
            out.putInt(image.height);
            out.putString(logoUrl(baseUrl, image.file));
        }
    }

    static String logoUrl(String baseUrl, String file) {
        return baseUrl + "/logos/" + file;
    }

    /**
     * Builds one MapModel: shared texture-coordinate and vector pools (positions and normals,
     * de-duplicated), the objects and the annotations, and records each polygon's object and
     * annotation index.
     */
    private static final class ModelBuilder {
        private final List<Float> tex = new ArrayList<>();
        private final Map<String, Integer> texIndex = new HashMap<>();
        private final List<Float> vec = new ArrayList<>();
        private final Map<String, Integer> vecIndex = new HashMap<>();
        private final List<int[]> objectTriangles = new ArrayList<>();
        private final List<float[]> objectColors = new ArrayList<>();
        private final List<int[]> annotationTriangles = new ArrayList<>();
        private final List<String> annotationImages = new ArrayList<>();
        private final float minX, minY, spanX, spanY;

        ModelBuilder(VenueDescription.MapDesc map, String baseUrl, Map<VenueDescription.PolygonDesc, int[]> refs) {
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            List<float[]> all = new ArrayList<>(java.util.Arrays.asList(map.outline));
            for (VenueDescription.PolygonDesc p : map.polygons) {
                all.addAll(java.util.Arrays.asList(p.corners));
            }
            for (float[] c : all) {
                x0 = Math.min(x0, c[0]);
                y0 = Math.min(y0, c[1]);
                x1 = Math.max(x1, c[0]);
                y1 = Math.max(y1, c[1]);
            }
            if (all.isEmpty()) {
                x0 = y0 = 0;
                x1 = y1 = 1;
            }
            minX = x0;
            minY = y0;
            spanX = Math.max(x1 - x0, 1e-3f);
            spanY = Math.max(y1 - y0, 1e-3f);

            if (map.outline.length >= 3) {
                List<Integer> tris = new ArrayList<>();
                addTop(tris, ccw(map.outline), 0f);
                addObject(tris, map.outlineColor);
            }
            for (VenueDescription.PolygonDesc p : map.polygons) {
                List<Integer> tris = new ArrayList<>();
                addTop(tris, p.corners, p.height);
                addSides(tris, p.corners, p.height);
                int model = addObject(tris, p.color);
                int annotation = p.label == null ? -1 : addAnnotation(p, baseUrl);
                refs.put(p, new int[]{model, annotation});
            }
        }

        private static float[][] ccw(float[][] c) {
            double area = 0;
            for (int i = 0; i < c.length; i++) {
                float[] a = c[i], b = c[(i + 1) % c.length];
                area += a[0] * b[1] - b[0] * a[1];
            }
            if (area >= 0) {
                return c;
            }
            float[][] r = new float[c.length][];
            for (int i = 0; i < c.length; i++) {
                r[i] = c[c.length - 1 - i];
            }
            return r;
        }

        private int addObject(List<Integer> tris, float[] color) {
            int[] t = new int[tris.size()];
            for (int i = 0; i < t.length; i++) {
                t[i] = tris.get(i);
            }
            objectTriangles.add(t);
            objectColors.add(color);
            return objectTriangles.size() - 1;
        }

        /** Fan over the (convex, counter-clockwise) corners at height z, facing up. */
        private void addTop(List<Integer> tris, float[][] corners, float z) {
            int n = vector(0, 0, 1);
            for (int i = 1; i + 1 < corners.length; i++) {
                corner(tris, corners[0], z, n);
                corner(tris, corners[i], z, n);
                corner(tris, corners[i + 1], z, n);
            }
        }

        private void corner(List<Integer> tris, float[] c, float z, int normal) {
            tris.add(vector(c[0], c[1], z));
            tris.add(normal);
            tris.add(texture((c[0] - minX) / spanX, (c[1] - minY) / spanY));
        }

        /** One outward-facing quad (two triangles) per edge, from z = 0 up to the height. */
        private void addSides(List<Integer> tris, float[][] corners, float h) {
            for (int i = 0; i < corners.length; i++) {
                float[] a = corners[i];
                float[] b = corners[(i + 1) % corners.length];
                float dx = b[0] - a[0], dy = b[1] - a[1];
                float len = (float) Math.hypot(dx, dy);
                if (len == 0) {
                    continue;
                }
                int n = vector(dy / len, -dx / len, 0);
                int a0 = vector(a[0], a[1], 0), b0 = vector(b[0], b[1], 0);
                int bh = vector(b[0], b[1], h), ah = vector(a[0], a[1], h);
                int ta0 = texture(0, 0), tb0 = texture(1, 0), tbh = texture(1, 1), tah = texture(0, 1);
                int[] quad = {a0, n, ta0, b0, n, tb0, bh, n, tbh, a0, n, ta0, bh, n, tbh, ah, n, tah};
                for (int q : quad) {
                    tris.add(q);
                }
            }
        }

        /**
         * A quad on top of the polygon, centred on its footprint's bounds, as the annotation
         * code reads it: vertex 0 top-left, 1 bottom-left, 2 bottom-right (first triangle),
         * 3 top-left, 4 bottom-right, 5 top-right (second triangle); top is north (+y), the text
         * runs east from vertex 1 to vertex 2, and texture v grows from top to bottom.
         */
        private int addAnnotation(VenueDescription.PolygonDesc p, String baseUrl) {
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            for (float[] c : p.corners) {
                x0 = Math.min(x0, c[0]);
                y0 = Math.min(y0, c[1]);
                x1 = Math.max(x1, c[0]);
                y1 = Math.max(y1, c[1]);
            }
            float bw = x1 - x0, bh = y1 - y0;
            float w, h;
            if (p.labelSize != null) {
                w = p.labelSize[0];
                h = p.labelSize[1];
            } else if (p.imageLabel) {
                w = h = Math.min(Math.min(bw, bh) * 0.6f, 12f);
            } else {
                w = bw * 0.8f;
                h = Math.min(bh * 0.5f, 8f);
            }
            float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, z = p.height;
            int n = vector(0, 0, 1);
            int tl = vector(cx - w / 2, cy + h / 2, z);
            int bl = vector(cx - w / 2, cy - h / 2, z);
            int br = vector(cx + w / 2, cy - h / 2, z);
            int tr = vector(cx + w / 2, cy + h / 2, z);
            int uvTl = texture(0, 0), uvBl = texture(0, 1), uvBr = texture(1, 1), uvTr = texture(1, 0);
            annotationTriangles.add(new int[]{
                    tl, n, uvTl, bl, n, uvBl, br, n, uvBr,
                    tl, n, uvTl, br, n, uvBr, tr, n, uvTr});
            annotationImages.add(p.imageLabel ? logoUrl(baseUrl, p.label) : null);
            return annotationTriangles.size() - 1;
        }

        private int vector(float x, float y, float z) {
            String key = x + "," + y + "," + z;
            Integer i = vecIndex.get(key);
            if (i == null) {
                i = vec.size() / 3;
                vec.add(x);
                vec.add(y);
                vec.add(z);
                vecIndex.put(key, i);
            }
            return i;
        }

        private int texture(float u, float v) {
            String key = u + "," + v;
            Integer i = texIndex.get(key);
            if (i == null) {
                i = tex.size() / 2;
                tex.add(u);
                tex.add(v);
                texIndex.put(key, i);
            }
            return i;
        }

        /** MapModel(ByteBuffer): texture coordinates, vectors, objects, annotations. */
        void write(Out out) {
            out.putInt(tex.size() / 2);
            for (float f : tex) {
                out.putFloat(f);
            }
            out.putInt(vec.size() / 3);
            for (float f : vec) {
                out.putFloat(f);
            }
            out.putInt(objectTriangles.size());
            for (int i = 0; i < objectTriangles.size(); i++) {
                int[] t = objectTriangles.get(i);
                out.putInt(t.length / 9);
                for (int v : t) {
                    out.putInt(v);
                }
                float[] c = objectColors.get(i);
                out.putFloat(c[0]);
                out.putFloat(c[1]);
                out.putFloat(c[2]);
            }
            out.putInt(annotationTriangles.size());
            for (int i = 0; i < annotationTriangles.size(); i++) {
                int[] t = annotationTriangles.get(i);
                out.putInt(t.length / 9);
                for (int v : t) {
                    out.putInt(v);
                }
                String image = annotationImages.get(i);
                if (image != null) {
                    out.put(255);
                    out.putString(image);
                } else {
                    out.put(0);
                }
            }
        }
    }

    /** A growing little-endian buffer. */
    private static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final ByteBuffer scratch = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

        void put(int b) {
            bytes.write(b & 0xff);
        }

        void putShort(int s) {
            scratch.clear();
            scratch.putShort((short) s);
            bytes.write(scratch.array(), 0, 2);
        }

        void putInt(int i) {
            scratch.clear();
            scratch.putInt(i);
            bytes.write(scratch.array(), 0, 4);
        }

        void putFloat(float f) {
            scratch.clear();
            scratch.putFloat(f);
            bytes.write(scratch.array(), 0, 4);
        }

        void putDouble(double d) {
            scratch.clear();
            scratch.putDouble(d);
            bytes.write(scratch.array(), 0, 8);
        }

        void putString(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            putInt(b.length);
            bytes.write(b, 0, b.length);
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
