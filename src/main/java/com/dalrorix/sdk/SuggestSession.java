/*
 * Fetches keyword suggestions for an input off the UI thread and passes them to a SearchDelegate.
 * doInBackground requests the venue's suggest endpoint and, on HTTP 200, collects the text of each
 * hit into a String array. A non-200 reply or an IOException leaves an empty array, with no
 * offline fallback. onPostExecute runs on the UI thread and, unless the task was cancelled, calls
 * the delegate's suggestion method with the original input.
 */
package com.dalrorix.sdk;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.dalrorix.jpct.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

class SuggestSession extends AsyncTask<String, Integer, String[]> {
    private final String venueSlug;
    private final SearchDelegate delegate;
    private final Credential credential;
    /**
     * Set from the first execute parameter in doInBackground and reported back together with the
     * suggestions.
     */
    private String input;
    private final int timeout;
    SuggestSession(String slug, SearchDelegate delegate, Credential credential,int timeout) {
        this.venueSlug = slug;
        this.delegate = delegate;
        this.credential = credential;
        this.timeout = timeout;
    }

    @Override
    protected String[] doInBackground(String... params) {
        this.input = params[0];
        // Starts empty, so every failure path returns a non-null, zero-length array.
        String[] results = new String[0];
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(this.credential.getSearchEndpoint())
                .appendPath(venueSlug)
                .appendPath("suggest")
                .appendQueryParameter("q", input);
        String urlString = builder.build().toString();
        HttpURLConnection urlConnection = null;
        JsonReader reader = null;
        try {
            urlConnection = HttpSession.getSmartSearch(this.credential,urlString,timeout);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                // Assigned only after parsing completes, so an IOException during parsing leaves
                // the empty array rather than partial hits.
                results = parseResult(reader);
            }else {
                Logger.log(urlConnection.getResponseMessage(), 1);
            }
        } catch (IOException e) {
            Logger.log("online suggest failed");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // disconnect the connection
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return results;
    }

    /**
     * A reply without "hits" yields an empty array. If "hits" appears more than once, the last
     * occurrence wins.
     */
    private String[] parseResult(final JsonReader reader) throws IOException {
        String[] results = new String[0];
        int total = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "total":
                    total = reader.nextInt();
                    break;
                case "hits":
                    // one entry per "text" value in the hits
                    List<String> hits = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            switch (name) {
                                case "text":
                                    hits.add(reader.nextString());
                                    break;
                                default:
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                    results = hits.toArray(new String[hits.size()]);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return results;
    }

    @Override
    protected void onPostExecute(String[] results) {
        // A cancelled session never reaches the delegate. SmartSearch cancels the previous session
        // before starting a new one, so a superseded query cannot overwrite newer suggestions.
        if (isCancelled()) {
            return;
        }

        if (delegate != null) {
            delegate.suggestion(input,results);
        }
    }
}
