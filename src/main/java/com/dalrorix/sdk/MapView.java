/*
 * Renders indoor maps in 3D inside a Fragment that is also its own GLSurfaceView renderer. Public
 * calls run on the UI thread (setMap, expandMaps, contractMaps, setColor, addElement, orbit,
 * frame, the label calls) and mostly just store requests in concurrent queues or in the shared
 * MapViewStatus. onDrawFrame runs on the GL thread and applies those requests in a fixed order
 * each frame: removals, the map switch, expanding or contracting the floors, text labels, one
 * camera animation step, then additions, rendering and animations. Camera moves asked for before
 * the frame buffer, camera or target map are ready are queued and replayed by syncCamera.
 * sceneTapped turns a screen point into overlay and polygon hits for the delegate.
 */
package com.dalrorix.sdk;

import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dalrorix.android_sdk.R;
import com.dalrorix.jpct.Config;
import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.GLSLShader;
import com.dalrorix.jpct.Interact2D;
import com.dalrorix.jpct.Light;
import com.dalrorix.jpct.Logger;
import com.dalrorix.jpct.Matrix;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.ShaderLocator;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.World;
import com.dalrorix.jpct.util.AAConfigChooser;
import com.dalrorix.jpct.util.NVDepthConfigChooser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The lifecycle methods run on the UI thread and the three Renderer callbacks run on the
 * GLSurfaceView's render thread, so state they share goes through the concurrent queues and status
 * below.
 */
public class MapView extends Fragment implements GLSurfaceView.Renderer{
    /**
     * The world drawn each frame: the placeholder built in onSurfaceChanged, or after a switch the
     * loaded map's own world, which loadMap returns.
     */
    private World world;
    private GLSurfaceView mGLView;
    private final TouchEvent touchEvent = new TouchEvent(this);
    private boolean rotateGestureEnabled = true;
    /**
     * State shared by both threads: the current, target and pending map, expansion data, label
     * settings and the running load task.
     */
    final MapViewStatus status = new MapViewStatus();
    /**
     * Stays null until onSurfaceChanged creates it; orbit and frame queue their requests while it
     * is null.
     */
    FrameBuffer fb = null;
    private Light sun;
    private RGBColor background = RGBColor.WHITE;
    MapViewDelegate delegate = null;
    private RelativeLayout layout;
    /**
     * Set and cleared inside the map-switch block of onDrawFrame.
     */
    private boolean switchingMap = false;
    /**
     * Rebuilt by every syncCamera call, which carries heading, tilt, position and boundary into
     * the new instance.
     */
    MapViewCamera camera = null;
    /**
     * Precomputed camera states; onDrawFrame applies one per frame through cameraAnimation.
     */
    final ConcurrentLinkedQueue<CameraStatus> cameraAnimationSteps = new ConcurrentLinkedQueue<>();
    /**
     * orbit and frame calls that could not run yet, replayed in order by syncCamera; setMap,
     * expandMaps and contractMaps clear it so old requests do not apply to a new view.
     */
    private final ConcurrentLinkedQueue<CameraRequest> cameraRequestQueue = new ConcurrentLinkedQueue<>();

    final java.util.Map<String, AGLFont> fontLibrary = new HashMap<>();
    /**
     * Elements waiting to be shown; they are drained only on a frame where a map is current, then
     * moved to children.
     */
    final ConcurrentLinkedQueue<Element> newChildren = new ConcurrentLinkedQueue<>();
    /**
     * Elements that are shown; onPause and map switches hide them and show them again on the new
     * map.
     */
    final ConcurrentLinkedQueue<Element> children = new ConcurrentLinkedQueue<>();
    /**
     * Elements to hide on the next frame, before any map switch, so hide still sees the map they
     * were shown on.
     */
    final ConcurrentLinkedQueue<Element> removedChildren = new ConcurrentLinkedQueue<>();
    final List<Overlay> overlays = new ArrayList<>();

    final ConcurrentLinkedQueue<HighlightPolygon> addHighLightPolygons = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<HighlightPolygon> highLightPolygons = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<HighlightPolygon> removedHighLightPolygons = new ConcurrentLinkedQueue<>();
    /**
     * One HighlightPolygon per polygon, so repeated setColor or setHeight calls change the same
     * highlight instead of stacking new ones.
     */
    private final java.util.Map<Polygon, HighlightPolygon> highLightPolygonMap = new HashMap<>();

