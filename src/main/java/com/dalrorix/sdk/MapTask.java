package com.dalrorix.sdk;

/**
 * One map-build job that runs MapCreatorRunnable and reports its state changes to the manager.
 */
@SuppressWarnings("WeakerAccess")
class MapTask implements MapCreatorRunnable.TaskRunnableMapCreateMethods {


    // The Runnable that builds the Map for this task.
    private final Runnable mMapCreateRunnable;
    private static DalrorixManager sDalrorixManager;
    private Thread mCurrentThread;
    private Map mMap;

    /*
     * Creates an MapTask containing Runnable objects and initializes required fields.
     */
    MapTask() {

        // Creates the Runnable that builds the Map
        mMapCreateRunnable = new MapCreatorRunnable(this);

        // The manager is static and shared by all tasks, so each construction or initialize call
        // replaces it for every task.
        sDalrorixManager = DalrorixManager.getInstance();
    }

    void initializeMapTask(DalrorixManager manager, Map map) {
        sDalrorixManager = manager;

        mMap = map;
    }

    @Override
    public Map getMap() {
        return mMap;
    }

    /**
     * Returns the MapTask instance's Runnable task
     *
     * @return The task
     */

    Runnable getMapCreateRunnable() {
        return mMapCreateRunnable;
    }

    /**
     * An implementation of abstract method defined in TaskRunnableMapCreateMethods
     *
     * @param state Results of the decode
     */
    @Override
    public void handleMapCreateState(int state) {

        int outState;

        // Converts the decode state to the overall state.
        switch (state) {
            // Maps runnable results to manager states: 0 gives 33, 1 gives 3, and anything else is
            // treated as -3.
            case 0:
                outState = DalrorixManager.CREATE_MAP_OBJ_STARTED;
                break;
            case MapCreatorRunnable.CREATE_STATE_COMPLETED:
                outState = DalrorixManager.CREATE_MAP_OBJ_COMPLETE;
                break;
            default:
                outState = DalrorixManager.CREATE_MAP_OBJ_FAILED;
                break;
        }
        handleState(outState);
    }

    private void handleState(int state) {
        // Forwards through the static manager, which belongs to whichever task set it last.
        sDalrorixManager.handleState(this, state);
    }

}
