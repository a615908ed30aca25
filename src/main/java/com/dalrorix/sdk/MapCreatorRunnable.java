package com.dalrorix.sdk;

import android.os.Process;
import android.util.Pair;

import com.dalrorix.jpct.Logger;
import com.dalrorix.jpct.World;

/**
 * Builds a map's 3D world, its merged objects and its annotations, in the background right after
 * the map is decoded, so that showing the map later needs no build. The map is then ready, as
 * CreateMapTask leaves it, and the manager hands the requested map to the MapView again.
 */
class MapCreatorRunnable implements Runnable {

    private final TaskRunnableMapCreateMethods mMapTask;

    /**
     * Methods the task provides to this runnable.
     */
    interface TaskRunnableMapCreateMethods {

        Map getMap();

        void handleMapCreateState(int state);
    }

    static final int CREATE_STATE_FAILED = -1;
    static final int CREATE_STATE_COMPLETED = 1;

    MapCreatorRunnable(TaskRunnableMapCreateMethods mapTask) {
        mMapTask = mapTask;
    }

    @Override
    public void run() {
        // Background priority keeps the build from competing with the UI and GL threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Map map = mMapTask.getMap();
        // The state stays failed unless the map ends up ready.
        int state = CREATE_STATE_FAILED;
        boolean building = false;
        try {
            World world = null;
            // One map at a time: the builds share the global texture manager.
            synchronized (MapCreatorRunnable.class) {
                // A map that CreateMapTask is already building, or that is built, is left alone.
                if (!map.mapReady && !map.isLoading()) {
                    // Records that this run claimed the map, so the catch clears loading only for
                    // a build it started.
                    building = true;
                    // The same build as an on-demand CreateMapTask; it marks the map as loading
                    // and returns null if another build took the map first.
                    world = new CreateMapTask(null).doInBackground(new Pair<Map, DalrorixCallback<Map>>(map, null));
                }
            }
            // world is stored before mapReady is raised; both are volatile, so a thread that sees
            // mapReady also sees the world.
            if (world != null) {
                map.world = world;
                map.mapReady = true;
                map.setIsLoading(false);
            }
            // A map that another build made ready also counts as completed.
            if (map.mapReady) {
                state = CREATE_STATE_COMPLETED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Create map objects failed.", 1);
            // Lets an on-demand CreateMapTask build the map later.
            if (building && !map.mapReady) {
                map.setIsLoading(false);
            }
        }
        // Reported on every path, failure included, so the task always learns the outcome.
        mMapTask.handleMapCreateState(state);
        // Clears any interrupt flag so the pooled thread starts its next task uninterrupted.
        Thread.interrupted();
    }
}
