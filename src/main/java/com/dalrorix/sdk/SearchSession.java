/*
 * Runs one paged search query off the UI thread and reports it to a SearchDelegate. doInBackground
 * builds the request URL, then fetches and parses the JSON reply into SearchResults and a total
 * count. Any IOException switches to a local name match over the venue's locations. onPostExecute
 * then runs on the UI thread, fills in Location objects for online location hits by id, and passes
 * the results with the query, total and paging values to the delegate.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SearchSession extends AsyncTask<String, Integer, List<SearchResult>> {
    private String input;
    private final Venue venue;
    private final SearchDelegate delegate;
    private final Credential credential;
    private int pageSize = 10;
    private int pageNum = 1;
    /**
     * Written by parseJson from the reply's "total" key. It stays 0 on a non-200 reply and is not
     * recomputed for offline results.
     */
    private int total = 0;
    private final int timeout;
    SearchSession(Venue venue, SearchDelegate delegate, Credential credential,int pageSize, int pageNum, int timeout) {
        this.venue = venue;
        this.delegate = delegate;
        this.credential = credential;
        this.pageSize = pageSize;
        this.pageNum = pageNum;
        this.timeout = timeout;
    }
    @Override
    protected List<SearchResult> doInBackground(String... params) {
        // Only the first parameter is used as the query; it is kept for onPostExecute.
        this.input = params[0];
        List<SearchResult> results = new ArrayList<>();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(credential.getSearchEndpoint())
                .appendPath(venue.slug)
                .appendPath("mobile")
                .appendPath("search")
                .appendQueryParameter("q", input)
                .appendQueryParameter("ps",String.valueOf(pageSize))
                .appendQueryParameter("pn",String.valueOf(pageNum));
        String urlString = builder.build().toString();
        HttpURLConnection urlConnection = null;
        JsonReader reader = null;
        try {
            urlConnection = HttpSession.getSmartSearch(this.credential,urlString,timeout);
            int responseCode = urlConnection.getResponseCode();
            // A non-200 reply is logged and yields an empty list, without the offline fallback.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                parseJson(reader, results);
            } else {
                Logger.log(urlConnection.getResponseMessage(), 1);
            }
        } catch (IOException e) {
            // fall back to matching location names locally, in place of any hits read before the
            // failure
            results.clear();
            offlineSearch(this.venue.locations, this.input, results);
        } finally {
            // close the reader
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
     * Reads the top-level object with its keys in any order, skipping unknown keys.
     */
    private void parseJson(final JsonReader reader, final List<SearchResult> results) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "hits":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        results.add(parseSearchResult(reader));
                    }
                    reader.endArray();
                    break;
                case "total":
                    total = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Each hit keeps only its score and id. An assetType other than "location" or "event" leaves
     * the type null, and a missing id leaves it empty. Location objects are attached later, in
     * onPostExecute.
     */
    private SearchResult parseSearchResult(final JsonReader reader) throws IOException {
        reader.beginObject();
        SearchResultType resultType = null;
        float score = 0;
        String id = "";
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "score":
                    score = (float) reader.nextDouble();
                    break;
                case "id":
                    id = reader.nextString();
                    break;
                case "assetType":
                    String type = reader.nextString();
                    if (type.contentEquals("location")) {
                        resultType = SearchResultType.LOCATION;
                    } else if (type.contentEquals("event")) {
                        resultType = SearchResultType.EVENT;
                    }
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return new SearchResult(resultType, score, id);
    }

    /**
     * Uses two match modes. Input containing a space must appear as a substring of the name;
     * otherwise some whitespace-separated word of the name must start with the input. For example,
     * "sho" matches "Main Coffee Shop" through "shop", "coffee sh" matches as a substring, and
     * "offee" matches nothing.
     */
    private void offlineSearch(final Location[] locations, String input, final List<SearchResult> results) {
        input = input.toLowerCase();
        for (Location location : locations) {
            String name = location.getName().toLowerCase();
            if (input.contains(" ") && name.contains(input)) {
                results.add(new SearchResult(SearchResultType.LOCATION, location.id, location));
                continue;
            }
            // Split words contain no whitespace, so spaced input that failed the substring test
            // never matches here.
            String[] parts = name.split("\\s+");
            for (String part : parts) {
                if (part.startsWith(input)) {
                    results.add(new SearchResult(SearchResultType.LOCATION, location.id, location));
                    break;
                }
            }
        }
        // Offline hits all carry score 0, so they are ordered alphabetically by name instead. A
        // result without a Location sorts as an empty name.
        Collections.sort(results, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                Location l1 = lhs.getResultObject(Location.class);
                String name1 = l1 != null ? l1.getName() : "";
                Location l2 = rhs.getResultObject(Location.class);
                String name2 = l2 != null ? l2.getName() : "";

                return name1.compareTo(name2);
            }
        });

    }

    @Override
    protected void onPostExecute(List<SearchResult> results) {
        // A cancelled session reports nothing to the delegate.
        if (isCancelled()) {
            return;
        }

        if (delegate != null) {
            SearchResult result;
            int size = results.size();
            for (int i = 0; i < size; i++) {
                result = results.get(i);
                // Online hits carry only an id, so location hits get their Location from
                // venue.locationMap here. Offline hits already hold theirs.
                if (result.resultObject == null && result.resultType == SearchResultType.LOCATION) {
                    result.resultObject = venue.locationMap.get(result.id);
                }

            }
            SearchResult[] resultArray = results.toArray(new SearchResult[results.size()]);


            delegate.search(input,total,pageSize,pageNum, resultArray);
        }
    }

}
