package com.dalrorix.sdk;

import com.dalrorix.jpct.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

class VenueTask implements
        FileDownloadRunnable.TaskRunnableDownloadMethods,
        VenueDecodeRunnable.TaskRunnableVenueDecodeMethods
{

    /*
     * Creates a download Runnable for downloading the spatial data file and
     * a decode Runnable for Decoding the spatial data
     */
    private LocationGenerator[] mLocationGenerators;
    private final Runnable mDownloadRunnable;
    private final Runnable mDecodeRunnable;
    private Venue mVenue;
    private URL mVenueURL;
    private String mVenueFileName;
    private ByteBuffer mVenueByteBuffer;
    /**
     * Static and shared by all tasks, so the most recently initialized manager receives the states
     * of every task.
     */
    private static DalrorixManager sDalroRixManager;

    VenueTask() {
        mDownloadRunnable = new FileDownloadRunnable(this);
        mDecodeRunnable = new VenueDecodeRunnable(this);
        sDalroRixManager = DalrorixManager.getInstance();
    }

    /**
     * Initializes the task.
     * @param instance The {@link DalrorixManager} which initiated the task.
     * @param venueURL The URL of the venue file which will be downloaded.
     * @param fileName The name of the venue file which will be saved in cache.
     * @param venue The venue which will be created.
     * @param generators The array of generators.
     */
    void initializeDownloaderTask(DalrorixManager instance, String venueURL,
                                  String fileName, Venue venue, LocationGenerator[] generators) {
        sDalroRixManager = instance;
        mVenue = venue;
        mVenueFileName = fileName;
        mLocationGenerators = generators;
        // A malformed URL is only logged and leaves mVenueURL unchanged, possibly null.
        try {
            this.mVenueURL = new URL(venueURL);
        } catch (MalformedURLException e) {
            Logger.log("invalid URL");
        }
    }

    /**
     * Passes a download or decode state on to the manager.
     * @param state The result of the download or decode. Negative values mean a failure.
     */
    private void handleState(int state) {
        sDalroRixManager.handleState(this, state);
    }

    /*
     * Returns the runnable that downloads the venue file.
     */
    Runnable getHTTPDownloadRunnable() {
        return mDownloadRunnable;
    }

    /*
     * Returns the runnable that decodes the venue data.
     */
    Runnable getVenueDecodeRunnable() {
        return mDecodeRunnable;
    }

    @Override
    public void setByteBuffer(ByteBuffer buffer) {
        mVenueByteBuffer = buffer;
    }

    /**
     * Maps download results to manager states: -1 and 1 pass through, 2 (cache updated) becomes 4,
     * and anything else becomes 11.
     */
    @Override
    public void handleDownloadState(int state) {
        int outState;
        switch (state) {
            case FileDownloadRunnable.HTTP_STATE_FAILED:
                outState = DalrorixManager.DOWNLOAD_DATA_FAILED;
                break;
            case FileDownloadRunnable.HTTP_STATE_COMPLETED:
                outState = DalrorixManager.DOWNLOAD_DATA_COMPLETE;
                break;
            case FileDownloadRunnable.HTTP_STATE_UPDATE_CACHE:
                Logger.log("local cache updated");
                outState = DalrorixManager.UPDATE_CACHE_COMPLETE;
                break;
            default:
                outState = DalrorixManager.DOWNLOAD_DATA_STARTED;
                break;
        }
        handleState(outState);
    }

    @Override
    public URL getURL() {
        return mVenueURL;
    }

    @Override
    public String getFileName() {
        return mVenueFileName;
    }

    @Override
    public boolean usingCache() {
        return sDalroRixManager.usingCache;
    }

    @Override
    public String getETag() {
        return sDalroRixManager.eTag;
    }

    @Override
    public void setETag(String eTag) {
        sDalroRixManager.eTag = eTag;
    }

    @Override
    public String getVenueSlug() {
        return mVenue.slug;
    }

    /**
     * Only a completed decode (2) becomes state 2; every other value becomes -2.
     */
    @Override
    public void handleDecodeState(int state) {
        int outState;
        switch (state) {
            case VenueDecodeRunnable.DECODE_STATE_COMPLETED:
                outState = DalrorixManager.LOAD_VENUE_COMPLETE;
                break;
            case VenueDecodeRunnable.DECODE_STATE_FAILED:
            default:
                outState = DalrorixManager.LOAD_VENUE_FAILED;
                break;
        }
        handleState(outState);
    }

    @Override
    public ByteBuffer getByteBuffer() {
        return mVenueByteBuffer;
    }

    @Override
    public Venue getVenue() {
        return mVenue;
    }

    @Override
    public LocationGenerator[] getLocationGenerators() {
        return mLocationGenerators;
    }
}
