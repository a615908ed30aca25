/*
 * Builds a map's 3D world on a background thread and hands it to the map when done. doInBackground
 * turns each model object into a textured Object3D, merges them in batches, prepares annotations,
 * adds logo objects, then builds and compiles the World. The cancelled flag is checked between
 * these phases, and on cancel the partly built world is cleared. onPostExecute stores the world on
 * the map and sets it ready, or reports an error to the internal callback. The map's loading flag
 * makes sure only one task builds a given map at a time.
 */
package com.dalrorix.sdk;

import android.os.AsyncTask;
import android.util.Pair;

import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;
import com.dalrorix.jpct.World;

//task for building the 3D world of the map asynchronously
class CreateMapTask extends AsyncTask<Pair<Map, DalrorixCallback<Map>>, Integer, World> {

    Pair<Map, DalrorixCallback<Map>> pair;
    private InternalCallback<Pair<Map, DalrorixCallback<Map>>> callback;
    /**
     * Number of model objects merged into one Object3D; fewer, larger objects are added to the
     * world.
     */
    private final int MERGE_3D_OBJECTS_LENGTH = 100;

    CreateMapTask(InternalCallback<Pair<Map, DalrorixCallback<Map>>> callback) {
        this.callback = callback;
    }

    /**
     * Set by onCancelled and read between steps of doInBackground, so a cancel stops work at the
     * next check.
     */
    private boolean cancelled = false;
    // Set when this task marks the map as loading; only then does it clear the mark.
    private boolean building = false;

    @SafeVarargs
    @Override
    protected final World doInBackground(Pair<Map, DalrorixCallback<Map>>... params) {
        pair = params[0];
        Map map = pair.first;
        // If another task is already loading this map, this one returns null without touching the
        // flag, and onPostExecute then reports "Create Map failed".
        if (!map.isLoading()) {
            map.setIsLoading(true);
            building = true;
            MapModel mapModel = map.model;
            final MapModel.ModelObject[] modelObjects = mapModel.objects;
            Annotation[] annotations = mapModel.annotations;
            TextureManager textureManager = TextureManager.getInstance();
            World world = new World();
            Object3D[] objects3d = null;
            Object3D newObject;
            for (int i = 0; i < modelObjects.length; i++) {
                // Example with 250 objects: batches start at i = 0, 100 and 200, giving arrays of
                // 100, 100 and 50; the first two are merged when the next batch starts, the last
                // after the loop.
                int index = i % MERGE_3D_OBJECTS_LENGTH;
                if (index == 0) {
                    if (objects3d != null) {
                        Object3D mergedObject = Object3D.mergeAll(objects3d);
                        world.addObject(mergedObject);
                    }
                    // Sizing the last batch to the objects left means mergeAll gets an array with
                    // no empty slots.
                    objects3d = new Object3D[Math.min(MERGE_3D_OBJECTS_LENGTH, modelObjects.length - i)];
                }
                MapModel.ModelObject modelObject = modelObjects[i];
                // Textures are shared by colour name in the global TextureManager, so only the
                // first object with a given name creates its 2x2 single-colour texture.
                if (!textureManager.containsTexture(modelObject.colorName)) {
                    Texture texture = new Texture(2, 2, new RGBColor(modelObject.r, modelObject.g, modelObject.b));
                    texture.enable4bpp(true);
                    textureManager.addTexture(modelObject.colorName, texture);
                }
                int textureID = textureManager.getTextureID(modelObject.colorName);
                newObject = new Object3D(modelObject.getCoordinates(), modelObject.getNormals(), modelObject.getTexCoor(), textureID);
                if (objects3d != null) {
                    objects3d[index] = newObject;
                }

                if (cancelled) {
                    return null;
                }
            }
            //for the remain objects
            if (objects3d != null && objects3d.length > 0) {
                Object3D mergedObject = Object3D.mergeAll(objects3d);
                mergedObject.strip();
                world.addObject(mergedObject);
            }


            if (cancelled) {
                world.removeAll();
                return null;
            }
            // The label is sized from the model's logo count; image annotations go into it, and
            // all others only get their text prepared.
            map.logoLabel = new LogoLabel(mapModel.logoAmount);
            //prepare annotations
            for (Annotation annotation : annotations) {
                if (annotation.type == AnnotationType.IMAGE) {
                    annotation.prepareLogo();
                    map.logoLabel.addAnnotation(annotation);
                } else {
                    annotation.prepareText();
                }
            }

            if (cancelled) {
                world.removeAll();
                return null;
            }

            // Only annotations held by the logo label that have a built object are added to the
            // world here.
            for (Annotation annotation : map.logoLabel.annotations) {
                if (annotation.annotationObj != null) {
                    world.addObject(annotation.annotationObj);
                }
            }
            world.buildAllObjects();
            world.compileAllObjects();

            if (cancelled) {
                world.removeAll();
                return null;
            } else {
                return world;
            }
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        cancelled = true;
        // After AsyncTask.cancel, onPostExecute is skipped, so the map is released and the cancel
        // reported here; MapView cancels by calling this method, and onPostExecute follows.
        if (isCancelled() && pair != null) {
            onPostExecute(null);
        }
    }

    @Override
    protected void onPostExecute(World result) {
        // pair is set at the start of doInBackground, which this method relies on.
        Map map = pair.first;
        if (building) {
            map.setIsLoading(false);
        }
        // A world counts only if no cancel came in, even when a world was returned.
        if (result != null && !cancelled) {
            map.world = result;
            map.mapReady = true;
            callback.onCompleted(pair);

        } else {
            DalroRixException exception = cancelled ? new DalroRixException("Create Map: " + map.getName() + " task is cancelled") : new DalroRixException("Create Map failed");
            callback.onError(pair, exception);
        }
    }
}
