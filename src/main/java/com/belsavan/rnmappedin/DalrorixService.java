/*
 * Holds the shared SDK instance, map view and current map in static fields, and turns venue data
 * into React Native bridge values. setMap also passes the new map to the map view, but only if a
 * view is already stored; setMapView does not push an earlier map, so the view must be set before
 * the map. The category and location queries read from the stored map's venue and return empty
 * arrays while no map is set. constructLocationDict casts to DalrorixLocation to reach the extra
 * fields.
 */
package com.belsavan.rnmappedin;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.dalrorix.sdk.Category;
import com.dalrorix.sdk.Location;
import com.dalrorix.sdk.Map;
import com.dalrorix.sdk.MapView;
import com.dalrorix.sdk.DalroRix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DalrorixService {

    static private DalroRix dalroRix;
    static private MapView mapView;
    static private Map map;

    /**
     * Compares lower-cased names, so "beta" and "Alpha" sort as "Alpha", "beta"; both names must
     * be non-null.
     */
    private static Comparator<Location> compareByName = new Comparator<Location>() {
        @Override
        public int compare(Location o1, Location o2) {
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    };

    public static DalroRix getDalroRix() {
        return dalroRix;
    }

    public static void setDalroRix(DalroRix dalroRix) {
        DalrorixService.dalroRix = dalroRix;
    }

    public static MapView getMapView() {
        return mapView;
    }

    public static void setMapView(MapView mapView) {
        DalrorixService.mapView = mapView;
    }

    public static Map getMap() {
        return map;
    }

    public static void setMap(Map map) {
        DalrorixService.map = map;
        if (DalrorixService.mapView != null) {
            DalrorixService.mapView.setMap(map);
        }
    }

    public static Category[] getCategories() {
        List<Category> arrayCategories = new ArrayList<>();
        // With no map yet, this returns an empty array instead of reading a venue.
        if (map == null) return new Category[0];
        Category[] categories = map.getVenue().getCategories();
        for(Category category : categories) {
            // Categories with no locations are dropped and the venue's order is kept, so
            // categories A (2 locations) and B (0) give just [A].
            if(category.getLocations().length > 0) {
                arrayCategories.add(category);
            }
        }
        return arrayCategories.toArray(new Category[arrayCategories.size()]);
    }

    public static Location[] getLocations() {
        List<Location> arrayLocation = new ArrayList<>();
        if (map != null) {
            Location[] locations = map.getVenue().getLocations();
            for (Location location: locations) {
                // Duplicates are removed with equals through contains, a linear scan per location,
                // so the cost grows with the square of the count.
                if (!arrayLocation.contains(location)) {
                    arrayLocation.add(location);
                }
            }
        }
        // Sorting runs even when the list is empty and turns [beta, Alpha] into [Alpha, beta].
        Collections.sort(arrayLocation,compareByName);
        return arrayLocation.toArray(new Location[arrayLocation.size()]);
    }

    public static WritableNativeArray constructCategoryArray(Category[] categories) {
        WritableNativeArray categoryArray = new WritableNativeArray();
        for (Category category : categories) {

            // Only category names cross the bridge, in the order given.
            categoryArray.pushString(category.getName());
        }
        return categoryArray;
    }

    /**
     * Assumes every location is a DalrorixLocation, otherwise the cast throws; description and
     * phone may be null for non-tenant types.
     */
    public static WritableNativeMap constructLocationDict(Location location) {
        WritableNativeMap data = new WritableNativeMap();
        // The external id is exposed as "id", while the internal id goes under "dalrorixId".
        data.putString("id",((DalrorixLocation)location).getExternalId());
        data.putString("dalrorixId", ((DalrorixLocation)location).getId());
        data.putString("name", location.getName());
        // Categories go out as a nested array of names built by constructCategoryArray.
        data.putArray("categories", constructCategoryArray(location.getCategories()));
        data.putString("type", ((DalrorixLocation)location).getType());
        data.putString("description", ((DalrorixLocation)location).getDescription());
        data.putString("phone", ((DalrorixLocation)location).getPhone());
        return data;
    }
}
