/*
 * Hosts the Dalrorix indoor map inside a React Native view and forwards map taps and load events
 * to JavaScript. createViewInstance creates the SDK and a MapView fragment inside a FrameLayout,
 * then asks for venues. The venue-list callback requests the venue with the configured slug, and
 * the venue callback takes its first map, adds store labels and emits mapLoaded. Commands from
 * JavaScript arrive through receiveCommand, and most of them look up locations by name in the
 * loaded map. Highlights are tracked in lastFocusedPolygons and lastFocusedOverlays, which each
 * focus call clears first. GPS, network and compass updates drive an IAmHere marker, and a
 * position inside the venue becomes the origin that pathToLocation routes from.
 */
package com.belsavan.rnmappedin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.dalrorix.jpct.Logger;
import com.dalrorix.sdk.Category;
import com.dalrorix.sdk.Coordinate;
import com.dalrorix.sdk.Directions;
import com.dalrorix.sdk.Element;
import com.dalrorix.sdk.Focusable;
import com.dalrorix.sdk.Instruction;
import com.dalrorix.sdk.Location;
import com.dalrorix.sdk.LocationGenerator;
import com.dalrorix.sdk.Map;
import com.dalrorix.sdk.MapView;
import com.dalrorix.sdk.MapViewDelegate;
import com.dalrorix.sdk.DalroRix;
import com.dalrorix.sdk.DalrorixCallback;
import com.dalrorix.sdk.Navigatable;
import com.dalrorix.sdk.Overlay;
import com.dalrorix.sdk.Overlay2DImage;
import com.dalrorix.sdk.Path;
import com.dalrorix.sdk.Polygon;
import com.dalrorix.sdk.Venue;
import com.valueretail.lvv.MainApplication;
import com.valueretail.lvv.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * React Native view manager that hosts the Dalrorix MapView in a FrameLayout and receives taps as
 * its MapViewDelegate. It keeps one set of focus state per manager instance, so two map views from
 * the same manager would share it.
 */
public class RNDalrorixManager extends ViewGroupManager<FrameLayout> implements MapViewDelegate, SensorEventListener
{
  /**
   * FOCUSED_COLOR is passed to setColor for highlighted polygons. The PATH_ values are the colour,
   * width and height arguments of every Path this class builds.
   */
  private static final int FOCUSED_COLOR = Color.rgb(120, 145, 148);
  private static final int PATH_COLOR = Color.rgb(82, 138, 148);
  private static final int PATH_WIDTH = 3;
  private static final int PATH_HEIGHT = 4;

  /**
   * receiveCommand switches on these ids, and getCommandsMap exports them under the names
   * JavaScript dispatches, so the two must stay in step.
   */
  public static final int COMMAND_FOCUS_ON_LOCATION = 0;
  public static final int COMMAND_FOCUS_ON_LOCATIONS = 1;
  public static final int COMMAND_FOCUS_ON_CATEGORY = 2;
  public static final int COMMAND_ENABLE_USER_LOCATION = 3;
  public static final int COMMAND_DISABLE_USER_LOCATION = 4;
  public static final int COMMAND_FOCUS_ON_USER_LOCATION = 5;
  public static final int COMMAND_PATH_TO_LOCATION = 6;
  public static final int COMMAND_CLEAR_PATH = 7;
  public static final int COMMAND_CHANGE_LANGUAGE = 8;

  public static final String REACT_CLASS = "RNDalrorixView";
  /**
   * Compared with String.equals, so it must match a venue slug exactly, including case.
   */
  public static final String DALRORIX_SLUG = "value-retail-la-vallee-village";

  /**
   * Set by createViewInstance. It is used to emit events and to reach the current activity for the
   * permission check, so it stays null until the first view is created.
   */
  private ThemedReactContext reactContext = null;
  private FrameLayout view;
  /**
   * Holds the SDK object, the MapView and the selected Map that every other method reads through
   * it.
   */
  private DalrorixService dalrorixService = new DalrorixService();

