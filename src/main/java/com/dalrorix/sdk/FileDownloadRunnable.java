/*
 * Downloads one venue data file on a background thread and reports the outcome to its task through
 * handleDownloadState. In cache mode the file is rewritten only when the server's ETag is present
 * and differs from the stored one, and the task is told the cache was updated either way.
 * Otherwise the whole body is saved to the cache directory and handed to the task as a
 * little-endian ByteBuffer. Other cached files for the same venue are then deleted. Non-200
 * responses and IOExceptions report HTTP_STATE_FAILED.
 */
package com.dalrorix.sdk;

import com.google.common.io.ByteStreams;
import com.dalrorix.jpct.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Download file for Dalrorix.
 */
class FileDownloadRunnable implements Runnable {

    /**
     * State codes passed to handleDownloadState.
     */
    static final int HTTP_STATE_FAILED = -1;
    static final int HTTP_STATE_COMPLETED = 1;
    static final int HTTP_STATE_UPDATE_CACHE = 2;
    private final TaskRunnableDownloadMethods mVenueTask;

    /**
     * The VenueTask is held only through the download interface, so this runnable sees just those
     * methods.
     */
    FileDownloadRunnable(VenueTask downloadTask) {
        mVenueTask = downloadTask;
    }

    @Override
    public void run() {

        // Lowers this thread's priority so the download yields CPU to the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        String fileName = mVenueTask.getFileName();
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;

        try {
            connection = (HttpURLConnection) mVenueTask.getURL().openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                mVenueTask.handleDownloadState(HTTP_STATE_FAILED);
                return;
            }

            // This is null when the server sends no ETag, and in cache mode that skips the
            // rewrite.
            String newETag = connection.getHeaderField("ETag");

            if (mVenueTask.usingCache()) {
                // only update cache if ETag changed
                if (newETag != null && !newETag.equals(mVenueTask.getETag())) {
                    // not enough free heap to refresh the cache of this venue
                    if (mVenueTask.getVenueSlug().equals("the-dubai-mall") && !Utils.availHeapSize(20)) {
                        // For that one venue slug, when Utils.availHeapSize(20) returns false the
                        // download is skipped and usableCache is saved as false. The task still
                        // receives HTTP_STATE_UPDATE_CACHE below.
                        Utils.saveSharedPreferences("usableCache", false);
                    } else {
                        is = connection.getInputStream();
                        File file = new File(DalroRix.context.getCacheDir(), fileName);
                        os = new FileOutputStream(file);
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = is.read(data)) != -1) {
                            os.write(data, 0, count);
                        }
                        os.flush();
                        mVenueTask.setETag(newETag);
                    }
                }
                // Reached whether the file was rewritten, skipped because the ETag is unchanged,
                // or skipped for low heap.
                mVenueTask.handleDownloadState(HTTP_STATE_UPDATE_CACHE);
            } else {
                try {
                    is = connection.getInputStream();
                    // The whole body is kept in memory because it is both written to disk and
                    // returned as the ByteBuffer.
                    byte[] bytes = ByteStreams.toByteArray(is);
                    File file = new File(DalroRix.context.getCacheDir(), fileName);
                    os = new FileOutputStream(file);
                    os.write(bytes, 0, bytes.length);
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);
                    // Sets the byte order for the consumer's multi-byte reads. The wrapped buffer
                    // shares the downloaded array.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    mVenueTask.setByteBuffer(buffer);
                    mVenueTask.setETag(newETag);
                    mVenueTask.handleDownloadState(HTTP_STATE_COMPLETED);
                    File cacheFolder = DalroRix.context.getCacheDir();
                    // Takes the fourth underscore-separated part of the name, so a_b_c_42_x gives
                    // 42. A name with fewer than four parts throws ArrayIndexOutOfBoundsException
                    // here.
                    final String venueIdPart = fileName.split("_")[3];
                    FilenameFilter filenameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // Keeps the current file and selects every other cached name
                            // containing the venue id part, so any unrelated file whose name
                            // contains it is deleted too.
                            return name.contains(venueIdPart) && !name.equals(fileName);
                        }
                    };
                    // Runs after the task has already been told the download completed.
                    for (String oldCacheFileName : cacheFolder.list(filenameFilter)) {
                        new File(DalroRix.context.getCacheDir(), oldCacheFileName).delete();
                        Logger.log("remove old cache file");
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException is only printed, and no download state is reported
                    // for it.
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Covers connect, read and write failures in both modes before the finally block
            // releases the streams and connection.
            mVenueTask.handleDownloadState(HTTP_STATE_FAILED);
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
            // Clears the interrupted status of the current thread.
            Thread.interrupted();
        }
    }

    /**
     * Defines an interface for methods that runnables use to interact with the VenueTask.
     */
    interface TaskRunnableDownloadMethods {
        URL getURL();

        String getFileName();

        String getVenueSlug();

        boolean usingCache();

        String getETag();

        void setETag(String ETag);

        void setByteBuffer(ByteBuffer buffer);

        void handleDownloadState(int state);
    }

}
