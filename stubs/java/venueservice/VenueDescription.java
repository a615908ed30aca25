// Stand-in for the venue service's venue database: one readable JSON description per venue
// (stubs/venues/*.json), loaded into the records the encoder and the search services use.
package venueservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One venue as described in its JSON file. Display texts are either a plain string or an object
 * keyed by language code ({"en": "...", "fr": "..."}); a missing language falls back to the
 * venue's default language. Node, polygon, category and location ids are unique in the venue;
 * references between them are checked when the file is loaded.
 * <p>
 * The file: id, slug, name, address, city, state, countrycode, postal, defaultLanguage,
 * languages ({code: language name}), geoReference {latitude, longitude} (the WGS84 position of
 * map point 0,0), and
 * <ul>
 * <li>maps: [{id, name, shortName, floor, heading (degrees), outline (floor plate corners),
 * color, nodes {nodeId: [x, y]}, paths (chains of node ids, each neighbour pair walkable both
 * ways), polygons: [{id, corners, height, color ("#RRGGBB"), entrances (node ids), label
 * ("text", {"logo": "file.png"} or absent), labelSize ([w, h], optional)}]}];</li>
 * <li>vortices: [{id, type, name, accessible, constantWeight, multiplierWeight, coordinates
 * (node ids, one per floor)}];</li>
 * <li>categories: [{id, name, sortOrder, color, icon / picture ([{width, height, file}]),
 * parents (category ids)}];</li>
 * <li>tenants: [{id, externalId, name, polygons, coordinates, categories, description,
 * phone {number, extension}}] and amenities: [{..., amenityType, description}].</li>
 * </ul>
 */
final class VenueDescription {

    final Path file;
    final String id;
    final String slug;
    final Text name;
    final String address;
    final String city;
    final String state;
    final String countryCode;
    final String postal;
    final String defaultLanguage;
    /** Language code to language name, in the order of the file. */
    final Map<String, String> languages = new LinkedHashMap<>();
    final List<MapDesc> maps = new ArrayList<>();
    final List<VortexDesc> vortices = new ArrayList<>();
    final List<CategoryDesc> categories = new ArrayList<>();
    final List<LocationDesc> tenants = new ArrayList<>();
    final List<LocationDesc> amenities = new ArrayList<>();

    /** Global order of the binary: all polygons of map 0, then map 1, ... */
    final List<PolygonDesc> polygons = new ArrayList<>();
    /** Global order of the binary: all nodes of map 0, then map 1, ... */
    final List<NodeDesc> nodes = new ArrayList<>();
    final Map<String, Integer> nodeIndex = new HashMap<>();
    final Map<String, Integer> polygonIndex = new HashMap<>();
    final Map<String, Integer> categoryIndex = new HashMap<>();

    /** A display text in one or more languages. */
    final class Text {
        private final Map<String, String> values = new LinkedHashMap<>();

        Text(Object json, String what) {
            if (json == null) {
                return;
            }
            if (json instanceof String) {
                values.put("", (String) json);
            } else if (json instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
                    if (!(entry.getValue() instanceof String)) {
                        throw new IllegalArgumentException(what + ": text for " + entry.getKey() + " is not a string");
                    }
                    values.put(String.valueOf(entry.getKey()), (String) entry.getValue());
                }
            } else {
                throw new IllegalArgumentException(what + ": expected a string or an object of languages");
            }
        }