    /**
     * Labels to remove on the GL thread at the start of the next frame.
     */
    private final ConcurrentLinkedQueue<TextLabel> removedTextLabels = new ConcurrentLinkedQueue<>();
    /**
     * The label-building task last started; only this one can be cancelled when the map changes or
     * labels are removed.
     */
    private ShowTextAnnotation showTextAnnotation = null;
    /**
     * Finished text labels per map, filled by the ShowTextAnnotation callback; a map present here
     * is not built again.
     */
    private final java.util.Map<Map, TextLabel> textLabelMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the GL view in code rather than from a layout, wraps it in a RelativeLayout and
        // registers this fragment with the manager singleton.
        super.onCreateView(inflater, container, savedInstanceState);
        mGLView = new GLSurfaceView(inflater.getContext());
        // An OpenGL ES 2 context is needed for the GLSL shaders set up in onSurfaceCreated.
        mGLView.setEGLContextClientVersion(2);
        if(DalroRix.useAntiAliasing){
            mGLView.setEGLConfigChooser(new AAConfigChooser(mGLView, true));
        } else {
            mGLView.setEGLConfigChooser(new NVDepthConfigChooser(mGLView, true));
        }
        // Asks Android to keep the GL context across pauses, so the frame buffer and worlds can
        // outlive onPause; if the context is lost anyway, onSurfaceCreated disposes the stale
        // buffer.
        mGLView.setPreserveEGLContextOnPause(true);
        // Global engine setting for the visible polygon limit; it applies to every world rendered
        // afterwards.
        Config.maxPolysVisible = 100000;
        mGLView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchEvent.onTouchEvent(event);
            }
        });
        // Starts the render thread, which calls onSurfaceCreated, onSurfaceChanged and then
        // onDrawFrame repeatedly on this object.
        mGLView.setRenderer(this);
        DalrorixManager.getInstance().setMapView(this);

        layout = new RelativeLayout(DalroRix.context);
        layout.addView(mGLView);

        return layout;
    }

    @Override
    public void onPause() {
        // The GL thread is paused before cleanMap hides elements, highlights and labels, so no
        // frame is drawn while the scene is taken apart; onResume shows them again.
        super.onPause();
        mGLView.onPause();
        cleanMap(status, children, highLightPolygons, textLabelMap);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is re-shown while no map is loaded. Elements added in the meantime stay in
        // newChildren until a map exists. The GL thread restarts only after the re-show, so it
        // does not render while the scene is changed here.
        if(status.currentMap != null){
            if (!children.isEmpty()) {
                for (Element e : children){
                    e.show(status);
                }
            }

            if (!highLightPolygons.isEmpty()) {
                for (HighlightPolygon highLightPolygon : highLightPolygons) {
                    highLightPolygon.show(status, fb);
                }
            }
        }
        // A pending map already marked ready goes to requestMapReady, which queues it only if it
        // is still the target and clears pendingMap either way.
        if(status.pendingMap != null){
            if(status.pendingMap.first.mapReady){
                requestMapReady(status.pendingMap);
            }
        }
        mGLView.onResume();
    }

    public void setBackgroundColor(int color) {
        // Takes effect on the next frame, when fb.clear uses it.
        background = Utils.convert2RGBColor(color);
    }

    public int getBackgroundColor() {
        return Utils.convert2IntColor(background);
    }

    public void setMap(final Map map){
        setMap(map, null);
    }

    /**
     * Queues a map switch that onDrawFrame carries out; the caller's callback runs after the map
     * has loaded on the GL thread, not here. When floors are expanded, the pair is queued only
     * once contraction finishes, because contractMaps keeps the callback and onDrawFrame calls it
     * after tearing the expanded view down. Otherwise it is queued at once, and targetMap changes
     * right away so queued camera requests wait for this map.
     */
    public void setMap(final Map map, final DalrorixCallback<Map> dalrorixCallback) {
        cameraRequestQueue.clear();

        DalrorixCallback<Map> callback = new DalrorixCallback<Map>() {
            @Override
            public void onCompleted(Map result) {
                Pair<Map, DalrorixCallback<Map>> pair = new Pair<>(map, dalrorixCallback);

                status.targetMapQueue.add(pair);
                status.targetMap = map;
            }

            @Override
            public void onError(Exception e) {
                Logger.log("Contracting maps failed", 1);
            }
        };

        if(status.expanded){
            contractMaps(callback);
        } else {
            callback.onCompleted(map);
        }
    }

    /**
     * Reached when a background load finishes. A stale load is dropped: if the user asked for A
     * and then B, A's completion finds targetMap == B and is not queued, and A's callback is never
     * called.
     */
    void requestMapReady(Pair<Map, DalrorixCallback<Map>> pair){
        if(pair.first == status.targetMap){
            status.targetMapQueue.add(pair);
        }
        status.pendingMap = null;
    }

    public void setDelegate(MapViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.log("onSurfaceCreated", 3);
        // A new surface means a new GL context, so a leftover frame buffer is disposed.
        // onSurfaceChanged then sees null and builds a new one.
        if (fb != null) {
            Logger.log("onSurfaceCreated: frame buffer was not null", 3);
            fb.dispose();
            fb = null;
        }
        // Shaders are read from the raw resource each time a surface is created, since a new
        // context has none of the old ones.
        GLSLShader.setShaderLocator(new ShaderLocator(getResources(), R.raw.shade_file));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.log("onSurfaceChanged", 3);
        // A new size gets a new frame buffer. A shown map keeps its world, with the camera fitted
        // to the new buffer; otherwise the placeholder world is built.
        if (fb != null && (fb.getWidth() != width || fb.getHeight() != height)) {
            fb.dispose();
            fb = null;
        }
        // With a map shown, only the buffer is rebuilt. syncCamera receives the current map as
        // oldMap, so the new camera keeps the present heading, tilt and position against the new
        // buffer size.
        if (fb == null && status.currentMap != null) {
            fb = new FrameBuffer(width, height);
            syncCamera(status.currentMap, world);
        }
        // Reached on the first surface or when no map is loaded yet: an empty world with gray
        // ambient light and one sun, so that frames can be drawn before any map arrives.
        if (fb == null) {
            Logger.log("onSurfaceChanged: frame buffer was null", 3);
            fb = new FrameBuffer(width, height);
            world = new World();
            world.setAmbientLight(204, 204, 204);
            sun = new Light(world);
            sun.setIntensity(113, 113, 113);
            sun.enable();

            //set up the camera for the new world
            syncCamera(null, world);

            //get the bounds of the model
            float[] dimension = world.getBounds(true);

            //calculate the midpoint of the model
            float x = (dimension[1] + dimension[0]) / 2;
            // Bounds are read as x range in indices 0 and 1, y range in 2 and 3, and top z in
            // index 5; for x 0..40, y 0..20 and top 5 the sun goes to (20, 10, 105).
            float y = (dimension[2] + dimension[3]) / 2;

            //find the highest z value of the model
            float correctionz = 100;
            float z = dimension[5] + correctionz;

            //set the light source in the correct position
            SimpleVector lightPosition = new SimpleVector(x, y, z);
            sun.setPosition(lightPosition);

            fb.clear(background);
        }
    }

    //applies queued map, element, label and camera changes, then renders the frame
    @Override
    public void onDrawFrame(GL10 gl) {
        // Removals come first, while status.currentMap is still the map the items were shown on,
        // so they are hidden from the right map before any switch below.
        while(!removedChildren.isEmpty()){
            Element element = removedChildren.poll();
            if(element != null){
                element.hide(status);
            }
        }

        while(!removedHighLightPolygons.isEmpty()){
            HighlightPolygon highLightPolygon = removedHighLightPolygons.poll();
            if(highLightPolygon != null){
                highLightPolygon.hide(status, fb);
            }
        }

        while(!removedTextLabels.isEmpty()){
            TextLabel textLabel = removedTextLabels.poll();
            if(textLabel != null){
                textLabel.remove(status);
            }
        }

        Pair<Map, DalrorixCallback<Map>> pair = null;
        // Only the newest request counts: with the queue holding A then B, B is loaded and A is
        // dropped without its callback.
        while(!status.targetMapQueue.isEmpty()){ //always use the last target map
            pair = status.targetMapQueue.poll();
        }
        if (pair != null) {
            Map map = pair.first;
            pair.first.mapParent.translate(0,0,0);
            DalrorixCallback<Map> dalrorixCallback = pair.second;
            // Re-selecting the map shown does not reload it; a reloaded venue's map, with the same
            // id, replaces it. The callback runs only if the map is ready.
            if(map == status.currentMap) {
                if(map.mapReady && dalrorixCallback != null){
                    dalrorixCallback.onCompleted(status.currentMap);
                }
            } else {
                switchingMap = true;
                // An unready map only starts a background load; world stays as it was, so the
                // bounds and lights below are computed on it. When loading finishes,
                // requestMapReady queues the pair again and a later frame takes the loaded branch.
                if(!map.mapReady) {
                    createMap(pair, status);
                } else {
                    // Everything is hidden from the old map before loadMap swaps status.currentMap
                    // and the world and shows it all on the new one.
                    cleanMap(status, children, highLightPolygons, textLabelMap);
                    world = loadMap(pair, status, children, highLightPolygons);
                }

                //get the bounds of the model
                float[] dimension = world.getBounds(true);

                //calculate the midpoint of the model
                float x = (dimension[1] + dimension[0]) / 2;
                float y = (dimension[2] + dimension[3]) / 2;

                //find the highest z value of the model
                float z = dimension[5] + 10.0F;

                //set the light source in the correct position
                SimpleVector lightPosition = new SimpleVector(x, y, z);

                // Old lights are removed before the new sun is added, so repeated switches never
                // stack suns; here the sun sits 10 units above the top of the model.
                world.removeAllLights();
                world.setAmbientLight(204, 204, 204);
                sun = new Light(world);
                sun.setIntensity(113, 113, 113);
                sun.enable();
                sun.setPosition(lightPosition);
                switchingMap = false;
            }
        }

        // Runs on every frame while expanded, but targetExpandedMaps is cleared at the end, so the
        // floors are copied in only once per expandMaps call. status.expanded is set only after
        // the expand callback runs, which is after the first floor has loaded if a switch was
        // needed, so the offsets are measured from the new current map.
        if(status.expanded && status.expandedMaps != null){
            Iterator<Pair<Map, DalrorixCallback<Map>>> iterator = status.targetExpandedMaps.iterator();
            // Position of the current map in the sorted list, or the list size if it is not in it.
            int currentMapIndex = 0;
            while(iterator.hasNext() && iterator.next().first != status.currentMap){
                currentMapIndex += 1;
            }

            int index = 0;
            int count = 0;
            for (Pair<Map, DalrorixCallback<Map>> pairMap : status.targetExpandedMaps) {
                if(pairMap.first != status.currentMap){
                    // Each other floor is offset by its distance in the list from the current one:
                    // with floors [F1, F2, F3] and F2 current, F1 gets index -1 and F3 gets +1,
                    // times expandedMapTranslation.
                    world = loadMapOntoWorld(pairMap, index - currentMapIndex, status, children, highLightPolygons);
                }
                index+= 1;
                count ++;
            }

            if(count > 0){
                //get the bounds of the model
                float[] dimension = world.getBounds(true);

                //calculate the midpoint of the model
                float x = (dimension[1] + dimension[0]) / 2;
                float y = (dimension[2] + dimension[3]) / 2;

                //find the highest z value of the model
                float z = dimension[5] + 10.0F;

                //set the light source in the correct position
                SimpleVector lightPosition = new SimpleVector(x, y, z);

                // The sun is set again from the bounds of the enlarged world; then the camera
                // orbits over all expanded floors in one second, with the heading negated into the
                // sign that getCameraHeading returns, so the view keeps its present heading and
                // tilt.
                world.removeAllLights();
                world.setAmbientLight(204, 204, 204);
                sun = new Light(world);
                sun.setIntensity(113, 113, 113);
                sun.enable();
                sun.setPosition(lightPosition);

                //camera moves a bit
                orbit(status.expandedMaps.toArray(new Map[status.expandedMaps.size()]), -camera.currentHeadingAngle, camera.currentTiltAngle, 1);
            }
            // Cleared so the copying above does not run again on the next frame.
            status.targetExpandedMaps.clear();

        } else if(status.expandedMaps != null && status.expandedMapsObj.size() > 0){//delete expanded view
            // Contraction after contractMaps has set expanded to false and copies exist:
            // everything is hidden, each floor's parent is reset to no translation, its labels are
            // queued for removal, and every copied object (floor copies and label objects alike)
            // is removed from the world by id.
            cleanMap(status, children, highLightPolygons, textLabelMap);
            for(Map e : status.expandedMaps){
                Matrix m = new Matrix();  //no translation
                e.mapParent.setTranslationMatrix(m);

                if(textLabelMap.containsKey(e)) {
                    removedTextLabels.add(textLabelMap.get(e));
                    textLabelMap.remove(e);
                    if (showTextAnnotation != null && showTextAnnotation.map == e) {
                        showTextAnnotation.onCancelled();
                        showTextAnnotation = null;
                    }
                }
            }

            // Nulling expandedMaps also makes this branch run only once per contraction.
            status.expandedMaps = null;
            Iterator<Integer> iterator = status.expandedMapsObj.iterator();
            while (iterator.hasNext()){
                int ID = iterator.next();
                world.removeObject(ID);
            }
            status.expandedMapsObj.clear();

            // What the copies covered is shown again, on the single current map.
            if (!children.isEmpty()) {
                for (Element e : children){
                    e.show(status);
                }
            }

            if (!highLightPolygons.isEmpty()) {
                for (HighlightPolygon highLightPolygon : highLightPolygons) {
                    highLightPolygon.show(status, fb);
                }
            }

            float[] dimension = world.getBounds(true);
            //calculate the midpoint of the model
            float x = (dimension[1] + dimension[0]) / 2;
            float y = (dimension[2] + dimension[3]) / 2;

            //find the highest z value of the model
            float z = dimension[5] + 10.0F;

            //set the light source in the correct position
            SimpleVector lightPosition = new SimpleVector(x, y, z);

            world.removeAllLights();
            world.setAmbientLight(204, 204, 204);
            sun = new Light(world);
            sun.setIntensity(113, 113, 113);
            sun.enable();
            sun.setPosition(lightPosition);

            // Runs the callback saved by contractMaps; for setMap it queues the new target, and
            // for expandMaps it starts the new expansion.
            if(status.contractMapsCallback != null){
                status.contractMapsCallback.onCompleted(status.currentMap);
            }
        }

        // Labels cover every expanded floor plus the current map; when not expanded, the list
        // holds just the current map.
        if(status.currentMap != null && status.showTextLabel) {
            ArrayList<Map> list = new ArrayList<>();
            if (status.expanded && status.expandedMaps != null) {
                list = status.expandedMaps;
            }
            if(status.currentMap != null && !list.contains(status.currentMap)){
                list.add(status.currentMap);
            }

            //try to show multiple texts with cache
            if(textLabelMap.containsKey(status.currentMap)) {
                // Labels already exist for the current map, so the finished, not yet shown labels
                // of each listed map are attached to the world.
                for (Map m : list) {
                    if (textLabelMap.containsKey(m)) {
                        TextLabel textLabel = textLabelMap.get(m);
                        if (!textLabel.showed && textLabel.ready) {
                            if (textLabel.textAnnotationObjs != null) {
                                for (Object3D obj : textLabel.textAnnotationObjs) {
                                    // Each label object is moved under its map's parent so that it
                                    // follows that floor's expansion offset, and its id is
                                    // recorded so that contraction removes it.
                                    Object3D[] parents = obj.getParents();
                                    for (Object3D parent : parents) {
                                        obj.removeParent(parent);
                                    }
                                    obj.addParent(m.mapParent);
                                    status.expandedMapsObj.add(obj.getID());
                                }
                                world.addObjects(textLabel.textAnnotationObjs);
                            }
                            textLabel.showed = true;
                            // Labels are oriented at once for the current camera heading instead
                            // of waiting for the next camera step.
                            updateAnnotation();
                        }
                    }
                }
            } else {
                // A build task for some other map is cancelled so that its labels do not appear on
                // the wrong floor.
                if(showTextAnnotation != null && showTextAnnotation.map != status.currentMap){
                    showTextAnnotation.onCancelled();
                    showTextAnnotation = null;
                }

                // Build tasks are started only when none is tracked; each result lands in
                // textLabelMap, and that ends this branch on later frames.
                if(showTextAnnotation == null) {
                    DalrorixCallback<TextLabel> callback = new DalrorixCallback<TextLabel>() {
                        @Override
                        public void onCompleted(TextLabel result) {
                            // Each label is lifted to the height of its highlighted polygon plus
                            // Annotation.Z_FIGHTING_OFFSET, so it is not hidden by a raised
                            // polygon, and it takes the highlight's label color when
                            // highlightLabel is set.
                            textLabelMap.put(result.map, result);

                            //set text label positions & Color
                            for(Polygon polygon : result.annotationMap.keySet()){
                                if (highLightPolygonMap.containsKey(polygon)) {
                                    HighlightPolygon highLightPolygon = highLightPolygonMap.get(polygon);
                                    float labelHeight = highLightPolygon.targetPolygonHeight + Annotation.Z_FIGHTING_OFFSET;
                                    result.annotationMap.get(polygon).setZValue(labelHeight);

                                    if (highLightPolygon.highlightLabel) {
                                        result.annotationMap.get(polygon).setColor(highLightPolygon.labelColor, fb);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Logger.log("Adding all store labels failed", 1);
                        }
                    };

                    // One task per listed map runs on the thread pool; showTextAnnotation ends up
                    // holding only the last one started.
                    for(Map m : list){
                        showTextAnnotation = new ShowTextAnnotation(m, status.textLabelPaint, callback);
                        showTextAnnotation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fb);
                    }
                }
            }
        }

        // One precomputed camera step is applied before rendering, so an animation of n steps
        // takes n frames.
        cameraAnimation();

        fb.clear(background);
        // New elements and highlights are shown only once a map is current; until then they stay
        // queued.
        if(!switchingMap && status.currentMap != null) {
            while (!newChildren.isEmpty()) {
                Element newChild = newChildren.poll();
                newChild.show(status);
                children.add(newChild);
            }

            while (!addHighLightPolygons.isEmpty()) {
                HighlightPolygon highLightPolygon = addHighLightPolygons.poll();
                highLightPolygon.show(status, fb);
                highLightPolygons.add(highLightPolygon);
            }
        }

        // Per frame the engine's renderScene comes before draw, and display comes last to present
        // the buffer.
        world.renderScene(fb);
        world.draw(fb);

        // Animations run after drawing, so their changes appear on the next frame.
        childAnimation();
        highLightPolygonAnimation();

        fb.display();
    }

    //================================================================Map Method=========================================================================
    private void createMap(final Pair<Map, DalrorixCallback<Map>> pair, final MapViewStatus status){
        // pendingMap is recorded first, so that onResume can still hand a finished load to
        // requestMapReady.
        status.pendingMap = pair;

        // A map that is already loading does not get a second task; the request is still passed on
        // to the manager below.
        if(!pair.first.isLoading()){
            // A running task for a different request is cancelled, so at most one load is tracked
            // in status.currentTask.
            if (status.currentTask != null && status.currentTask.pair != pair) {
                status.currentTask.onCancelled();
            }

            status.currentTask = new CreateMapTask(new InternalCallback<Pair<Map, DalrorixCallback<Map>>>() {
                @Override
                public void onCompleted(Pair<Map, DalrorixCallback<Map>> result) {
                    // Success goes through requestMapReady, which queues the pair again only if it
                    // is still the target map; failures are reported only to the caller's
                    // callback.
                    requestMapReady(result);
                }

                @Override
                public void onError(Pair<Map, DalrorixCallback<Map>> pair, Exception e) {
                    if (pair.second != null) {
                        pair.second.onError(e);
                    }
                }
            });
            status.currentTask.execute(pair);
        }

        // tell the manager which map was requested
        DalrorixManager.getInstance().setRequestMap(pair);
    }

    private World loadMap(Pair<Map, DalrorixCallback<Map>> pair, MapViewStatus status, ConcurrentLinkedQueue<Element> children, ConcurrentLinkedQueue<HighlightPolygon> highLightPolygons){
        // The old map is kept for syncCamera and for the memory release at the end.
        Map oldMap = status.currentMap;

        // currentMap must change before syncCamera, which frames or restores the camera for the
        // map now current.
        status.currentMap = pair.first;

        //1. Check current map
        World world = status.currentMap.world;

        //4. Create and set camera
        syncCamera(oldMap, world);

        //5. show annotation
        if (!status.currentMap.showImageFlag) {
            // Image annotations are loaded at most once per map; showImageAnnotation also guards
            // against a load that is already running.
            showImageAnnotation(status.currentMap);
        }

        //6. show Child
        if (!children.isEmpty()) {
            for (Element e : children){
                e.show(status);
            }
        }

        if (!highLightPolygons.isEmpty()) {
            for (HighlightPolygon highLightPolygon : highLightPolygons) {
                highLightPolygon.show(status, fb);
            }
        }

        // The caller's callback from setMap runs here, on the GL thread, after the map is shown.
        if(pair.second != null) { //callback
            pair.second.onCompleted(status.currentMap);
        }

        // For one venue slug, the previous map's resources are released with cleanMap when
        // Utils.availHeapSize(35) reports false.
        if(status.currentMap.venue.slug.equals("the-dubai-mall")) {
            if (!Utils.availHeapSize(35) && oldMap != null) {
                oldMap.cleanMap();
            }
        }

        return world;
    }

    private World loadMapOntoWorld(Pair<Map, DalrorixCallback<Map>> pair, int mapIndex, MapViewStatus status, ConcurrentLinkedQueue<Element> children, ConcurrentLinkedQueue<HighlightPolygon> highLightPolygons) {
        // The floor's objects are copied into the current map's world rather than switching
        // worlds, so the returned world is still the current map's world.
        addMapToWorld(pair.first, mapIndex);
        World world = status.currentMap.world;

        //3. Create and set camera
        syncCamera(status.currentMap, world);

        //4. show annotation
        if (!pair.first.showImageFlag) {
            // syncCamera above gets the current map as oldMap, so it keeps the camera's heading,
            // tilt and position while rebuilding it for the grown world.
            showImageAnnotation(pair.first);
        }

        //5. show Child
        if (!children.isEmpty()) {
            for (Element e : children){
                e.show(status);
            }
        }

        if (!highLightPolygons.isEmpty()) {
            for (HighlightPolygon highLightPolygon : highLightPolygons) {
                highLightPolygon.show(status, fb);
            }
        }

        if(pair.second != null) { //callback
            // Each expanded floor's callback receives the current map, not the floor it was loaded
            // for.
            pair.second.onCompleted(status.currentMap);
        }

        return world;
    }

    //=================================================================MapView Method=========================================
    public void expandMaps(Map[] maps, final Vector3 expandedMapTranslation, final DalrorixCallback<Map> dalrorixCallback){
        // Runs once the view shows a map from the list. It drops queued camera moves and the
        // single-map labels, which are rebuilt per floor, and then turns on the expanded state
        // that onDrawFrame acts on.
        DalrorixCallback<Map> callback = new DalrorixCallback<Map>() {
            @Override
            public void onCompleted(Map result) {
                cameraRequestQueue.clear();
                if(textLabelMap.containsKey(status.currentMap)) {
                    removedTextLabels.add(textLabelMap.get(status.currentMap));
                    textLabelMap.remove(status.currentMap);
                    if (showTextAnnotation != null && showTextAnnotation.map == status.currentMap) {
                        showTextAnnotation.onCancelled();
                        showTextAnnotation = null;
                    }
                }
                status.expanded = true;
            }

            @Override
            public void onError(Exception e) {
                Logger.log("Expanding Map failed", 1);
            }
        };

        // Floors are sorted with MapFloorCompare, so list positions, and therefore the offsets,
        // follow that order.
        Arrays.sort(maps, new MapFloorCompare());

        // When already expanded, the view first contracts the maps it shows and then expands
        // again once contraction completes.
        if(status.expanded){
            // The new expansion starts only after contraction completes, when onDrawFrame calls
            // this callback.
            contractMaps(new DalrorixCallback<Map>() {
                @Override
                public void onCompleted(Map result) {
                    expandMaps(maps, expandedMapTranslation, dalrorixCallback);
                }

                @Override
                public void onError(Exception e) {
                    Logger.log("Expanding Map failed", 1);
                }
            });
        } else {
            // Each floor is queued with the caller's callback, which is called later for each
            // floor copied in.
            status.expandedMaps = new ArrayList<>(Arrays.asList(maps));
            status.expandedMapTranslation = expandedMapTranslation;
            for(Map m : status.expandedMaps){
                Pair<Map, DalrorixCallback<Map>> pair = new Pair<>(m, dalrorixCallback);
                status.targetExpandedMaps.add(pair);
            }

            // If the current map is not among the floors, the first sorted floor is loaded and
            // expansion waits for it; otherwise expansion starts at once.
            if(status.expandedMaps != null && !status.expandedMaps.contains(status.currentMap)){
                setMap(status.expandedMaps.get(0), callback);
            } else {
                callback.onCompleted(status.currentMap);
            }
        }
    }

    public void contractMaps(DalrorixCallback<Map> dalrorixCallback){
        // Only flags contraction; onDrawFrame does the work and then calls the saved callback.
        // When not expanded, the callback is not stored and not called.
        cameraRequestQueue.clear();
        if(status.expanded && status.expandedMaps != null){
            status.contractMapsCallback = dalrorixCallback;
            status.expanded = false;
        }
    }

    private void addMapToWorld(Map map, int mapIndex){
        // The offset is mapIndex times the translation vector: with a translation of (0, 0, 30)
        // and mapIndex -1, the floor's parent moves by (0, 0, -30).
        map.mapParent.translate(status.expandedMapTranslation.jPCTVector.x * mapIndex, status.expandedMapTranslation.jPCTVector.y * mapIndex, status.expandedMapTranslation.jPCTVector.z * mapIndex);
        // Only copies go into the shared world, so the floor's own world keeps its objects for
        // when it is shown alone again.
        Enumeration<Object3D> objects = map.world.getObjects();
        while(objects.hasMoreElements()) {
            Object3D base = objects.nextElement();
            Object3D copy = new Object3D(base);
            copy.addParent(map.mapParent);  //set parent
            status.currentMap.world.addObject(copy);
            // Ids are recorded so that contraction can remove exactly these copies.
            status.expandedMapsObj.add(copy.getID());
        }
    }

    private void cleanMap(MapViewStatus status, ConcurrentLinkedQueue<Element> children, ConcurrentLinkedQueue<HighlightPolygon> highLightPolygons, java.util.Map<Map, TextLabel> textLabelMap){
        //1. Remove previous Rooms, Elements and annotations for current map
        if (status.currentMap != null) {
            // Only what belongs to the current map is hidden; the queues keep their elements, so
            // callers can show them again on the next map.
            if (!children.isEmpty()) {
                for (Element e : children){
                    e.hide(status);
                }
            }

            if (!highLightPolygons.isEmpty()) {
                for (HighlightPolygon highLightPolygon : highLightPolygons) {
                    highLightPolygon.hide(status, fb);
                }
            }

            // The current map's label is removed from the scene but stays in textLabelMap.
            if(textLabelMap.containsKey(status.currentMap)) {
                textLabelMap.get(status.currentMap).remove(status);
            }

            // Any label build in progress is cancelled, even one for another map.
            if (showTextAnnotation != null) {
                showTextAnnotation.onCancelled();
                showTextAnnotation = null;
            }
        }
    }

    //====================================================================Camera Method===================================================================
    /* anything camera related must be done inside ondrawFrame */
    private void syncCamera(Map oldMap, World world) {
        //2. create new cameraController and set camera
        if (camera == null) {
            // No camera yet: a plain one is created for the given world with no boundary.
            camera = new MapViewCamera(this, world, null);
        } else { //update camera with new camera content by viewpoint
            //create camera based on MapCameraView, which require rendered parent
            if (oldMap == null && status.currentMap != null) {//from blank map to draw new camera
                // Going from no map to a map, a fresh camera frames the whole map with its heading
                // negated and a fixed tilt, with no animation.
                camera = new MapViewCamera(this, world, null);
                float heading = -status.currentMap.heading;
                float tilting = 0.4712f;
                frame(status.currentMap, heading, tilting, 0, 0);
            } else {
                // In all other cases heading, tilt, position and boundary are copied into a camera
                // built for the new world, so the view does not jump.
                CameraStatus cameraStatus = new CameraStatus(camera.currentHeadingAngle, camera.currentTiltAngle, camera.cam.getPosition());
                camera = new MapViewCamera(this, world, camera.boundary);
                camera.setStatus(cameraStatus); //initial state saved
            }
        }

        // Queued requests are replayed in order only while the target map is shown. Here each
        // orbit or frame call runs at once instead of being queued again, as long as the buffer
        // exists. The first time the maps differ, the rest stays queued.
        while (!cameraRequestQueue.isEmpty()) {
            if(status.currentMap == status.targetMap){
                CameraRequest request = cameraRequestQueue.poll();
                switch (request.requestType) {
                    case CameraRequest.ORBIT:
                        orbit(request.focusables, request.heading, request.tilt, request.over, request.padding);
                        break;
                    case CameraRequest.FRAME:
                        frame(request.focusables, request.heading, request.tilt, request.over, request.padding);
                        break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Returns the internal angle negated; this is the sign the code itself uses when it passes a
     * heading back in.
     */
    public float getCameraHeading(){
        return -camera.currentHeadingAngle;
    }

    public float getCameraTilting(){
        return camera.currentTiltAngle;
    }

    /**
     * Overloads with fewer arguments use padding 0 and wrap a single focusable in an array.
     */
    public void orbit(Focusable focusable, float heading, float tilt, float duration){
        Focusable[] focusables = {focusable};
        orbit(focusables, heading, tilt, duration, 0);
    }

    public void orbit(Focusable focusable, float heading, float tilt, float duration, float padding){
        Focusable[] focusables = {focusable};
        orbit(focusables, heading, tilt, duration, padding);
    }

    /**
     * Goes straight to the camera, without the queueing that orbit and frame use.
     */
    public void zoom(int step, float duration){
        camera.zoom(step, duration);
    }

    public void orbit(Focusable[] focusables, float heading, float tilt, float duration){
        orbit(focusables, heading, tilt, duration, 0);
    }

    /**
     * Runs at once when the buffer, the camera and the target map are all in place. Otherwise it
     * is queued: calling setMap(B) and then orbit before B loads replays the orbit after B's
     * syncCamera.
     */
    public void orbit(Focusable[] focusables, float heading, float tilt, float duration, float padding){
        if(fb != null && status.currentMap == status.targetMap && camera != null) {
            camera.orbit(focusables, heading, tilt, duration, padding);
        } else {
            CameraRequest request = new CameraRequest(CameraRequest.ORBIT, focusables, heading, tilt, duration, padding);
            cameraRequestQueue.add(request);
        }
    }

    public void frame(Focusable focusable, float heading, float tilt, float duration){
        Focusable[] focusables = {focusable};
        frame(focusables, heading, tilt, duration, 0);
    }

    public void frame(Focusable focusable, float heading, float tilt, float duration, float padding){
        Focusable[] focusables = {focusable};
        frame(focusables, heading, tilt, duration, padding);
    }

    public void frame(Focusable[] focusables, float heading, float tilt, float duration){
        frame(focusables, heading, tilt, duration, 0);
    }

    /**
     * Same queueing rule as orbit, with a FRAME request type.
     */
    public void frame(Focusable[] focusables, float heading, float tilt, float duration, float padding){
        if(fb != null && status.currentMap == status.targetMap && camera != null) {
            camera.frame(focusables, heading, tilt, duration, padding);
        } else {
            CameraRequest request = new CameraRequest(CameraRequest.FRAME, focusables, heading, tilt, duration, padding);
            cameraRequestQueue.add(request);
        }
    }

    /**
     * Builds round(over * 60) even steps at i/steps of the way, then adds the exact target.
     * Example: over 0.5 gives 30 steps, states i = 0..29 plus the target, so 31 frames, with the
     * first equal to the start. With over 0 no intermediate state is added, because float division
     * gives infinity without throwing, and the camera jumps straight to the target. Any animation
     * still running is replaced.
     */
    void cameraAnimationCalculate(float fromHeading, float fromTilt, SimpleVector fromPosition, float toHeading, float toTilt, SimpleVector toPosition, float over){
        cameraAnimationSteps.clear();

        // Assumes 60 frames per second; a slower device stretches the animation in time.
        int steps = Math.round(over * 60); //fps = 60
        float headingDiff = Utils.differenceBetweenAngles(fromHeading, toHeading);
        float tiltDiff = Utils.differenceBetweenAngles(fromTilt, toTilt);

        float stepHeading = headingDiff / steps;
        float stepTilting = tiltDiff / steps;
        SimpleVector stepPosition = toPosition.calcSub(fromPosition);
        stepPosition.scalarMul(1f / steps);

        //calculate middle camera states and line
        for(int i = 0; i < steps; i++){
            cameraAnimationSteps.add(new CameraStatus(fromHeading + stepHeading * i, fromTilt + stepTilting * i, fromPosition.calcAdd(stepPosition.scalar(i))));
        }
        cameraAnimationSteps.add(new CameraStatus(toHeading, toTilt, toPosition));
    }

    private void cameraAnimation(){
        // Each step resets orientation and then applies heading around Z and tilt around X, so the
        // steps are absolute states rather than increments.
        if(!cameraAnimationSteps.isEmpty() && camera != null){
            CameraStatus step = cameraAnimationSteps.poll();
            if (step != null) {
                camera.cam.setOrientation(new SimpleVector(0, 0, -1), new SimpleVector(0, 1, 0));
                camera.cam.rotateCameraZ(step.heading);
                camera.currentHeadingAngle = step.heading;

                camera.cam.rotateCameraX(-step.tilt);
                camera.currentTiltAngle = step.tilt;

                camera.cam.setPosition(step.position);

                // The delegate and the annotation angles are updated on every step, not only at
                // the end.
                if(delegate != null){
                    delegate.onCameraBearingChange(camera.currentHeadingAngle);
                }
                //re-calculate annotation angle
                updateAnnotation();
            }
        }
    }

    //==========================================================User Interaction===========================================================================
    public void setRotateGestureEnabled(boolean enabled) {
        rotateGestureEnabled = enabled;
    }

    public boolean getRotateGestureEnabled(){
        return rotateGestureEnabled;
    }

    /**
     * Overlays come first, then polygons hit by a ray through the point, then the delegate is told
     * about them.
     */
    void sceneTapped(SimpleVector point){
        int size = overlays.size();
        List<Overlay> selectedOverlays = new ArrayList<>();
        Polygon[] selectedPolygons = {};

        if(size > 0) {
            for (int i = 0; i < size; i++) {
                Overlay overlay = overlays.get(i);
                // Only overlays on a shown or contracting map, or with no map, can be hit.
                if (status.isMapDisplayedOrContracting(overlay.currentMap) || overlay.currentMap == null) {
                    SimpleVector overlayVector = Interact2D.project3D2D(world.getCamera(), fb, overlay.getPosition().jPCTVector);
                    if (overlayVector != null) {
                        Rectangle area = null;
                        if (overlay.getClass().equals(Overlay2DImage.class)) {
                            Overlay2DImage imageOverlay = (Overlay2DImage) overlay;
                            // An image overlay's box starts at its projected point minus its
                            // anchor offsets.
                            area = new Rectangle(Math.round(overlayVector.x) - imageOverlay.anchor_point_x, Math.round(overlayVector.y) - imageOverlay.anchor_point_y, overlay.width, overlay.height);
                        }
                        if (overlay.getClass().equals(Overlay2DLabel.class)) {
                            // A label overlay's box is centered horizontally with its bottom edge
                            // at the projected point: width 80, height 20, projected at (200, 300)
                            // gives a box from x 160, y 280, 80 by 20. Only exact class matches
                            // get a box.
                            area = new Rectangle(Math.round(overlayVector.x) - overlay.width / 2, Math.round(overlayVector.y) - overlay.height, overlay.width, overlay.height);
                        }

                        if (area != null) {
                            if (area.contains(Math.round(point.x), Math.round(point.y))) {
                                selectedOverlays.add(overlay);
                            }
                        }
                    }
                }
            }
        }

        // The tap is turned into a world-space ray from the camera, which is tested against every
        // polygon of every displayed floor.
        SimpleVector vector = Interact2D.reproject2D3DWS(camera.cam, fb, Math.round(point.x), Math.round(point.y));
        if(vector != null){
            List<Polygon> selectedRooms = new ArrayList<>();
            SimpleVector direction = vector.normalize();
            ArrayList<Map> list = new ArrayList<>();
            if (status.expanded && status.expandedMaps != null) {
                list = status.expandedMaps;
            }
            if(status.currentMap != null && !list.contains(status.currentMap)){
                list.add(status.currentMap);
            }

            for (Map map : list) {
                //look for the room polygon of the user
                Polygon[] roomP = map.getPolygons();
                MapModel.ModelObject[] roomMO = map.model.objects;

                for (Polygon polygon : roomP) {
                    SimpleVector cameraPosition = camera.cam.getPosition();

                    //if polygon module is -1, then it is not a room or wall
                    if (polygon.modelIndex != -1) {
                        //add the polygon to a list of polygons if the distance between the polygon and camera is not 1E12F
                        if (roomMO[polygon.modelIndex].calcMinDistance(cameraPosition, direction, 10000,  polygon.map.mapParent.getTranslation()) != 1E12F) {
                            selectedRooms.add(polygon);
                        }
                    }
                }
            }

            selectedPolygons = selectedRooms.toArray(new Polygon[selectedRooms.size()]);
        }

        if(selectedOverlays.size() > 0 || selectedPolygons.length > 0){
            if(delegate != null) {
                boolean triggered = false;
                // Overlays are offered in list order and polygons from last hit to first; the
                // first delegate call returning true stops the rest.
                for(int i = 0; i < selectedOverlays.size() && !triggered; i++){
                    triggered = delegate.didTapOverlay(selectedOverlays.get(i));
                }

                for (int i = selectedPolygons.length - 1; i >= 0 && !triggered; i--){
                    if(selectedPolygons[i] != null){
                        triggered = delegate.didTapPolygon(selectedPolygons[i]);
                    }
                }
            }
        } else {
            // didTapNothing is called only when nothing was hit at all, not when hits were found
            // but every delegate call returned false.
            if(delegate != null){
                delegate.didTapNothing();
            }
        }
    }

    //=============================================================Element===============================================================
    public void addElement(Element element){
        element.add(this);
    }

    public void removeElement(Element element){
        // The element may be shown or still waiting to be shown, so it is removed from whichever
        // queue holds it.
        if(!children.remove(element)){
            newChildren.remove(element);
        }
        element.remove(this);
    }

    public void removeAllElements(){
        // Pending elements are just dropped, while shown ones each get remove.
        newChildren.clear();

        while(!children.isEmpty()){
            Element element = children.poll();
            if(element != null){
                element.remove(this);
            }
        }
    }

    private void childAnimation(){
        for(Element child : children){
            child.elementAnimation(this);
        }
    }
    //=============================================================Polygon Coloring===============================================================

    public void setColor(Polygon polygon, int color, float over){
        // The first change to a polygon creates its highlight and queues it for showing next
        // frame; the color change itself is applied right away with an animation over the given
        // time.
        if(!highLightPolygonMap.containsKey(polygon)){
            HighlightPolygon colorPolygon = new HighlightPolygon(polygon);
            highLightPolygonMap.put(polygon, colorPolygon);
            addHighLightPolygons.add(colorPolygon);
        }
        highLightPolygonMap.get(polygon).setColor(color, over);
    }

    public void setColor(Polygon polygon, int labelColor, int polygonColor, float over){
        if(!highLightPolygonMap.containsKey(polygon)){
            HighlightPolygon colorPolygon = new HighlightPolygon(polygon);
            highLightPolygonMap.put(polygon, colorPolygon);
            addHighLightPolygons.add(colorPolygon);
        }
        // This overload also sets the label color, and passes the frame buffer for it.
        highLightPolygonMap.get(polygon).setColor(polygonColor, labelColor, fb, over);
    }

    public void setHeight(Polygon polygon, float height, float over){
        if(!highLightPolygonMap.containsKey(polygon)){
            HighlightPolygon colorPolygon = new HighlightPolygon(polygon);
            highLightPolygonMap.put(polygon, colorPolygon);
            addHighLightPolygons.add(colorPolygon);
        }
        highLightPolygonMap.get(polygon).setHeight(height, over);
    }

    /**
     * Removes the highlight from whichever queue holds it and drops the mapping, so a later
     * setColor starts a fresh highlight.
     */
    public void resetPolygon(Polygon polygon){
        if(highLightPolygonMap.containsKey(polygon)){
            HighlightPolygon colorPolygon = highLightPolygonMap.get(polygon);
            if(!highLightPolygons.remove(colorPolygon)){
                addHighLightPolygons.remove(colorPolygon);
            }
            colorPolygon.remove(this);
            highLightPolygonMap.remove(polygon);
        }
    }

    private void highLightPolygonAnimation(){
        for(HighlightPolygon highLightPolygon : highLightPolygons){
            highLightPolygon.elementAnimation(status);
        }
    }

    //=======================================================Show Text Annotation=======================================
    public void addAllStoreLabels(Venue venue, TextPaint paint){
        // Old labels for the venue are queued for removal first; onDrawFrame then builds new ones
        // with the given paint.
        removeAllStoreLabels(venue);

        status.showTextLabel = true;
        status.textLabelPaint = paint;
        status.textLabelVenue = venue;
    }

    public void removeAllStoreLabels(Venue venue){
        // Clearing the flag stops onDrawFrame from building or showing labels. A null venue only
        // clears the flag and leaves the built labels in place.
        status.showTextLabel = false;

        if(venue != null){
            Map[] maps = venue.getMaps();
            for(Map m : maps){
                if (textLabelMap.containsKey(m)) {
                    removedTextLabels.add(textLabelMap.get(m));
                    textLabelMap.remove(m);

                    if(showTextAnnotation != null && showTextAnnotation.map == m){
                        showTextAnnotation.onCancelled();
                        showTextAnnotation = null;
                    }
                }
            }
        }
    }

    //=========================================================Image Annotation=========================================================================
    private synchronized void showImageAnnotation(Map map){
        // loadingImageFlag is set before the task starts, so each map gets at most one
        // image-annotation load.
        if(!map.loadingImageFlag) {
            ShowImageAnnotation showImageAnnotation = new ShowImageAnnotation(map);
            map.loadingImageFlag = true;
            showImageAnnotation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fb);
        }
    }

    //================================================Update Annotation======================================
    private void updateAnnotation(){
        // The same list as in onDrawFrame: the expanded floors plus the current map.
        ArrayList<Map> list = new ArrayList<>();
        if (status.expanded && status.expandedMaps != null) {
            list = status.expandedMaps;
        }
        if(status.currentMap != null && !list.contains(status.currentMap)){
            list.add(status.currentMap);
        }

        for (Map map : list) {
            //heading normalized to [0, 2*PI)
            float heading = (camera.currentHeadingAngle % 6.2831855f + 6.2831855f) % 6.2831855f;
            for (Polygon p : map.getPolygons()) {
                if (p != null) {
                    Annotation annotation = p.getAnnotation();
                    if (annotation != null && annotation.controller != null) {
                        // Annotations facing away, with a difference between π/2 and 3π/2, are
                        // queued for angle adjustment: heading 0 against an annotation at π gives
                        // π and is adjusted, while 0.1 against 6.2 gives 6.1 and is not.
                        double diff = Math.abs(heading - annotation.heading);
                        if (diff >= Math.PI / 2 && diff <= 3 * Math.PI / 2) {
                            annotation.angleAdjust = true;
                            annotation.controller.annotations.add(annotation);
                        }
                    }
                }
            }

            if (map.logoLabel != null) {
                map.logoLabel.update();
            }

            if (textLabelMap.containsKey(map)) {
                textLabelMap.get(map).update();
            }
        }
    }

    //============================================Non API Private class======================================================
    class CameraRequest{
        //camera move requested before the target map was shown, replayed in syncCamera
        static final int FRAME = 1;
        /**
         * Tells syncCamera which of frame or orbit to replay.
         */
        static final int ORBIT = 2;

        /**
         * The arguments of the original call, kept so the replay passes them unchanged.
         */
        final int requestType;
        final Focusable[] focusables;
        final float heading;
        final float tilt;
        final float over;
        final float padding;

        CameraRequest(int requestType, Focusable[] focusables, float heading, float tilt, float over, float padding) {
            this.requestType = requestType;
            this.focusables = focusables;
            this.heading = heading;
            this.tilt = tilt;
            this.over = over;
            this.padding = padding;
        }
    }

    /**
     * One camera pose, used both as an animation step and to carry a pose into a newly built
     * camera.
     */
    class CameraStatus{
        final float heading;
        final float tilt;
        final SimpleVector position;

        CameraStatus(float heading, float tilt, SimpleVector position) {
            this.heading = heading;
            this.tilt = tilt;
            this.position = position;
        }
    }
}
