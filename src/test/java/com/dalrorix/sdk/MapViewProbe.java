package com.dalrorix.sdk;

import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.World;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * What a MapView shows, read from its package state for the bridge tests: the displayed map, the
 * store labels, the elements shown, the highlighted polygons and where the camera looks.
 */
public final class MapViewProbe {

    private MapViewProbe() {
    }

    public static Map currentMap(MapView mapView) {
        return mapView.status.currentMap;
    }

    /** The venue whose store labels the view shows, or null. */
    public static Venue labelled(MapView mapView) {
        // Null whenever labels are off, even if textLabelVenue is still set.
        return mapView.status.showTextLabel ? mapView.status.textLabelVenue : null;
    }

    public static List<Element> elements(MapView mapView) {
        return new ArrayList<>(mapView.children);
    }

    public static float heading(Element element) {
        return element.currentHeading;
    }

    /** Polygons of the displayed map under a visible shaded object (a highlight) of its world. */
    public static List<Polygon> highlighted(MapView mapView) {
        Map map = mapView.status.currentMap;
        List<Polygon> result = new ArrayList<>();
        for (Enumeration<Object3D> e = map.world.getObjects(); e.hasMoreElements(); ) {
            Object3D obj = e.nextElement();
            if (obj.getShader() == null || !obj.getVisibility()) continue;
            // A world holding only this object gives the bounds of that object alone; its x and y
            // centre is tested against each polygon.
            World alone = new World();
            alone.addObject(obj);
            float[] b = alone.getBounds(false);
            for (Polygon polygon : map.getPolygons()) {
                // Polygons with modelIndex -1 have no model object and can never count as
                // highlighted.
                if (polygon.modelIndex != -1 && contains(polygon, (b[0] + b[1]) / 2, (b[2] + b[3]) / 2)) {
                    result.add(polygon);
                }
            }
        }
        return result;
    }

    private static boolean contains(Polygon polygon, float x, float y) {
        float[] c = polygon.getMap().model.objects[polygon.modelIndex].getCoordinates();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Coordinates are flat x, y, z triples; only x and y make the box.
        for (int i = 0; i < c.length; i += 3) {
            minX = Math.min(minX, c[i]);
            maxX = Math.max(maxX, c[i]);
            minY = Math.min(minY, c[i + 1]);
            maxY = Math.max(maxY, c[i + 1]);
        }
        // Strict comparisons: a centre lying on the edge of a polygon's box does not count.
        return x > minX && x < maxX && y > minY && y < maxY;
    }

    /** The point of the ground (z = 0) at the centre of the camera's view, in map metres. */
    public static float[] lookAt(MapView mapView) {
        SimpleVector position = mapView.camera.cam.getPosition();
        SimpleVector direction = mapView.camera.cam.getDirection();
        // The view ray position + t * direction meets z = 0 when t = -z / dz; a camera at z 100
        // looking with dz -0.5 gives t = 200. A level view (dz 0) gives no finite point.
        float t = -position.z / direction.z;
        // Divided by mapScale to turn engine units back into map metres.
        return new float[]{(position.x + t * direction.x) / DalroRix.mapScale,
                (position.y + t * direction.y) / DalroRix.mapScale};
    }
}