        /** The text in this language, else in the default language, else any; "" when empty. */
        String get(String language) {
            String value = values.get(language);
            if (value == null) value = values.get("");
            if (value == null) value = values.get(defaultLanguage);
            if (value == null && !values.isEmpty()) value = values.values().iterator().next();
            return value == null ? "" : value;
        }
    }

    /** One floor. Coordinates are metres; x grows east, y grows north, z up. */
    final class MapDesc {
        final int index;
        final String id;
        final Text name;
        final Text shortName;
        final int floor;
        final float heading;
        final double latitude;
        final double longitude;
        /** Corners of the floor plate, drawn under the polygons; may be empty. */
        final float[][] outline;
        final float[] outlineColor;
        final List<PolygonDesc> polygons = new ArrayList<>();

        MapDesc(Map<String, Object> json, int index, double geoLatitude, double geoLongitude) {
            this.index = index;
            this.id = str(json, "id", "map");
            String what = "map " + id;
            this.name = new Text(json.get("name"), what + " name");
            this.shortName = new Text(json.containsKey("shortName") ? json.get("shortName") : json.get("name"), what + " shortName");
            this.floor = (int) num(json, "floor", 0, what);
            this.heading = (float) num(json, "heading", 0, what);
            Map<String, Object> geo = obj(json.get("geoReference"), what + " geoReference");
            this.latitude = geo != null ? num(geo, "latitude", geoLatitude, what) : geoLatitude;
            this.longitude = geo != null ? num(geo, "longitude", geoLongitude, what) : geoLongitude;
            this.outline = points(json.get("outline"), what + " outline");
            this.outlineColor = color(json.get("color"), what, new float[]{0.93f, 0.93f, 0.93f, 1f});

            Map<String, Object> nodeJson = obj(json.get("nodes"), what + " nodes");
            if (nodeJson != null) {
                for (Map.Entry<String, Object> entry : nodeJson.entrySet()) {
                    float[] p = point(entry.getValue(), what + " node " + entry.getKey());
                    NodeDesc node = new NodeDesc(entry.getKey(), this, p);
                    if (nodeIndex.put(node.id, nodes.size()) != null) {
                        throw new IllegalArgumentException("node id used twice: " + node.id);
                    }
                    nodes.add(node);
                }
            }
            for (Object chain : list(json.get("paths"), what + " paths")) {
                List<Object> ids = list(chain, what + " path");
                for (int i = 0; i + 1 < ids.size(); i++) {
                    NodeDesc a = node(String.valueOf(ids.get(i)), what + " path");
                    NodeDesc b = node(String.valueOf(ids.get(i + 1)), what + " path");
                    if (a.map != this || b.map != this) {
                        throw new IllegalArgumentException(what + ": path joins nodes of another map: " + a.id + " - " + b.id);
                    }
                    a.link(b);
                    b.link(a);
                }
            }
            for (Object p : list(json.get("polygons"), what + " polygons")) {
                PolygonDesc polygon = new PolygonDesc(obj(p, what + " polygon"), this);
                if (polygonIndex.put(polygon.id, VenueDescription.this.polygons.size()) != null) {
                    throw new IllegalArgumentException("polygon id used twice: " + polygon.id);
                }
                polygons.add(polygon);
                VenueDescription.this.polygons.add(polygon);
            }
        }
    }

    /** A node of the walking graph. */
    final class NodeDesc {
        final String id;
        final MapDesc map;
        final float x, y, z;
        final List<NodeDesc> neighbours = new ArrayList<>();

        NodeDesc(String id, MapDesc map, float[] p) {
            this.id = id;
            this.map = map;
            this.x = p[0];
            this.y = p[1];
            this.z = p.length > 2 ? p[2] : 0f;
        }

        void link(NodeDesc other) {
            if (other != this && !neighbours.contains(other)) {
                neighbours.add(other);
            }
        }
    }

    /** A footprint extruded to a box of the given height. */
    final class PolygonDesc {
        final String id;
        final MapDesc map;
        final float[][] corners;
        final float height;
        final float[] color;
        final List<String> entrances;
        /** null (no annotation), "text", or the logo file name of an image annotation. */
        final String label;
        final boolean imageLabel;
        /** Width and height of the annotation quad in metres, or null for the default size. */
        final float[] labelSize;

        PolygonDesc(Map<String, Object> json, MapDesc map) {
            this.id = str(json, "id", "polygon");
            String what = "polygon " + id;
            this.map = map;
            float[][] c = points(json.get("corners"), what + " corners");
            if (c.length < 3) {
                throw new IllegalArgumentException(what + ": needs at least three corners");
            }
            // Stored counter-clockwise seen from above, so top faces face up and sides face out.
            double area = 0;
            for (int i = 0; i < c.length; i++) {
                float[] a = c[i], b = c[(i + 1) % c.length];
                area += a[0] * b[1] - b[0] * a[1];
            }
            if (area < 0) {
                Collections.reverse(java.util.Arrays.asList(c));
            }
            this.corners = c;
            this.height = (float) num(json, "height", 4, what);
            this.color = color(json.get("color"), what, new float[]{0.8f, 0.8f, 0.8f, 1f});
            this.entrances = strings(json.get("entrances"), what + " entrances");
            Object l = json.get("label");
            if (l == null) {
                label = null;
                imageLabel = false;
            } else if ("text".equals(l)) {
                label = "text";
                imageLabel = false;
            } else {
                Map<String, Object> lj = obj(l, what + " label");
                label = str(lj, "logo", what + " label");
                imageLabel = true;
            }
            Object size = json.get("labelSize");
            this.labelSize = size == null ? null : point(size, what + " labelSize");
        }
    }

    final class VortexDesc {
        final String id;
        final String type;
        final Text name;
        final boolean accessible;
        final float constantWeight;
        final float multiplierWeight;
        final List<String> coordinates;

        VortexDesc(Map<String, Object> json) {
            this.id = str(json, "id", "vortex");
            String what = "vortex " + id;
            this.type = str(json, "type", what);
            this.name = new Text(json.get("name"), what + " name");
            this.accessible = Boolean.TRUE.equals(json.get("accessible"));
            this.constantWeight = (float) num(json, "constantWeight", 0, what);
            this.multiplierWeight = (float) num(json, "multiplierWeight", 1, what);
            this.coordinates = strings(json.get("coordinates"), what + " coordinates");
        }
    }

    final class ImageDesc {
        final int width;
        final int height;
        final String file;

        ImageDesc(Map<String, Object> json, String what) {
            this.width = (int) num(json, "width", 0, what);
            this.height = (int) num(json, "height", 0, what);
            this.file = str(json, "file", what);
        }
    }

    final class CategoryDesc {
        final String id;
        final Text name;
        final Integer sortOrder;
        final float[] color;
        final List<ImageDesc> icon;
        final List<ImageDesc> picture;
        final List<String> parents;

        CategoryDesc(Map<String, Object> json) {
            this.id = str(json, "id", "category");
            String what = "category " + id;
            this.name = new Text(json.get("name"), what + " name");
            this.sortOrder = json.get("sortOrder") == null ? null : (int) num(json, "sortOrder", 0, what);
            this.color = json.get("color") == null ? null : color(json.get("color"), what, null);
            this.icon = images(json.get("icon"), what + " icon");
            this.picture = images(json.get("picture"), what + " picture");
            this.parents = strings(json.get("parents"), what + " parents");
        }

        private List<ImageDesc> images(Object json, String what) {
            if (json == null) {
                return null;
            }
            List<ImageDesc> images = new ArrayList<>();
            for (Object o : list(json, what)) {
                images.add(new ImageDesc(obj(o, what), what));
            }
            return images;
        }
    }

    /** A tenant or an amenity. */
    final class LocationDesc {
        final String kind;
        final String id;
        final String externalId;
        final Text name;
        final List<String> polygons;
        final List<String> coordinates;
        final List<String> categories;
        final Text description;
        final String phoneNumber;
        final String phoneExtension;
        final String amenityType;

        LocationDesc(Map<String, Object> json, String kind) {
            this.kind = kind;
            this.id = str(json, "id", kind);
            String what = kind + " " + id;
            this.externalId = json.get("externalId") == null ? id : str(json, "externalId", what);
            this.name = new Text(json.get("name"), what + " name");
            this.polygons = strings(json.get("polygons"), what + " polygons");
            this.coordinates = strings(json.get("coordinates"), what + " coordinates");
            this.categories = strings(json.get("categories"), what + " categories");
            this.description = new Text(json.get("description"), what + " description");
            Map<String, Object> phone = obj(json.get("phone"), what + " phone");
            this.phoneNumber = phone == null ? null : str(phone, "number", what + " phone");
            this.phoneExtension = phone == null ? null : (phone.get("extension") == null ? "" : str(phone, "extension", what));
            this.amenityType = "amenity".equals(kind) ? str(json, "amenityType", what) : null;
        }
    }

    private VenueDescription(Path file, Map<String, Object> json) {
        this.file = file;
        this.id = str(json, "id", "venue");
        this.slug = str(json, "slug", "venue " + id);
        String what = "venue " + slug;
        this.defaultLanguage = str(json, "defaultLanguage", what);
        Object langs = json.get("languages");
        if (langs instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) langs).entrySet()) {
                languages.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        } else {
            for (String code : strings(langs, what + " languages")) {
                languages.put(code, code);
            }
        }
        if (!languages.containsKey(defaultLanguage)) {
            throw new IllegalArgumentException(what + ": defaultLanguage is not among the languages");
        }
        this.name = new Text(json.get("name"), what + " name");
        this.address = optStr(json, "address");
        this.city = optStr(json, "city");
        this.state = optStr(json, "state");
        this.countryCode = optStr(json, "countrycode");
        this.postal = optStr(json, "postal");
        Map<String, Object> geo = obj(json.get("geoReference"), what + " geoReference");
        double lat = geo == null ? 0 : num(geo, "latitude", 0, what);
        double lon = geo == null ? 0 : num(geo, "longitude", 0, what);

        List<Object> mapJson = list(json.get("maps"), what + " maps");
        if (mapJson.size() > 255) {
            throw new IllegalArgumentException(what + ": at most 255 maps");
        }
        for (Object m : mapJson) {
            maps.add(new MapDesc(obj(m, what + " map"), maps.size(), lat, lon));
        }
        for (Object v : list(json.get("vortices"), what + " vortices")) {
            vortices.add(new VortexDesc(obj(v, what + " vortex")));
        }
        for (Object c : list(json.get("categories"), what + " categories")) {
            CategoryDesc category = new CategoryDesc(obj(c, what + " category"));
            if (categoryIndex.put(category.id, categories.size()) != null) {
                throw new IllegalArgumentException("category id used twice: " + category.id);
            }
            categories.add(category);
        }
        java.util.Set<String> locationIds = new java.util.HashSet<>();
        for (Object t : list(json.get("tenants"), what + " tenants")) {
            LocationDesc l = new LocationDesc(obj(t, what + " tenant"), "tenant");
            if (!locationIds.add(l.id)) throw new IllegalArgumentException("location id used twice: " + l.id);
            tenants.add(l);
        }
        for (Object a : list(json.get("amenities"), what + " amenities")) {
            LocationDesc l = new LocationDesc(obj(a, what + " amenity"), "amenity");
            if (!locationIds.add(l.id)) throw new IllegalArgumentException("location id used twice: " + l.id);
            amenities.add(l);
        }
        checkReferences();
    }

    private void checkReferences() {
        for (PolygonDesc p : polygons) {
            for (String e : p.entrances) node(e, "polygon " + p.id + " entrance");
        }
        for (VortexDesc v : vortices) {
            for (String c : v.coordinates) node(c, "vortex " + v.id);
        }
        for (CategoryDesc c : categories) {
            for (String parent : c.parents) {
                if (!categoryIndex.containsKey(parent)) {
                    throw new IllegalArgumentException("category " + c.id + ": unknown parent " + parent);
                }
            }
        }
        List<LocationDesc> all = new ArrayList<>(tenants);
        all.addAll(amenities);
        for (LocationDesc l : all) {
            for (String p : l.polygons) {
                if (!polygonIndex.containsKey(p)) throw new IllegalArgumentException(l.kind + " " + l.id + ": unknown polygon " + p);
            }
            for (String c : l.coordinates) node(c, l.kind + " " + l.id);
            for (String c : l.categories) {
                if (!categoryIndex.containsKey(c)) throw new IllegalArgumentException(l.kind + " " + l.id + ": unknown category " + c);
            }
        }
    }

    /** Tenants then amenities, the order of the binary and of the location indices. */
    List<LocationDesc> locations() {
        List<LocationDesc> all = new ArrayList<>(tenants);
        all.addAll(amenities);
        return all;
    }

    NodeDesc node(String nodeId, String what) {
        Integer i = nodeIndex.get(nodeId);
        if (i == null) {
            throw new IllegalArgumentException(what + ": unknown node " + nodeId);
        }
        return nodes.get(i);
    }

    /**
     * The venue language serving a requested code: exact match, then the first two characters,
     * then a venue language starting with them; null when none fits.
     */
    String matchLanguage(String requested) {
        if (requested == null || requested.isEmpty()) {
            return null;
        }
        String code = requested.trim().replace('-', '_');
        int comma = code.indexOf(',');
        if (comma >= 0) code = code.substring(0, comma);
        int semi = code.indexOf(';');
        if (semi >= 0) code = code.substring(0, semi);
        if (languages.containsKey(code)) {
            return code;
        }
        String two = code.length() >= 2 ? code.substring(0, 2).toLowerCase(Locale.ROOT) : code;
        if (languages.containsKey(two)) {
            return two;
        }
        for (String l : languages.keySet()) {
            if (l.startsWith(two)) {
                return l;
            }
        }
        return null;
    }

    /** The Accept-Language header's language if the venue has it, else the default one. */
    String languageFor(String acceptLanguage) {
        String l = matchLanguage(acceptLanguage);
        return l != null ? l : defaultLanguage;
    }

    /** Loads every *.json file of the folder, sorted by file name. */
    static List<VenueDescription> loadAll(Path folder) throws IOException {
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.json")) {
                for (Path p : stream) {
                    files.add(p);
                }
            }
        }
        Collections.sort(files);
        List<VenueDescription> venues = new ArrayList<>();
        for (Path p : files) {
            venues.add(load(p));
        }
        return venues;
    }

    static VenueDescription load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        try {
            return new VenueDescription(file, obj(Json.parse(text), file.toString()));
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    // ---- JSON helpers ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object json, String what) {
        if (json == null) {
            return null;
        }
        if (!(json instanceof Map)) {
            throw new IllegalArgumentException(what + ": expected an object");
        }
        return (Map<String, Object>) json;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object json, String what) {
        if (json == null) {
            return Collections.emptyList();
        }
        if (!(json instanceof List)) {
            throw new IllegalArgumentException(what + ": expected an array");
        }
        return (List<Object>) json;
    }

    private static List<String> strings(Object json, String what) {
        List<String> out = new ArrayList<>();
        for (Object o : list(json, what)) {
            if (!(o instanceof String)) {
                throw new IllegalArgumentException(what + ": expected strings");
            }
            out.add((String) o);
        }
        return out;
    }

    private static String str(Map<String, Object> json, String key, String what) {
        Object v = json.get(key);
        if (!(v instanceof String)) {
            throw new IllegalArgumentException(what + ": \"" + key + "\" must be a string");
        }
        return (String) v;
    }

    private static String optStr(Map<String, Object> json, String key) {
        Object v = json.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static double num(Map<String, Object> json, String key, double fallback, String what) {
        Object v = json.get(key);
        if (v == null) {
            return fallback;
        }
        if (!(v instanceof Number)) {
            throw new IllegalArgumentException(what + ": \"" + key + "\" must be a number");
        }
        return ((Number) v).doubleValue();
    }

    private static float[] point(Object json, String what) {
        List<Object> l = list(json, what);
        if (l.size() < 2 || l.size() > 3) {
            throw new IllegalArgumentException(what + ": expected [x, y] or [x, y, z]");
        }
        float[] p = new float[l.size()];
        for (int i = 0; i < p.length; i++) {
            if (!(l.get(i) instanceof Number)) {
                throw new IllegalArgumentException(what + ": expected numbers");
            }
            p[i] = ((Number) l.get(i)).floatValue();
        }
        return p;
    }

    private static float[][] points(Object json, String what) {
        List<Object> l = list(json, what);
        float[][] out = new float[l.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = point(l.get(i), what);
        }
        return out;
    }

    /** "#RRGGBB" or "#RRGGBBAA" to r, g, b, a in 0..1. */
    private static float[] color(Object json, String what, float[] fallback) {
        if (json == null) {
            return fallback;
        }
        String s = String.valueOf(json);
        if (!s.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
            throw new IllegalArgumentException(what + ": colour must be #RRGGBB or #RRGGBBAA");
        }
        float[] c = new float[]{1f, 1f, 1f, 1f};
        for (int i = 0; i < (s.length() - 1) / 2; i++) {
            c[i] = Integer.parseInt(s.substring(1 + 2 * i, 3 + 2 * i), 16) / 255f;
        }
        return c;
    }
}
