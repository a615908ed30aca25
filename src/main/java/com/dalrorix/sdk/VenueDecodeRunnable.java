/*
 * Decodes the binary venue sections, in a fixed order, into the Venue that the task supplies, then
 * builds its navigation graph and reports completion or failure back through the task. The buffer,
 * venue and location generators all come from the task, and the results are written into the
 * venue's fields. Order matters, because vortices look up coordinates by index, so coordinates
 * must already be decoded. A "usableCache" preference is cleared before decoding starts and set
 * again only after every section succeeds.
 */
package com.dalrorix.sdk;

import android.content.SharedPreferences;
import android.os.Process;

import com.dalrorix.jpct.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class VenueDecodeRunnable implements Runnable {

    /**
     * Source of the buffer, venue and generators, and the receiver of the final decode state.
     */
    private final TaskRunnableVenueDecodeMethods mVenueTask;

    /**
     * Methods the task provides to this runnable.
     */
    interface  TaskRunnableVenueDecodeMethods {

        void handleDecodeState(int state);

        ByteBuffer getByteBuffer();

        Venue getVenue();

        LocationGenerator[] getLocationGenerators();
    }

    /**
     * The only two values this runnable passes to handleDecodeState.
     */
    static final int DECODE_STATE_FAILED = -1;
    static final int DECODE_STATE_COMPLETED = 2;

    VenueDecodeRunnable(TaskRunnableVenueDecodeMethods venueTask) {
        mVenueTask = venueTask;
    }

    /**
     * Rejects a negative count, or one larger than the bytes left, with BufferUnderflowException
     * before any array is sized, e.g. a count of 10 with 4 bytes left; run catches it and reports
     * failure.
     */
    private static int readCount(ByteBuffer buffer) {
        int count = buffer.getInt();
        if (count < 0 || count > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        ByteBuffer decodeBuffer = mVenueTask.getByteBuffer();
        Venue venue = mVenueTask.getVenue();

        // For one specific venue slug, the maps are still decoded, but map creation is skipped
        // unless more than 250 MiB of heap is free.
        boolean buildMaps = true;
        if (venue.getSlug().equals("the-dubai-mall")) {
            if (!Utils.availHeapSize(250) ) buildMaps = false;
        }
        LocationGenerator [] locationGenerators = mVenueTask.getLocationGenerators();

        SharedPreferences sharedPreference = DalroRix.context.getSharedPreferences(DalrorixManager.CACHE_CHECK, 0);
        SharedPreferences.Editor editor = sharedPreference.edit();
        // The flag is cleared before decoding, so a failed or cut-short decode leaves the cache
        // marked unusable.
        editor.putBoolean("usableCache", false);
        editor.apply();
        try {
            //read maps
            int mapCount = readCount(decodeBuffer);
            venue.maps = new Map[mapCount];
            for (int i = 0; i < mapCount; i++) {
                // Each Map gets its array index; when building is on, its creation task is started
                // and handed state 0 right away.
                venue.maps[i] = new Map(decodeBuffer, i, venue);
                if (buildMaps) {
                    MapTask mapTask = DalrorixManager.startCreateMap(venue.maps[i]);
                    mapTask.handleMapCreateState(0);
                }
            }

            // read polygons
            int polygonCount = readCount(decodeBuffer);
            venue.polygons = new Polygon[polygonCount];
            for (int i = 0; i < polygonCount; i++) {
                venue.polygons[i] = new Polygon(decodeBuffer, i, venue);
            }

            //read coordinates
            int coordinateCount = readCount(decodeBuffer);
            venue.coordinates = new Coordinate[coordinateCount];
            for (int i = 0; i < coordinateCount; i++) {
                venue.coordinates[i] = new Coordinate(decodeBuffer, i, venue);
            }

            //read vortices
            int vortexCount = readCount(decodeBuffer);
            venue.vortices = new Vortex[vortexCount];
            for (int i = 0; i < vortexCount; i++) {
                venue.vortices[i] = new Vortex(decodeBuffer, i, venue);
            }

            //read categories
            int categoryCount = readCount(decodeBuffer);
            venue.categories = new Category[categoryCount];
            venue.categoryChildrenCount = new int[categoryCount];
            for (int i = 0; i < categoryCount; i++) {
                venue.categories[i] = new Category(decodeBuffer, i, venue);
            }

            // Each generator reads its own count, then that many locations, and the index runs
            // across all generators, so two generators with 3 and 2 entries give indexes 0 to 4.
            // Locations are then stored at their index, and in locationMap by id, where a later
            // duplicate id overwrites an earlier one. With no generators, the existing locations
            // are kept.
            if (locationGenerators != null) {
                int locationGeneratorSize = locationGenerators.length;
                Location[][] objectLocationTypes = new Location[locationGeneratorSize][];
                int objectLocationCount = 0;
                for (int i = 0; i < locationGeneratorSize; i++) {
                    LocationGenerator locationGenerator = locationGenerators[i];
                    int typesSize = readCount(decodeBuffer);
                    objectLocationTypes[i] = new Location[typesSize];
                    for (int j = 0; j < typesSize; j++) {
                        objectLocationTypes[i][j] = locationGenerator.locationGenerator(decodeBuffer, objectLocationCount, venue);
                        objectLocationCount++;
                    }
                }
                venue.locations =  new Location[objectLocationCount];
                venue.locationMap.clear();
                for (int i = 0; i < locationGeneratorSize; i++) {
                    for (Location location : objectLocationTypes[i]) {
                        venue.locations[location.index] = location;
                        venue.locationMap.put(location.id, location);
                    }
                }
            }
            venue.navigationGraph = new NavigationGraph(venue.coordinates, venue.vortices);
            // commit writes synchronously, so the flag is saved before completion is reported.
            editor.putBoolean("usableCache", true);
            editor.commit();
            mVenueTask.handleDecodeState(DECODE_STATE_COMPLETED);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Read venue data failed.", 1);
            mVenueTask.handleDecodeState(DECODE_STATE_FAILED);
        }
        // Clears the current thread's interrupt flag, so an interrupt raised during decoding does
        // not stay set after run returns.
        Thread.interrupted();
    }
}
