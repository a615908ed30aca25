/*
 * Exercises the map view hosted in the app's main activity under Robolectric. Setup adds the
 * fragment, then calls the surface callbacks directly at 800 by 600 pixels, so each test drives
 * frames itself. A test performs an action, then calls draw or drawUntil; each frame runs
 * onDrawFrame and then idles the main looper so posted work and callbacks complete. The test is
 * its own delegate and records polygon, overlay, nothing and camera events in taps. Other helpers
 * project world points to the screen through the view's camera and frame buffer, and build
 * multi-pointer touch events for the GL surface.
 */
package com.dalrorix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalrorix.jpct.Interact2D;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;
import com.dalrorix.jpct.World;
import com.valueretail.lvv.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MapView hosted as the bridge hosts it; the test plays the GL thread, the main looper runs between frames. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest implements MapViewDelegate {
    /**
     * Surface size handed to onSurfaceChanged; the on-screen checks in assertFramed use these
     * bounds.
     */
    private static final int W = 800, H = 600;
    /**
     * Delegate events in the order they arrive: tapped polygons and overlays, the string "nothing"
     * and the string "camera".
     */
    private final List<Object> taps = new ArrayList<>();
    private MainActivity activity;
    private Venue venue;
    private MapView mapView;

    @Before
    public void hostTheMapView() {
        // The activity is taken through its lifecycle so that its fragment manager can host the
        // view.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        venue = (Venue) Venues.load(Venues.sdk(), Venues.SLUG, "en");
        mapView = new MapView();
        mapView.setDelegate(this);
        activity.getSupportFragmentManager().beginTransaction().add(mapView, "mapView").commit();
        // Running pending transactions now creates the fragment's view before the surface
        // callbacks below need it.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Surface created and then changed, as the GL thread would do it, giving a frame buffer of
        // W by H.
        mapView.onSurfaceCreated(null, null);
        mapView.onSurfaceChanged(null, W, H);
    }

    @Test
    public void setMapShowsTheMapUnderTheCameraAndASecondMapReplacesIt() {
        Map ground = venue.getMaps()[0], first = venue.getMaps()[1];
        show(first);
        // The view drives the camera of the shown map's own world.
        assertSame(first.world.getCamera(), mapView.camera.cam);
        assertFramed(first);
        show(ground);
        assertSame(ground.world.getCamera(), mapView.camera.cam);
        assertFramed(ground);

        // a new size gets a new frame buffer, and a new surface keeps the map shown
        mapView.onSurfaceChanged(null, W / 2, H / 2);
        // Resizing to half the size replaced the frame buffer, so its width is now 400.
        assertEquals(W / 2, mapView.fb.getWidth());
        mapView.onSurfaceCreated(null, null);
        mapView.onSurfaceChanged(null, W, H);
        // After the surface is made again, one frame is enough to show the ground floor again,
        // framed as before.
        draw(1);
        assertSame(ground.world.getCamera(), mapView.camera.cam);
        assertFramed(ground);
    }

    @Test
    public void frameOrbitAndZoomMoveTheCameraToTheTarget() {
        Map ground = show(venue.getMaps()[0]);
        Polygon shop = polygon("Silver Leaf Jewellery");
        // The heading and tilt given here are the ones read back once the animation ends.
        mapView.frame(shop, 0.5f, 0.6f, 0.2f);
        draw(1);
        // After one frame the move has been queued as animation steps; frames then run until they
        // are used up.
        assertFalse(mapView.cameraAnimationSteps.isEmpty());
        drawUntil(mapView.cameraAnimationSteps::isEmpty);
        assertEquals(0.5f, mapView.getCameraHeading(), 1e-4f);
        assertEquals(0.6f, mapView.getCameraTilting(), 1e-4f);
        assertFramed(shop);
        // framing nothing starts no move
        mapView.frame(new Focusable[0], 0, 0.6f, 0);
        // Checked without drawing, so the empty target queued nothing at the moment of the call.
        assertTrue(mapView.cameraAnimationSteps.isEmpty());

        mapView.orbit(ground, -1f, 0.3f, 0);
        draw(1);
        // range gives min and max pairs for x, y and z, so the midpoints below are the centre of
        // the map's box.
        float[] b = ground.getPoints().range(mapView.status, 0);
        SimpleVector centre = screen(new SimpleVector((b[0] + b[1]) / 2, (b[2] + b[3]) / 2, (b[4] + b[5]) / 2));
        // After orbiting, that centre projects within one pixel of the screen centre, (400, 300).
        assertEquals(0, centre.distance(new SimpleVector(W / 2f, H / 2f, centre.z)), 1);

        mapView.zoom(10, 0);
        draw(1);
        float half = height();
        mapView.zoom(20, 0);
        draw(1);
        // The second, larger zoom is clamped at the zoom-in limit, which leaves the camera lower
        // than after the first zoom.
        assertEquals(mapView.camera.boundary.zoomInLimit, height(), 0.01f);
        assertTrue(half > height());
    }

    @Test
    public void expandMapsStacksTheFloorsAndContractMapsTakesThemApart() {
        Map ground = venue.getMaps()[0], first = venue.getMaps()[1];
        show(first);
        show(ground);
        // Both floors were shown once, so both worlds have their objects before expanding.
        int own = objects(ground.world).size(), upper = objects(first.world).size();
        AtomicReference<Object> done = new AtomicReference<>();
        mapView.expandMaps(new Map[]{first, ground}, new Vector3(0, 0, 30), Venues.into(done));
        draw(1);
        // After one frame the callback receives the shown map, and its world now holds the objects
        // of both floors.
        assertSame(ground, done.getAndSet(null));
        assertEquals(own + upper, objects(ground.world).size());
        // sorted by floor: the first floor goes 30 m (3 engine units) above the ground floor
        assertEquals(3f, first.mapParent.getTranslation().z, 1e-4f);

        // Contracting returns the first floor's objects to their own world and its parent to
        // height 0.
        mapView.contractMaps(Venues.into(done));
        draw(1);
        assertSame(ground, done.get());
        assertEquals(own, objects(ground.world).size());
        assertEquals(0f, first.mapParent.getTranslation().z, 0);
    }

    @Test
    public void expandingAgainRestacksTheFloorsAndElementsFollowTheirFloor() {
        Map ground = venue.getMaps()[0], first = venue.getMaps()[1];
        show(first);
        show(ground);
        mapView.expandMaps(new Map[]{first, ground}, new Vector3(0, 0, 30), null);
        draw(1);
        Coordinate upstairs = new Coordinate(new Vector3(50, 30, 0), first);
        Model model = new Model(upstairs, new Model.Triangle[]{new Model.Triangle(new Vector3(0, 0, 0),
                new Vector3(1, 0, 0), new Vector3(0, 1, 0))}, Color.RED);
        Cylinder cylinder = new Cylinder(upstairs, 1, 2, Color.BLUE);
        // Both elements are added after the first expansion, so they start on the lifted floor.
        Object3D modelObj = appears(() -> mapView.addElement(model));
        Object3D cylinderObj = appears(() -> mapView.addElement(cylinder));
        // The cylinder's height here includes its floor's 3-unit lift.
        float cylinderZ = cylinderObj.getTranslation().z;
        View view = new View(activity);
        OverlayView pin = new OverlayView(view, activity);
        pin.setPosition(upstairs, 10, 20);
        mapView.addElement(pin);

        // placed by a bare vector, they leave the floor's 3 units
        model.setPosition(upstairs.vector, 0);
        cylinder.setPosition(upstairs.vector, 0);
        draw(1);
        assertEquals(0f, modelObj.getTranslation().z, 1e-4f);
        // The model ends at 0 and the cylinder 3 units below where it was, the size of the floor's
        // lift.
        assertEquals(cylinderZ - 3, cylinderObj.getTranslation().z, 1e-4f);

        // expanding again contracts, then stacks the floors 6 units apart
        int shown = objects(ground.world).size();
        AtomicReference<Object> done = new AtomicReference<>();
        mapView.expandMaps(new Map[]{ground, first}, new Vector3(0, 0, 60), Venues.into(done));
        draw(2);
        assertSame(ground, done.get());
        assertEquals(6f, first.mapParent.getTranslation().z, 1e-4f);
        // Re-expanding ends with the same number of objects in the ground world as before it.
        assertEquals(shown, objects(ground.world).size());
        // the pin moved with its floor and kept its offset
        SimpleVector at = screen(pin.getPosition().jPCTVector);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals((int) at.x + 10, params.leftMargin);
        assertEquals((int) at.y + 20, params.topMargin);
    }

    @Test
    public void tapsReachThePolygonTheOverlayOrNothing() {
        Map ground = show(venue.getMaps()[0]);
        Polygon shop = polygon("Silver Leaf Jewellery");
        // The tap goes to the projected anchor of the shop's model object; contains is used
        // because the declined polygon taps let more than one hit be recorded.
        SimpleVector top = screen(ground.model.objects[shop.modelIndex].getAnchor().jPCTVector);
        tap(top.x, top.y);
        assertTrue(taps.contains(shop));

        taps.clear();
        // The corridor point at (50, 30) lies under no polygon, so only didTapNothing fires.
        SimpleVector corridor = screen(new Vector3(50, 30, 0).jPCTVector);
        tap(corridor.x, corridor.y);
        assertEquals(Collections.singletonList("nothing"), taps);

        BitmapDrawable icon = image();
        Overlay2DImage marker = new Overlay2DImage(32, 32, icon, 16, 16);
        marker.setPosition(new Coordinate(new Vector3(50, 30, 0), ground));
        mapView.addElement(marker);
        draw(1);
        taps.clear();
        tap(corridor.x, corridor.y);
        // With a marker over the same point, the tap now reports only the marker, with no polygon
        // and no "nothing".
        assertEquals(Collections.singletonList(marker), taps);

        // a second marker of the same image turns and is hit around its anchor too
        Overlay2DImage twin = new Overlay2DImage(32, 32, icon, 16, 16);
        twin.setRotation(1f);
        twin.setPosition(new Coordinate(new Vector3(50, 30, 0), ground));
        mapView.removeElement(marker);
        mapView.addElement(twin);
        draw(1);
        taps.clear();
        // The tap lands 12 pixels left and up of the anchor point and still reaches the turned
        // twin.
        tap(corridor.x - 12, corridor.y - 12);
        assertEquals(Collections.singletonList(twin), taps);
        // made before the SDK has a context, it is sized at 160 dpi
        Context context = DalroRix.context;
        // The context is cleared only for this check and is put back in finally, so later code
        // keeps it even if the assertion fails.
        DalroRix.context = null;
        try {
            // At 160 dpi one density-independent pixel is one pixel, so the 32 given stays 32.
            assertEquals(32, new Overlay2DImage(32, 32, icon, 16, 16).width);
        } finally {
            DalroRix.context = context;
        }
    }

    @Test
    public void aTouchBeforeTheSurfaceIsReadyIsLeftUnhandled() {
        // This view gets no delegate and never gets the surface callbacks.
        MapView early = new MapView();
        activity.getSupportFragmentManager().beginTransaction().add(early, "early").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        View surface = ((ViewGroup) early.getView()).getChildAt(0);
        // dispatchTouchEvent returns false, meaning the surface did not consume the touch.
        assertFalse(surface.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 400, 300)));
    }

    @Test
    public void dragPansPinchZoomsWithinTheLimitsAndTwistTurns() {
        show(venue.getMaps()[0]);
        SimpleVector start = mapView.camera.cam.getPosition();
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 450, 350);
        draw(1);
        touch(MotionEvent.ACTION_UP, 450, 350);
        SimpleVector panned = mapView.camera.cam.getPosition();
        // Dragging 50 pixels right and down moved the camera to a lower x and kept its height.
        assertTrue(panned.x < start.x && panned.z == start.z);
        // The drag is reported once through manipulatedCamera, and no tap is recorded.
        assertEquals(Collections.singletonList("camera"), taps);
        // a drag that would leave the map is dropped
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 40000, 30000);
        draw(1);
        // The camera's x is unchanged, with zero tolerance.
        assertEquals(panned.x, mapView.camera.cam.getPosition().x, 0);

        float heading = mapView.getCameraHeading();
        // The fingers go from 200 to 400 pixels apart, which zooms in; they stay on y 300, so the
        // heading does not change.
        pinch(300, 500, 200, 600);
        assertTrue(height() < panned.z);
        assertEquals(heading, mapView.getCameraHeading(), 1e-4f);
        // The fingers end 2 pixels apart, and the zoom-out stops at its limit.
        pinch(300, 500, 399, 401);
        assertEquals(mapView.camera.boundary.zoomOutLimit, height(), 0.01f);
        // twisting the fingers turns the camera unless rotation is disabled
        mapView.setRotateGestureEnabled(false);
        // The fingers' line turns from level to a rise of 100 over 200 pixels, about 0.46 radians,
        // well above the 0.1 checked once rotation is back on.
        pinch(300, 500, 300, 250, 500, 350);
        assertEquals(heading, mapView.getCameraHeading(), 1e-4f);
        mapView.setRotateGestureEnabled(true);
        pinch(300, 500, 300, 250, 500, 350);
        assertTrue(Math.abs(heading - mapView.getCameraHeading()) > 0.1f);
    }

    @Test
    public void setColorSetHeightAndResetPolygonAnimateAndUndoAHighlight() {
        Map ground = show(venue.getMaps()[0]);
        Polygon shop = polygon("Silver Leaf Jewellery"), cafe = polygon("Corner Café");
        Annotation label = shop.getAnnotation();
        // Colouring the café shows a highlight object; its label stays black below.
        assertNotNull(appears(() -> mapView.setColor(cafe, Color.RED, 0.5f)));
        // The shop's label takes BLUE, including labels built after the colour was set.
        Object3D highlight = appears(() -> mapView.setColor(shop, Color.BLUE, Color.RED, 0.5f));
        appears(() -> mapView.addAllStoreLabels(venue, paint()));
        assertEquals(Color.BLUE, label.textPaint.getColor());
        assertEquals(Color.BLACK, cafe.getAnnotation().textPaint.getColor());

        float labelZ = label.zValue;
        // 5 map metres is 0.5 engine units at the scale of 30 m to 3 units; half of the 30 frames
        // gives half of the rise, 0.25.
        mapView.setHeight(shop, 5, 0.5f);
        draw(15);
        assertEquals(0.25f, highlight.getTranslation().z, 0.01f);
        draw(15);
        assertEquals(0.5f, highlight.getTranslation().z, 1e-4f);
        // The label rises by the same 0.5 units as the highlight.
        assertEquals(labelZ + 0.5f, label.zValue, 1e-4f);

        // resetPolygon removes the highlight object, sets the height back to 0 and returns the
        // label to the paint's black.
        mapView.resetPolygon(shop);
        draw(1);
        assertFalse(objects(ground.world).contains(highlight));
        assertEquals(0f, shop.height, 0);
        assertEquals(Color.BLACK, label.textPaint.getColor());
    }

    @Test
    public void storeLabelsAreBuiltTurnedAndRemovedAndLogosLoad() {
        Map ground = show(venue.getMaps()[0]);
        // All labels share one object; each has six unique vertices, so the three named polygons
        // give 18.
        Object3D labels = appears(() -> mapView.addAllStoreLabels(venue, paint()));
        String[] named = {"Silver Leaf Jewellery", "Corner Café", "Restrooms"};
        assertEquals(6 * named.length, labels.getMesh().getUniqueVertexCount());
        for (String name : named) {
            assertSame(labels, polygon(name).getAnnotation().annotationObj);
            assertEquals(name, polygon(name).getAnnotation().content);
        }
        // seen from the north, the labels are turned to read the right way
        Annotation label = polygon("Corner Café").getAnnotation();
        // A heading of pi views the map from the north, and the label's rotation flag is set;
        // turning back to 0 clears it.
        mapView.orbit(ground, (float) Math.PI, 0.4f, 0);
        draw(1);
        assertTrue(label.rotationFlag);
        mapView.orbit(ground, 0, 0.4f, 0);
        draw(1);
        assertFalse(label.rotationFlag);

        // Removing the labels takes their shared object out of the world.
        mapView.removeAllStoreLabels(venue);
        draw(1);
        assertFalse(objects(ground.world).contains(labels));

        File logo = new File(activity.getCacheDir(), "blue-harbour");
        // The logo loads in the background; the wait ends when its file is in the cache directory
        // and its texture is 64 pixels wide.
        drawUntil(() -> logo.exists() && TextureManager.getInstance().getTexture("blue-harbour").getWidth() == 64);
        // once its texture is loaded, loading a logo again only shows it
        Annotation blue = ground.logoLabel.annotations[0];
        assertTrue(blue.model.image.endsWith("blue-harbour.png"));
        blue.loadImage(mapView.fb);
        Texture loaded = TextureManager.getInstance().getTexture("blue-harbour");
        blue.annotationObj.setVisibility(false);
        // A second load keeps the same texture object and makes the hidden label visible again.
        blue.loadImage(mapView.fb);
        assertSame(loaded, TextureManager.getInstance().getTexture("blue-harbour"));
        assertTrue(blue.annotationObj.getVisibility());

        // a label build that is cancelled still reaches its callback
        AtomicReference<Object> heard = new AtomicReference<>();
        ShowTextAnnotation build = new ShowTextAnnotation(ground, paint(), Venues.into(heard));
        // The build runs on the thread pool with the frame buffer and is cancelled at once; await
        // returns what the callback received.
        build.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mapView.fb);
        build.cancel(false);
        assertTrue(Venues.await(heard) instanceof DalroRixException);
        assertFalse(build.running);
    }

    @Test
    public void eachElementKindIsAddedMovedAnimatedAndRemoved() {
        Map ground = show(venue.getMaps()[0]);
        Coordinate a = Venues.location(venue, "Silver Leaf Jewellery").getCoordinates()[0];
        Coordinate b = Venues.location(venue, "Corner Café").getCoordinates()[0];
        // ax and dx give the expected x partway and at the end of a move from a to b.
        float ax = a.vector.x, dx = b.vector.x - ax;
        Model model = new Model(a, new Model.Triangle[]{new Model.Triangle(new Vector3(0, 0, 0), new Vector3(1, 0, 0),
                new Vector3(0, 1, 0))}, Color.RED);
        Cylinder cylinder = new Cylinder(a, 1, 2, Color.BLUE);
        Overlay2DImage marker = new Overlay2DImage(32, 32, image(), 16, 16);
        Overlay2DLabel text = new Overlay2DLabel("Café", 20, Typeface.DEFAULT);
        View view = new View(activity);
        OverlayView pin = new OverlayView(view, activity);
        marker.setPosition(a);
        text.setPosition(a);
        pin.setPosition(a);
        // The object count before adding, so removeAllElements can be checked to restore it.
        int before = objects(ground.world).size();

        Object3D modelObj = appears(() -> mapView.addElement(model));
        Object3D cylinderObj = appears(() -> mapView.addElement(cylinder));
        assertNotNull(appears(() -> mapView.addElement(new Path(new Coordinate[]{a, b}, 1, 1, Color.GREEN, 1f))));
        mapView.addElement(marker);
        mapView.addElement(text);
        mapView.addElement(pin);
        draw(1);
        // After one frame the image and text overlays are visible, the text has a measured size,
        // and the pin's view has moved under the map view.
        assertTrue(marker.visible && text.visible && text.width > 0 && text.height > 0);
        assertSame(mapView.getView(), view.getParent());
        // With no offset given, the pin's left margin is exactly the projected x of a.
        assertEquals((int) screen(a.vector.jPCTVector).x, ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin);

        float mx = modelObj.getTranslation().x, cx = cylinderObj.getTranslation().x;
        model.setPosition(b, 0.5f);
        cylinder.setPosition(b, 0.5f);
        marker.setPosition(b, 0.5f);
        draw(15);
        // After 15 of the 30 frames the model is halfway, ax + dx / 2, to within 1.
        assertEquals(ax + dx / 2, model.getPosition().x, 1);
        draw(15);
        for (Vector3 p : new Vector3[]{model.getPosition(), cylinder.getPosition(), marker.getPosition()}) {
            assertEquals(b.vector.x, p.x, 1e-3f);
        }
        // Objects move by dx / 10 engine units, matching 10 map metres to one unit.
        assertEquals(dx / 10, modelObj.getTranslation().x - mx, 1e-3f);
        assertEquals(dx / 10, cylinderObj.getTranslation().x - cx, 1e-3f);
        assertEquals(ax, a.vector.x, 0); // the coordinate they started on stays where it was
        // placed while still moving, the marker stays where it was placed
        marker.setPosition(a, 0.5f);
        draw(5);
        marker.setPosition(b);
        draw(30);
        // Placing the marker directly while it was still moving leaves it at b; the earlier move
        // toward a does not carry it back.
        assertEquals(b.vector.x, marker.getPosition().x, 1e-3f);
        // a path across the same map of a venue loaded again is drawn too
        Coordinate again = new Coordinate(b.vector, Venues.load("en").getMaps()[0]);
        assertNotNull(appears(() -> mapView.addElement(new Path(new Coordinate[]{a, again}, 1, 1, Color.GREEN, 1f))));

        mapView.removeElement(model);
        draw(1);
        // Removing one element removes only the model's object.
        assertFalse(objects(ground.world).contains(modelObj));
        mapView.removeAllElements();
        draw(1);
        // removeAllElements restores the object count, empties the overlays, hides them and
        // detaches the pin's view.
        assertEquals(before, objects(ground.world).size());
        assertTrue(mapView.overlays.isEmpty() && !marker.visible && !text.visible);
        assertNull(view.getParent());
    }

    /**
     * ArrayList.add always returns true, so this method always answers false.
     */
    public boolean didTapPolygon(Polygon polygon) {
        return !taps.add(polygon); // declined, so every polygon hit is offered
    }

    /**
     * Records the overlay and answers false in the same way.
     */
    public boolean didTapOverlay(Overlay overlay) {
        return !taps.add(overlay);
    }

    /**
     * A string marker, so tests can compare the whole taps list.
     */
    public void didTapNothing() {
        taps.add("nothing");
    }

    /**
     * Bearing changes are not recorded.
     */
    public void onCameraBearingChange(double bearing) { }

    /**
     * Recorded so drag tests can see that the camera was moved by a gesture.
     */
    public void manipulatedCamera() {
        taps.add("camera");
    }

    /** setMap, then frames until the map is shown and the camera has settled. */
    private Map show(Map map) {
        AtomicReference<Object> shown = new AtomicReference<>();
        // The callback receives the map; the wait needs both that and an empty camera animation
        // queue.
        mapView.setMap(map, Venues.into(shown));
        drawUntil(() -> shown.get() != null && mapView.cameraAnimationSteps.isEmpty());
        assertSame(map, shown.get());
        assertSame(map, mapView.status.currentMap);
        return map;
    }

    /** Runs the action, then frames until a new object is in the current world; returns it. */
    private Object3D appears(Runnable action) {
        // The world is taken before the action, so the new object is looked for in the map shown
        // at the time of the call.
        World world = mapView.status.currentMap.world;
        List<Object3D> before = objects(world), added = new ArrayList<>();
        action.run();
        // The result is the first object in the world that was not there before; if several
        // appear, it is whichever the world lists first.
        drawUntil(() -> {
            added.addAll(objects(world));
            added.removeAll(before);
            return !added.isEmpty();
        });
        return added.get(0);
    }

    private void draw(int frames) {
        for (int i = 0; i < frames; i++) {
            // A null GL is passed; idling the main looper after each frame runs posted UI work,
            // such as overlay layout and callbacks, before the next check.
            mapView.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void drawUntil(BooleanSupplier done) {
        // A 20 second wall-clock limit; parking 2 ms between frames gives background tasks, such
        // as label builds and logo loads, time to finish.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            draw(1);
            LockSupport.parkNanos(2000000);
        }
    }

    private static List<Object3D> objects(World world) {
        // A snapshot list of the world's objects, so before and after can be compared.
        return Collections.list(world.getObjects());
    }

    private Polygon polygon(String location) {
        return Venues.location(venue, location).getPolygons()[0];
    }

    private static TextPaint paint() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        paint.setColor(Color.BLACK);
        return paint;
    }

    private BitmapDrawable image() {
        // A blank 32 by 32 bitmap, enough to serve as an overlay image.
        return new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
    }

    private SimpleVector screen(SimpleVector point) {
        // Projects a world point in engine units to screen pixels through the view's current
        // camera and frame buffer.
        return Interact2D.project3D2D(mapView.camera.cam, mapView.fb, point);
    }

    private float height() {
        // The camera's z is used as its height above the map.
        return mapView.camera.cam.getPosition().z;
    }

    /** Every corner of the target's box is on screen (to a pixel), and it fills half the width or height. */
    private void assertFramed(Focusable target) {
        // b holds minX, maxX, minY, maxY, minZ and maxZ.
        float[] b = target.getPoints().range(mapView.status, 0);
        float minX = W, maxX = 0, minY = H, maxY = 0;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick min or max for x, y and z; for example, i = 5 (binary 101)
            // gives maxX, minY and maxZ.
            SimpleVector p = screen(new SimpleVector(b[i & 1], b[2 + (i >> 1 & 1)], b[4 + (i >> 2 & 1)]));
            // One pixel of slack on each side of the screen.
            assertTrue(p + " off screen", p.x > -1 && p.x < W + 1 && p.y > -1 && p.y < H + 1);
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        // The box need only fill more than half of one dimension, 400 of the width or 300 of the
        // height.
        assertTrue(maxX - minX > W / 2f || maxY - minY > H / 2f);
    }

    private void tap(float x, float y) {
        // Down and up at the same point with no frame between them.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Fingers at (x1, 300), (x2, 300) move to (x1', 300), (x2', 300), or to (x1', y1'), (x2', y2'). */
    private void pinch(float x1, float x2, float... to) {
        touch(MotionEvent.ACTION_DOWN, x1, 300);
        // The second finger goes down as pointer index 1, shifted into the action code, and both
        // pointers are sent.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x1, 300, x2, 300);
        // With four values, they are (x, y) pairs; with two, they are new x values on y 300, so
        // pinch(300, 500, 200, 600) ends at (200, 300) and (600, 300).
        touch(MotionEvent.ACTION_MOVE, to.length == 4 ? to : new float[]{to[0], 300, to[1], 300});
        draw(1);
    }

    /** Sends a touch with pointers at the given x, y pairs to the map's GL surface. */
    private void touch(int action, float... xy) {
        // The GL surface is the first child of the fragment's view.
        View surface = ((ViewGroup) mapView.getView()).getChildAt(0);
        surface.dispatchTouchEvent(motion(action, xy));
    }

    private static MotionEvent motion(int action, float... xy) {
        // One pointer per x, y pair, with ids 0 to n - 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down and event times of 0, no meta or button state, x and y precision 1, and zero
        // device, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
