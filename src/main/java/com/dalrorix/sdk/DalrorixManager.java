package com.dalrorix.sdk;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.google.common.io.ByteStreams;
import com.dalrorix.jpct.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This Manager deals with HTTP download and decode of venue data and creation of map objects<br>
 *
 */
class DalrorixManager {

    /**
     * Name of the SharedPreferences file that holds the "usableCache" flag. The saved ETags are
     * written through Utils.
     */
    public static final String CACHE_CHECK = "Dalrorix";

    // Defines an handle message type for the download thread
    static final int DOWNLOAD_DATA_FAILED = -1;
    static final int DOWNLOAD_DATA_COMPLETE = 1;
    static final int LOAD_VENUE_FAILED = -2;
    static final int LOAD_VENUE_COMPLETE = 2;
    static final int CREATE_MAP_OBJ_FAILED = -3;
    static final int CREATE_MAP_OBJ_COMPLETE = 3;
    static final int UPDATE_CACHE_COMPLETE = 4;
    static final int DOWNLOAD_DATA_STARTED = 11;
    static final int CREATE_MAP_OBJ_STARTED = 33;

    /**
     * These two states never reach the Handler. handleState consumes them and moves the task on to
     * the download or decode pool.
     */
    private static final int CACHE_DATA_FOUND = 5;
    private static final int CACHE_DATA_NO_FOUND = -5;

    /**
     * Set from SharedPreferences only when a cache file is loaded.
     */
    String eTag;
    /**
     * When true, a failed download is not reported, because the venue has already been served from
     * cache. After a successful cached load, a fresh download also runs in the background.
     */
    boolean usingCache = false;

    // Sets the number of core
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE_TIME = 1;

    // A queue of MapViewer Tasks. Tasks are handed to a ThreadPool.
    private final Queue<VenueTask> mVenueTasksQueue;
    private final Queue<MapTask> mMapTasksQueue;

    // This callback will pass back Venue or an error if any error happened
    private DalrorixCallback<Venue> mCallback;

    private final ThreadPoolExecutor mDownloadVenueThreadPool;
    private final ThreadPoolExecutor mDecodeVenueThreadPool;
    private final ThreadPoolExecutor mCreateMapThreadPool;

    private Handler mHandler;

     private MapView mapView;
    private Pair<Map, DalrorixCallback<Map>> requestMapPair;
    /**
     * Limits the fallback to one network retry after a decode failure. It is reset when a load
     * completes and when the retry fails too.
     */
    private int loadingCounter = 0;

    // A managed static instance that can run on multiple threads.
    private static DalrorixManager sInstance = null;

    static {
        // Create the singleton DalrorixManager
        sInstance = new DalrorixManager();
    }