  private ViewGroup viewGroup = null;
  private TextView textView = null;
  /**
   * Starts as an empty array rather than null, so disableSelectedPolygons can loop over it before
   * anything has been focused.
   */
  private Polygon[] lastFocusedPolygons = new Polygon[0];
  /**
   * The current category selection, where null means none. didTapPolygon uses it to restore the
   * highlight when a tap hits a polygon that has no location.
   */
  private Polygon[] selectedPolygons = null;
  /**
   * Pins dropped by focusOnOverlays. Like lastFocusedPolygons, it is never null.
   */
  private Element[] lastFocusedOverlays = new Element[0];
  /**
   * The single route shown on the map. createPath and createPathBetween remove the previous route
   * before adding a new one.
   */
  private Path path = null;

  /**
   * Becomes true once a fix lands inside the venue and false in disableUserLocation. It gates
   * pathToLocation and focusOnUserLocation, and it is compared with == true through auto-unboxing.
   */
  private Boolean isUsingUserLocation = false;
  /**
   * The latest fix converted to a map coordinate. It is also the target of focusOnUserLocation.
   */
  private Coordinate iAmHereCoordinate = null;
  private Instruction.Bearing iAmHereBearing = null;
  /**
   * Records whether the marker is currently on the map, so the listener adds or removes it only
   * when a fix crosses the venue boundary.
   */
  boolean iAmAtVenue = false;

  private LocationManager mLocationManager;
  private LocationListener mLocationListener;
  private SensorManager mSensorManager;
  /**
   * The last fix the listener accepted. Each new fix is measured against it to filter out small
   * moves.
   */
  private android.location.Location currentGPSLocation;
  private IAmHere iAmHere;

  //rotation
  private float currentDegree = 0f;

  /**
   * Passed to getVenue when the venue loads. changeLanguage replaces it and reloads.
   */
  private String dalrorixLang = "en";

  @Nullable
  @Override
  public java.util.Map<String, Integer> getCommandsMap() {
    // Each exported name maps to the id that receiveCommand switches on. JavaScript sends back
    // only the number, so a name with no matching case does nothing.
    java.util.Map<String, Integer> map = MapBuilder.of(
            "focusOnLocationFromManager",
            COMMAND_FOCUS_ON_LOCATION,
            "focusOnLocationsFromManager",
            COMMAND_FOCUS_ON_LOCATIONS,
            "focusOnCategoryFromManager",
            COMMAND_FOCUS_ON_CATEGORY,
            "enableUserLocationFromManager",
            COMMAND_ENABLE_USER_LOCATION,
            "disableUserLocationFromManager",
            COMMAND_DISABLE_USER_LOCATION,
            "focusOnUserLocationFromManager",
            COMMAND_FOCUS_ON_USER_LOCATION,
            "pathToLocationFromManager",
            COMMAND_PATH_TO_LOCATION);
    map.put("clearPathFromManager", COMMAND_CLEAR_PATH);
    map.put("changeLanguageFromManager", COMMAND_CHANGE_LANGUAGE);
    return map;
  }

  @Override
  public void receiveCommand(@NonNull final FrameLayout root, int commandId, @Nullable final ReadableArray args) {
    switch (commandId) {
      case COMMAND_FOCUS_ON_LOCATION:
        this.focusOnLocation(args.getString(0));
        break;

      case COMMAND_FOCUS_ON_LOCATIONS:
        ReadableArray locations = args.getArray(0);
        // Each element is matched by its toString text, so a non-string entry in the array is
        // compared to location names as that text.
        ArrayList<Object> list = locations.toArrayList();
        ArrayList<String> locationStrings = new ArrayList<String>();
        for (Object o: list) {
          locationStrings.add(o.toString());
        }
        String[] locationsString = locationStrings.toArray(new String[locationStrings.size()]);
        this.focusOnLocations(locationsString);
        break;

      case COMMAND_FOCUS_ON_CATEGORY:
        this.focusOnCategory(args.getString(0));
        break;

      case COMMAND_ENABLE_USER_LOCATION:
        this.enableUserLocation();
        break;

      case COMMAND_DISABLE_USER_LOCATION:
        this.disableUserLocation();
        break;

      case COMMAND_FOCUS_ON_USER_LOCATION:
        this.focusOnUserLocation();
        break;

      case COMMAND_PATH_TO_LOCATION:
        this.pathToLocation(args.getString(0), args.getBoolean(1));
        break;

      case COMMAND_CLEAR_PATH:
        this.clearPath();
        break;

      case COMMAND_CHANGE_LANGUAGE:
        this.changeLanguage(args.getString(0));
        break;
    }
  }

