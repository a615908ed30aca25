/*
 * Fetches the venue list off the main thread. doInBackground requests the "venue" response through
 * HttpSession, parses the body as a JSON array of Venue objects and writes the raw bytes to a
 * cache file named per endpoint and credential. On a non-OK response or an IOException, useCache
 * reads that file instead, if it is recent enough. onPostExecute then runs on the main thread and
 * hands the list to the callback, or the stored exception when the list is null. The reader, JSON
 * reader and output stream are fields shared by doInBackground and useCache, so the finally block
 * can close them.
 */
package com.dalrorix.sdk;

import android.os.AsyncTask;
import android.util.JsonReader;

import com.google.common.io.ByteStreams;
import com.dalrorix.jpct.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * When making an API call to Dalrorix API server, this class controls the API Call Session separate to main thread<br>
 * The instance of this class will become invalid once the API call return
 * 
 */
class DalrorixApiSession extends AsyncTask<String, Integer, List<Venue>> {
    private final Credential credential;
    private final DalrorixCallback<List<Venue>> callback;

    private OutputStream output = null;
    /**
     * Maximum cache age in whole days; useCache compares a truncated day count, so a file 30 days
     * 23 hours old counts as 30 and is read, while one 31 days old is deleted.
     */
    private final int EXPIRY_DAY = 30;
    private InputStreamReader reader = null;
    private JsonReader jsonReader = null;
    /**
     * Set only on the paths that return a null list; onPostExecute passes it to onError.
     */
    private Exception exception = null;
    private final String cacheFileName;

    DalrorixApiSession(Credential credential, DalrorixCallback<List<Venue>> callback) {
        this.credential = credential;
        this.callback = callback;
        String basicAuth = credential.getBasicAuth();
        // The cache file name is the endpoint followed by the first half of the basic-auth string,
        // so different credentials get different cache files. A 10-character auth string keeps 5
        // characters; '+' and '/' are written as '-' and '_', so no '/' makes it a path.
        cacheFileName = credential.getEndpoint() + basicAuth.substring(0, basicAuth.length()/2).replace('+', '-').replace('/', '_');
    }

    @Override
    protected List<Venue> doInBackground(String... strings) {
        HashMap<String, String> map = new HashMap<String, String>();
        List<Venue> venueList = new ArrayList<Venue>();
        HttpURLConnection urlConnection = HttpSession.getResponseByName(credential,"venue", map);

        try {
            // getResponseCode sends the request, so a network failure surfaces here as an
            // IOException and falls through to the cache.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Read byte from HttpUrlConnection input stream
                byte[] bytes = ByteStreams.toByteArray(urlConnection.getInputStream());
                // The whole body is buffered first so the same bytes can be parsed and then
                // written unchanged to the cache file.
                InputStream inputStream = new ByteArrayInputStream(bytes);
                reader = new InputStreamReader(inputStream, "UTF-8");
                jsonReader = new JsonReader(reader);
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    Venue venue = new Venue(jsonReader);
                    venueList.add(venue);
                }
                jsonReader.endArray();

                // The cache is written only after the whole array parsed; a JsonReader parse error
                // is an IOException thrown earlier, so the previous cache file is left in place
                // and read instead.
                File file = new File(DalroRix.context.getCacheDir(), cacheFileName );
                output = new FileOutputStream(file);
                //insert data to local cache file
                output.write(bytes);
                output.flush();

            } else {
                // The list is still empty here, so on success it holds only cached venues;
                // otherwise the result is null and the error names the HTTP code.
                if (!useCache(venueList)) {
                    venueList = null;
                    exception = new DalroRixException("Get Venues failed, HTTP response code: " + responseCode);
                }
            }
        } catch (IOException ex) {
            Logger.log("get venues connection failed, switch to offline");
            // Venues parsed before the failure are dropped, so the list holds the cached venues
            // alone.
            venueList.clear();
            if (!useCache(venueList)) {
                venueList = null;
                exception = ex;
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Errors while closing are ignored so they cannot replace the venue list or the stored
            // exception.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (output != null) {
                    output.close();
                }
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
            }
        }

        return venueList;
    }

    /**
     * Appends the cached venues to venueList and returns true once the whole array is read. It
     * returns false when the file is missing, expired (the file is then deleted) or unreadable;
     * venues added before a read error stay in the list, but both callers then replace the list
     * with null.
     */
    private boolean useCache(List<Venue> venueList) {
                    File file = new File(DalroRix.context.getCacheDir(), cacheFileName);
                    if (file.exists()) {
                        Date current = new Date();
                        long diff = current.getTime() - file.lastModified();
                        if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) <= EXPIRY_DAY) {
                                try {
                                    reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                                    jsonReader = new JsonReader(reader);
                                    jsonReader.beginArray();
                                    while (jsonReader.hasNext()) {
                                        Venue venue = new Venue(jsonReader);
                                        venueList.add(venue);
                                    }
                                    jsonReader.endArray();
                                    return true;

                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    return false;
                                }
                        } else {
                            file.delete();
                        }
                    }
        return false;
    }

    @Override
    protected void onPostExecute(List<Venue> venueList) {
        // A null list means neither the network nor the cache gave venues, so exactly one callback
        // method runs per request.
        if(venueList != null) {
            callback.onCompleted(venueList);
        } else {
            callback.onError(exception);
        }
    }
}