    /**
     * An private DalrorixManger constructor
     */
    private DalrorixManager() {

        // Instantiates the queue of Runnables as a LinkedBlockingQueue
        BlockingQueue<Runnable> downloadVenueWorkQueue = new LinkedBlockingQueue<Runnable>();
        // The work queues have no size limit, so the core size is also the maximum number of
        // threads and extra tasks wait in the queue.
        BlockingQueue<Runnable> decodeVenueWorkQueue = new LinkedBlockingQueue<Runnable>();
        BlockingQueue<Runnable> createMapWorkQueue = new LinkedBlockingQueue<Runnable>();
        // Instantiates a queue of VenueTasks
        mVenueTasksQueue = new LinkedBlockingQueue<VenueTask>();
        mMapTasksQueue = new LinkedBlockingQueue<MapTask>();

        // Creates a thread pool manager for network downloader
        mDownloadVenueThreadPool = new ThreadPoolExecutor(
                4, // Initial pool size
                4, // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                downloadVenueWorkQueue);

        // Creates a thread pool manager for downloader decoder
        mDecodeVenueThreadPool = new ThreadPoolExecutor(
                4, // Initial pool size
                4, // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                decodeVenueWorkQueue);
        // Creates a thread pool manager for create map objects
        mCreateMapThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES, // Initial pool size
                NUMBER_OF_CORES, // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                createMapWorkQueue);

        // Bound to the main looper, so callbacks and requestMapReady run on the UI thread,
        // whichever worker thread posted the message.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {

                // message.obj must never be null, because getClass is called on it. Every sender
                // in this class passes a task as obj.
                if(message.obj.getClass() == VenueTask.class) {
                    VenueTask venueTask = (VenueTask) message.obj;
                    if(mCallback!=null){
                        switch (message.what) {
                            case LOAD_VENUE_FAILED:
                                mCallback.onError(new DalroRixException("Error in venue data"));
                                break;
                            case LOAD_VENUE_COMPLETE:
                                mCallback.onCompleted(venueTask.getVenue());
                                break;
                        }
                    }
                } else {
                    // Only completed map creation is forwarded. Other map states are dropped here.
                    if(mapView != null && message.what == CREATE_MAP_OBJ_COMPLETE) {
                        if(requestMapPair != null) {
                            mapView.requestMapReady(requestMapPair);
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns the Singleton DalrorixManger object
     */
    static DalrorixManager getInstance() {
        return sInstance;
    }

    /**
     * Expose a callback to Map Viewer Task so it can request a overlay map when ready
     * @param requestMapPair The request Map with Callback function
     */
     void setRequestMap(Pair<Map, DalrorixCallback<Map>> requestMapPair) {
        this.requestMapPair = requestMapPair;
    }

    void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Handle Venue downloading state change.
     *
     * @param venueTask the Venue task
     * @param state HTTP downloading thread state change
     */
    void handleState(VenueTask venueTask, int state) {
        /*
         * Depending on the state of the download, do the following:
         */
        switch (state) {
            // If the download failed and no cache is in use, report the error
            case DOWNLOAD_DATA_FAILED:
                Logger.log("download data failed");
                // mCallback must already have been set by startGetVenue, or this line throws
                // NullPointerException.
                if(!usingCache)
                    mCallback.onError(new DalroRixException("download data failed"));
                break;

            case CACHE_DATA_NO_FOUND:
                Logger.log("no cache exists");
                usingCache = false;
                mDownloadVenueThreadPool.execute(venueTask.getHTTPDownloadRunnable());
                break;

            case CACHE_DATA_FOUND:
                Logger.log("using exists cache");
                mDecodeVenueThreadPool.execute(venueTask.getVenueDecodeRunnable());
                usingCache = true;
                break;

            case DOWNLOAD_DATA_COMPLETE:
                Logger.log("download data complete");
                //save eTag
                Utils.saveSharedPreferences(venueTask.getVenue().getSlug()+"ETag", venueTask.getETag());
                mDecodeVenueThreadPool.execute(venueTask.getVenueDecodeRunnable());
                usingCache = false;
                break;

            case UPDATE_CACHE_COMPLETE:
                Utils.saveSharedPreferences(venueTask.getVenue().getSlug()+"ETag", venueTask.getETag());
                break;
            case LOAD_VENUE_FAILED:
                Logger.log("load venue failed");
                // The first decode failure triggers one fresh download instead of an error. A
                // second failure resets the counter and reports the error.
                if(loadingCounter < 1) {
                    usingCache = false;
                    mDownloadVenueThreadPool.execute(venueTask.getHTTPDownloadRunnable());
                    loadingCounter++;
                } else {
                    loadingCounter = 0;
                    mHandler.obtainMessage(state, venueTask).sendToTarget();
                }
                break;

            // The venue has been decoded
            case LOAD_VENUE_COMPLETE:
                Logger.log("load venue complete");
                loadingCounter = 0;
                mHandler.obtainMessage(state, venueTask).sendToTarget();
                //refresh the data from the network when the venue was loaded from cache
                if(usingCache)
                    mDownloadVenueThreadPool.execute(venueTask.getHTTPDownloadRunnable());
                break;

            default:
                // In all other situations, pass the state into Handler
                mHandler.obtainMessage(state, venueTask).sendToTarget();
                break;
        }
    }

    /**
     * Handle Map objects creating state change.
     *
     * @param mapTask the Map task
     * @param state creating Map objects states
     */
    void handleState(MapTask mapTask, int state) {
        /*
         * Depending on the state of the map creation, do the following:
         */
        switch (state) {

            // Map object creation requested
            case CREATE_MAP_OBJ_STARTED:
                mCreateMapThreadPool.execute(mapTask.getMapCreateRunnable());
                break;

            case CREATE_MAP_OBJ_COMPLETE:
                mHandler.obtainMessage(state, mapTask).sendToTarget();
                break;

            default:
                // In all other situations, pass the state into Handler
                mHandler.obtainMessage(state, mapTask).sendToTarget();
                break;
        }
    }

    /**
     * Start downloading a venue
     * <p>
     * Manages the state change for the task on an ongoing basis.
     *
     * @param venueMeta Venue metadata
     * @param venueURL URL of the venue data file
     * @param fileName name of the venue data file in the cache
     * @param locationGenerators location generators for the venue
     * @param callback from Venue callback instance
     */
    void startGetVenue(
            Venue venueMeta,
            String venueURL,
            String fileName,
            LocationGenerator[] locationGenerators,
            DalrorixCallback<Venue> callback) {

        // Reuses a pooled task if one is available. This method never puts tasks back into the
        // queue.
        VenueTask venueTask  = sInstance.mVenueTasksQueue.poll();
        // If the queue was empty, create a new MapViewer Task
        if (null == venueTask) {
            venueTask = new VenueTask();
        }

        // Initializes the task
        venueTask.initializeDownloaderTask(sInstance, venueURL, fileName, venueMeta, locationGenerators);
        this.mCallback = callback;
        SharedPreferences sp = DalroRix.context.getSharedPreferences(CACHE_CHECK, 0);
        boolean hasCaches = sp.getBoolean("usableCache", false);
        // The cache file is used only if the "usableCache" preference is also true.
        File file = new File(DalroRix.context.getCacheDir(), fileName);
        if(file.exists() && hasCaches){
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                this.eTag = sp.getString(venueMeta.getSlug()+"ETag",null);
                ByteBuffer buf = ByteBuffer.wrap(bytes);
                // The cached venue data is decoded as little-endian.
                buf.order(ByteOrder.LITTLE_ENDIAN);
                venueTask.setByteBuffer(buf);
                sInstance.handleState(venueTask, CACHE_DATA_FOUND);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                sInstance.handleState(venueTask, CACHE_DATA_NO_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                sInstance.handleState(venueTask, CACHE_DATA_NO_FOUND);
            }finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            sInstance.handleState(venueTask, CACHE_DATA_NO_FOUND);
        }
    }

    static MapTask startCreateMap(Map map) {
        MapTask mapTask  = sInstance.mMapTasksQueue.poll();

        // If the queue was empty, create a new MapViewer Task
        if (null == mapTask) {
            mapTask = new MapTask();
        }

        // Initializes the task
        mapTask.initializeMapTask(sInstance, map);
        return mapTask;
    }
}