  public void changeLanguage(String lang) {
    // The whole load chain runs again: the venue callback then fetches the venue in the new
    // language, replaces the map with its first map and emits mapLoaded again.
    dalrorixLang = lang;
    DalrorixService.getDalroRix().getVenues(getVenuesCallback); // loads the Venues, asynchronously
  }

  @Override
  public FrameLayout createViewInstance(@NonNull ThemedReactContext context) {
    this.reactContext = context;
    this.view = new FrameLayout(context);

    // The host activity must be a ReactActivity, because the cast and getSupportFragmentManager
    // depend on it. Any other activity makes the cast throw.
    ReactActivity reactActivity = (ReactActivity) context.getCurrentActivity();

    // Initializes the Dalrorix SDK
    dalrorixService.setDalroRix(new DalroRix(reactActivity.getApplication()));

    // Creates Dalrorix MapView
    dalrorixService.setMapView(new MapView());

    // Registers the delegate, used to receive the interaction events.
    dalrorixService.getMapView().setDelegate(this);

    FragmentManager fragmentManager = reactActivity.getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.add(dalrorixService.getMapView(), "mapView").commit();
    // commit alone is asynchronous. Running the pending transaction now creates the fragment's
    // view, so getView below returns it instead of null.
    fragmentManager.executePendingTransactions();

    final View mapView = dalrorixService.getMapView().getView();
    this.view.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // Adds the MapView to our FrameLayout

    // Loading starts only after the MapView is attached, and it continues in getVenuesCallback and
    // then getVenueCallback.
    dalrorixService.getDalroRix().getVenues(getVenuesCallback);

    // Only the manager and listener are created here. Updates start in enableUserLocation and stop
    // in disableUserLocation.
    mLocationManager = (LocationManager) reactActivity.getApplication().getSystemService(Context.LOCATION_SERVICE);
    mLocationListener = new LocationListener() {
      @Override
      public void onLocationChanged(android.location.Location location) {
        // A fix is accepted only after enableUserLocation has created the marker, and only if it
        // is the first fix or lies more than 1 metre from the last accepted one. For example, a
        // fix 0.6 m away is ignored and currentGPSLocation is left unchanged.
        if (iAmHere != null && (currentGPSLocation == null || currentGPSLocation.distanceTo(location) > 1)) {
          currentGPSLocation = location;
          if (dalrorixService.getMap() != null) {
            iAmHereCoordinate = new Coordinate(location, dalrorixService.getMap());
            boolean insideVenue = dalrorixService.getMap().insideMapBoundary(iAmHereCoordinate);
            // The marker is added or removed only when the inside/outside state flips, so repeated
            // fixes inside the venue don't add it twice.
            if (insideVenue != iAmAtVenue) {
              iAmAtVenue = insideVenue;
              if (iAmAtVenue) {
                iAmHere.addIAmHere(dalrorixService.getMapView());
              } else {
                iAmHere.removeIAmHere(dalrorixService.getMapView());
              }
            }
            if (iAmAtVenue) {
              iAmHere.setPosition(iAmHereCoordinate, 1f);
              // from is cleared outside the venue, so routing never starts from a point off the
              // map. A fix inside the venue turns routing and focusing on, as a cached one does.
              from = iAmHereCoordinate;
              isUsingUserLocation = true;
            } else {
              from = null;
            }
          }
        }
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onProviderDisabled(String provider) {
      }
    };

    return view;
  }

  // GET VENUE CALLBACK FUNCTIONS

  private Navigatable from;

  /**
   * Two generators are passed to getVenue in the order tenant then amenity. Each one wraps the raw
   * data for a location in a DalrorixLocation tagged with that type string.
   */
  final DalrorixCallback<List<Venue>> getVenuesCallback = new DalrorixCallback<List<Venue>>() {
    @Override
    public void onCompleted(final List<Venue> venues) { // On success, 'getVenues()' returns a list of venues
      Logger.log("Got venues");
      // With an empty list nothing else loads and mapLoaded is never emitted.
      if (venues.size() == 0) {
        Logger.log("No venues! Did you set up your keys correctly?");
        return;
      }

      LocationGenerator amenityConstructor = new LocationGenerator() {
        @Override
        public Location locationGenerator(ByteBuffer data, int index, Venue venue) {
          return new DalrorixLocation(data, index, venue, "amenity");
        }
      };

      LocationGenerator[] dalrorixLocationConstructors = new LocationGenerator[2];
      dalrorixLocationConstructors[0] = new LocationGenerator() {
        @Override
        public Location locationGenerator(ByteBuffer data, int index, Venue venue) {
          return new DalrorixLocation(data, index, venue, "tenant");
        }
      };
      dalrorixLocationConstructors[1] = amenityConstructor;

      for (Venue venue : venues) {
        // Only the venue whose slug matches DALRORIX_SLUG is loaded. If none matches, no further
        // callback runs.
        if (venue.getSlug().equals(DALRORIX_SLUG))
          dalrorixService.getDalroRix().getVenue(venue,
                  dalrorixLang,
                  dalrorixLocationConstructors,
                  getVenueCallback);
      }
    }

    @Override
    public void onError(Exception error) {
      Logger.log("Error loading any venues: " + error);
      Logger.log("Did you set your credentials?");
    }
  };

  /**
   * Only the venue's first map is used. A venue with no maps stops here without emitting
   * mapLoaded.
   */
  final DalrorixCallback<Venue> getVenueCallback = new DalrorixCallback<Venue>() {
    @Override
    public void onCompleted(Venue venue) {
      Logger.log(venue.getName() + " loaded!");

      Map[] maps = venue.getMaps();
      if (maps.length == 0) {
        Logger.log("No maps on venue! Talk to your dalrorix representative to make sure your venue (" + venue.getName() + ") is set up correctly.");
        return;
      }

      dalrorixService.setMap(maps[0]);

      // Store labels are drawn with a black background at text size 50, which is in pixels for
      // TextPaint.
      TextPaint tp = new TextPaint();
      tp.bgColor = Color.BLACK;
      tp.setTextSize(50);
      dalrorixService.getMapView().addAllStoreLabels(dalrorixService.getMap().getVenue(), tp);


      WritableMap event = new WritableNativeMap();
      event.putBoolean("loaded", true);

      // The event is sent to view, the FrameLayout created most recently by this manager, and
      // reaches JavaScript as onMapLoaded through the bubbling registration below.
      reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
              view.getId(),
              "mapLoaded",
              event);

      Logger.log("Map loaded!");
    }

    @Override
    public void onError(Exception error) {
      Logger.log("Error loading venue: " + error);
    }
  };

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public void didTapNothing() {
  }

  @Override
  public boolean didTapPolygon(final @NonNull Polygon polygon) {

    if (polygon.getLocations().length > 0) {
      Location location = polygon.getLocations()[0];
      // Earlier highlights and pins are cleared before the tapped polygon is coloured and framed.
      this.disableSelectedPolygons();
      this.disableSelectedOverlays();
      this.focusOnPolygons(new Polygon[]{polygon});

      WritableMap event = DalrorixService.constructLocationDict(location);
      reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
              view.getId(),
              "locationTap",
              event);

      return true;
    } else {
      // reset back to focused polygons
      if (this.selectedPolygons != null && this.selectedPolygons.length > 0) {
        this.focusOnPolygons(this.selectedPolygons);
      }
      return false;
    }
  }

  @Override
  public boolean didTapOverlay(Overlay overlay) {
    Logger.log("!!! overlay tapped!");
    return false;
  }

  @Override
  public void onCameraBearingChange(double bearing) {
    // not used
  }

  @Override
  public void manipulatedCamera() {
  }

  /**
   * Locations are matched by name, not by identifier. Polygons take priority, and pins
   * are dropped only for locations that have no polygons.
   */
  public void focusOnLocation(String locationName) {
    // Every location whose name equals locationName contributes, so a name shared by several
    // locations highlights all of them. locationName must not be null, because equals is called on
    // it.
    List<Polygon> polygons_to_focus = new ArrayList<>();
    List<Coordinate> coordinates_to_focus = new ArrayList<>();

    if (dalrorixService.getMap() == null || dalrorixService.getMap().getVenue() == null)
      return;

    Location[] locations = dalrorixService.getMap().getVenue().getLocations();

    for (Location location : locations) {
      if (locationName.equals(location.getName())) {
        polygons_to_focus.addAll(Arrays.asList(location.getPolygons()));
        coordinates_to_focus.addAll(Arrays.asList(location.getCoordinates()));

      }
    }
    // The previous focus is cleared even when nothing matches. An unknown name therefore leaves
    // the map with no highlight.
    this.disableSelectedPolygons();
    this.disableSelectedOverlays();

    if (polygons_to_focus.size() > 0) {
      this.focusOnPolygons(polygons_to_focus.toArray(new Polygon[polygons_to_focus.size()]));
    } else if (coordinates_to_focus.size() > 0) {
      this.focusOnOverlays(coordinates_to_focus.toArray(new Coordinate[coordinates_to_focus.size()]));
    }
  }

  /**
   * Only polygons are collected here, so a named location that has only coordinates gets no pin. A
   * name listed twice adds the same polygons twice.
   */
  public void focusOnLocations(String[] locationNames) {
    List<Polygon> polygons_to_focus = new ArrayList<>();

    if (dalrorixService.getMap() == null || dalrorixService.getMap().getVenue() == null)
      return;

    Location[] locations = dalrorixService.getMap().getVenue().getLocations();

    for (Location location : locations) {
      for (String locationName: locationNames) {
        if (locationName.equals(location.getName())) {
          polygons_to_focus.addAll(Arrays.asList(location.getPolygons()));
        }
      }
    }
    this.disableSelectedPolygons();
    this.disableSelectedOverlays();
    // With no matches, the array is empty and focusOnPolygons stores it without framing.
    this.focusOnPolygons(polygons_to_focus.toArray(new Polygon[polygons_to_focus.size()]));
  }

  public void focusOnCategory(String categoryName) {
    List<Polygon> polygons_to_focus = new ArrayList<>();

    // An empty name clears both the stored category selection and the current highlight.
    if (categoryName.equals("")) {
      this.selectedPolygons = null;
      this.disableSelectedPolygons();
      this.disableSelectedOverlays();
    } else {
      // Only the map is checked for null here, unlike focusOnLocation, which also checks the
      // venue.
      if (dalrorixService.getMap() == null) return;
      Location[] locations = dalrorixService.getMap().getVenue().getLocations();

      for (Location location : locations) {
        Category[] categories = location.getCategories();
        for (Category category : categories) {
          if (category.getName().equals(categoryName)) {
            polygons_to_focus.addAll(Arrays.asList(location.getPolygons()));
          }
        }
      }
      // toArray is called twice, so the stored selection and the array that focusOnPolygons keeps
      // are separate arrays.
      this.selectedPolygons = polygons_to_focus.toArray(new Polygon[polygons_to_focus.size()]);
      this.disableSelectedPolygons();
      this.disableSelectedOverlays();
      this.focusOnPolygons(polygons_to_focus.toArray(new Polygon[polygons_to_focus.size()]));
    }
  }

  public void pathToLocation(String locationName, Boolean focus) {

    // Routing needs an origin from a fix inside the venue and user location turned on. Otherwise
    // the call does nothing.
    if(from != null && isUsingUserLocation == true){
      List<Polygon> polygons_to_path = new ArrayList<>();
      List<Coordinate> coordinates_to_path = new ArrayList<>();

      Location[] locations = dalrorixService.getMap().getVenue().getLocations();

      for (Location location : locations) {
        if (locationName.equals(location.getName())) {
          polygons_to_path.addAll(Arrays.asList(location.getPolygons()));
          coordinates_to_path.addAll(Arrays.asList(location.getCoordinates()));

        }
      }
      Directions directions_between = null;

      // The shortest route wins across all polygons and coordinates of the named location. For
      // example, polygon routes of 120 and 80 and a coordinate route of 95 leave the 80 route. A
      // null result is skipped once any route has been found.
      for (Polygon polygon : polygons_to_path) {
        Directions directions = polygon.directionsFrom(polygon.getMap().getVenue(), from, null, null, false);
        if (directions_between == null) {
          directions_between = directions;
        } else if (directions != null && directions_between.getDistance() > directions.getDistance()) {
          directions_between = directions;
        }
      }
      for (Coordinate coordinate : coordinates_to_path) {
        Directions directions = coordinate.directionsFrom(coordinate.getMap().getVenue(), from, null, null, false);
        if (directions_between == null) {
          directions_between = directions;
        } else if (directions != null && directions_between.getDistance() > directions.getDistance()) {
          directions_between = directions;
        }
      }

      if (directions_between != null) {
        createPath(directions_between.getPath());
        dalrorixService.getMapView().frame(this.path, dalrorixService.getMapView().getCameraHeading(), 0.5f, 0.2f, 50);
      }
    }
  }

  public void clearPath() {
    if (this.path != null) {
      dalrorixService.getMapView().removeElement(path);
    }
  }

  public void focusOnUserLocation() {
    // Frames the last converted fix, and only while user location is on.
    if(iAmHereCoordinate != null && isUsingUserLocation == true) {
      dalrorixService.getMapView().frame(iAmHereCoordinate, dalrorixService.getMapView().getCameraHeading(), 0.5f, 0.2f, 50);
    }
  }

  public void enableUserLocation() {
    // Without ACCESS_FINE_LOCATION already granted, the method does nothing and asks for no
    // permission.
    if (ContextCompat.checkSelfPermission(this.reactContext.getCurrentActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
      // Zero minimum time and distance request every update from both providers. The listener's
      // 1-metre filter then thins them out.
      mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
      mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
      // The compass turns the marker through onSensorChanged, which reads values[0] as degrees.
      mSensorManager = (SensorManager) this.reactContext.getCurrentActivity().getSystemService(Context.SENSOR_SERVICE);
      mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

      // The marker object is created once and reused across later enable and disable calls.
      if (iAmHere == null) {
        iAmHere = new IAmHere();
      }

      // The passive provider's cached fix places the marker before the first live update arrives.
      // In that case getMap() is dereferenced, so the map must already be loaded.
      currentGPSLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      if (currentGPSLocation != null) {
        iAmHereCoordinate = new Coordinate(currentGPSLocation, dalrorixService.getMap());
        this.iAmAtVenue = dalrorixService.getMap().insideMapBoundary(iAmHereCoordinate);
        if (this.iAmAtVenue) {
          iAmHere.setPosition(iAmHereCoordinate, 0f);
          from = iAmHereCoordinate;
          iAmHere.addIAmHere(dalrorixService.getMapView());
          // isUsingUserLocation becomes true when that cached fix is inside the venue. Otherwise
          // the first live fix inside the venue sets it.
          isUsingUserLocation = true;
        }
      }
    }
  }

  public void disableUserLocation() {
    // removeUpdates detaches the listener from both providers at once. Resetting iAmAtVenue lets
    // the next fix inside the venue add the marker again.
    mLocationManager.removeUpdates(mLocationListener);
    if (mSensorManager != null) mSensorManager.unregisterListener(this);
    if (iAmHere != null) iAmHere.removeIAmHere(dalrorixService.getMapView());
    iAmAtVenue = false;
    // from is kept, but with this flag false pathToLocation and focusOnUserLocation do nothing
    // until a new fix inside the venue sets it again.
    isUsingUserLocation = false;
  }

  public void disableSelectedPolygons() {
    // Each highlighted polygon is returned to its default look, then the list is emptied so a
    // second call does nothing.
    for (Polygon polygon: this.lastFocusedPolygons) {
      dalrorixService.getMapView().resetPolygon(polygon);
    }
    this.lastFocusedPolygons = new Polygon[0];
  }

  public void disableSelectedOverlays() {
    for (Element element: this.lastFocusedOverlays) {
      dalrorixService.getMapView().removeElement(element);
    }
    this.lastFocusedOverlays = new Element[0];
  }

  public void focusOnPolygons(Polygon[] polygons_to_focus) {
    // The array is stored even when empty, so the next disableSelectedPolygons resets exactly
    // these polygons.
    this.lastFocusedPolygons = polygons_to_focus;
    if (polygons_to_focus.length > 0) {
      for (Polygon polygon : polygons_to_focus) {
        // A polygon that fails to colour is skipped, so the rest are still coloured and framed.
        try {
          dalrorixService.getMapView().setColor(polygon, FOCUSED_COLOR, 0.5f);
        } catch (Exception error) {
          // skip polygons that cannot be coloured
        }
      }

      // All the polygons are framed together in one camera move at the current heading.
      dalrorixService.getMapView().frame(polygons_to_focus, dalrorixService.getMapView().getCameraHeading(), 0.5f, 0.2f, 50);
    }
  }

  public void focusOnOverlays(Coordinate[] coordinates_to_focus) {
    List<Element> elements = new ArrayList<>();
    if (coordinates_to_focus.length > 0) {
      for (Coordinate coordinate : coordinates_to_focus) {
        // The pin drawable is loaded once for each coordinate, and each pin is added to the map as
        // soon as it is built.
        Drawable imageDrawable = ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.map_pin);
        Overlay2DImage pin = new Overlay2DImage(48, 48, imageDrawable, 24, 48);
        pin.setPosition(coordinate);
        elements.add(pin);
        dalrorixService.getMapView().addElement(pin);
      }
      // Empty input leaves lastFocusedOverlays unchanged; the callers in this class clear it just
      // before.
      this.lastFocusedOverlays = elements.toArray(new Element[elements.size()]);
      dalrorixService.getMapView().frame(coordinates_to_focus, dalrorixService.getMapView().getCameraHeading(), 0.5f, 0.2f, 50);
    }
  }

  public void createPathBetween(Coordinate from, Coordinate to) {

    // The old route is removed first, so at most one route is on the map.
    if (this.path != null) {
      dalrorixService.getMapView().removeElement(this.path);
      path = null;

    }

    try{
      Directions directions = from.directionsTo(from.getMap().getVenue(), to, null, null, false);
      // With no route, the camera frames both endpoints instead, so the user still sees start and
      // destination.
      if (directions != null) {
        Coordinate[] coordinates = directions.getPath();
        Logger.log("!!! length of path: " + coordinates.length);

        this.path = new Path(coordinates, PATH_WIDTH, PATH_HEIGHT, PATH_COLOR, 0, true, Color.WHITE, 1, -1);
        dalrorixService.getMapView().addElement(this.path);
      } else {
        Focusable[] focusables = new Focusable[2];
        focusables[0] = from;
        focusables[1] = to;
        dalrorixService.getMapView().frame(focusables, dalrorixService.getMapView().getCameraHeading(), 0.5f, 0.2f, 20f);
      }

    } catch (Exception error){
    }

  }

  public void createPath(Coordinate[] coordinates) {
    // Same replacement rule as createPathBetween: the previous route is removed before the new one
    // is built.
    if (this.path != null) {
      dalrorixService.getMapView().removeElement(this.path);
      this.path = null;

    }
    try{
    // If building or adding the Path throws, the error is swallowed and nothing is framed.
    this.path = new Path(coordinates, PATH_WIDTH, PATH_HEIGHT, PATH_COLOR, 0, true, Color.WHITE, 1, -1);
    dalrorixService.getMapView().addElement(this.path);
    dalrorixService.getMapView().frame(this.path, dalrorixService.getMapView().getCameraHeading(), 0.5f, 0.2f, 20f);
    } catch (Exception error){
    }


  }

  @Override
  public java.util.Map getExportedCustomBubblingEventTypeConstants() {
    // These keys must equal the event names passed to receiveEvent. JavaScript receives them as
    // the onLocationTap and onMapLoaded props.
    return MapBuilder.builder()
            .put(
                    "locationTap",
                    MapBuilder.of(
                            "phasedRegistrationNames",
                            MapBuilder.of("bubbled", "onLocationTap"))
            )
            .put(
                    "mapLoaded",
                    MapBuilder.of(
                            "phasedRegistrationNames",
                            MapBuilder.of("bubbled", "onMapLoaded"))
            )
            .build();
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    // Orientation sensor values[0] is the azimuth in degrees. The marker turns only when the
    // reading differs from the last applied one by more than 10. For example, at 90 a reading of
    // 97 is ignored and 101 is applied. currentDegree changes even before the marker exists.
    float degree = sensorEvent.values[0];
    if(Math.abs(currentDegree - degree) > 10){
      currentDegree = degree;
      if(iAmHere != null){
        // setRotation is given radians, so the degrees are converted first.
        iAmHere.setRotation((float) Math.toRadians(degree), 0f);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }
}
