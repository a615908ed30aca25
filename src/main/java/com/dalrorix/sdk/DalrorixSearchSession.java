/*
 * Looks up the typed text for a venue on a remote search service in the background and reports the
 * matches to a delegate when done. The constructor indexes the venue's locations and categories by
 * id. doInBackground builds the query URL and reads the JSON reply through parseJson and its
 * helpers, which map each hit back to a venue object by id. onPostExecute then hands the list over
 * as an array, together with the query. When the request or the reading of its reply throws an
 * IOException or NumberFormatException, offlineSearch matches location names locally instead and
 * sorts them by name.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a venue search off the UI thread: queries the remote search endpoint and hands the results
 * to the delegate on the UI thread, falling back to local name matching when the request fails
 * with an I/O error or a hit's strength is not a number.
 */
class DalrorixSearchSession extends AsyncTask<String, Integer, List<SearchResult>> {

    private final Venue venue;
    private final DalrorixSearchDelegate delegate;
    private final Credential credential;
    private final int timeout;

    /**
     * Set from params[0] in doInBackground and kept so that onPostExecute can report which query
     * the results belong to.
     */
    private String input;

    /**
     * Id lookups filled once by the constructor; parseJson uses them to turn ids in a reply into
     * the venue's own Location and Category objects, so a hit naming only ids the venue lacks is
     * dropped.
     */
    private java.util.Map<String, Location> locationsAtVenue = new HashMap<>();
    private java.util.Map<String, Category> categoriesAtVenue = new HashMap<>();


    DalrorixSearchSession(Venue venue, DalrorixSearchDelegate delegate, Credential credential, int timeout) {
        this.venue = venue;
        this.delegate = delegate;
        this.credential = credential;
        this.timeout = timeout;
        Location[] locations = venue.getLocations();
        // A later location or category with an id already seen replaces the earlier one in the
        // map.
        for (Location location: locations) {
            locationsAtVenue.put(location.id, location);
        }
        Category[] categories = venue.getCategories();
        for (Category category: categories) {
            categoriesAtVenue.put(category.id, category);
        }
    }

    @Override
    protected List<SearchResult> doInBackground(String... params) {
        input = params[0];
        // Stays the empty list unless parseJson returns, so a parse that throws partway drops the
        // hits read so far and offlineSearch starts from an empty list.
        List<SearchResult> results = new ArrayList<>();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(credential.getDalrorixSearchEndpoint())
                .appendPath("search")
                .appendPath(venue.slug)
                .appendPath("search")
                .appendQueryParameter("q", input);

        String urlString = builder.build().toString();

        HttpURLConnection urlConnection = null;
        JsonReader reader = null;
        try {
            try {
                urlConnection = HttpSession.getSmartSearch(credential, urlString, timeout);
                // A non-200 response is only logged and yields an empty list; the local fallback
                // runs only when the request or the reading of its reply fails.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    results = parseJson(reader);
                } else {
                    Logger.log(urlConnection.getResponseMessage(), 1);
                }
            } catch (IOException | NumberFormatException e) {
                // fall back to matching location names locally, also for a hit whose strength is
                // missing or not a number
                offlineSearch(venue.locations, input,results);
            }

        } finally {
            // Closing is attempted before disconnecting; a failing close is only printed, so the
            // connection is still released and the results are still returned.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return results;
    }

    /**
     * Expects one top-level object: "locations" and "categories" arrays become LOCATION and
     * CATEGORY results in reply order, and any other key's value is skipped whole. A hit is
     * dropped when a required field is missing or no id matches the venue. A later hit resolving
     * to an id already added is ignored, keeping the first one and its strength. Locations and
     * categories are deduplicated in separate sets, so a location and a category sharing an id are
     * both kept.
     */
    private List<SearchResult> parseJson(JsonReader reader) throws IOException {
        List<SearchResult> results = new ArrayList<>();
        Set<String> categoryKeys = new HashSet<>();
        Set<String> locationKeys = new HashSet<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch ( name ) {
                case "locations":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        DalrorixSearchLocation location = parseSearchResultLocation(reader);
                        if (location != null) {
                            Location aggregateLocation = aggregateLocation(location);
                            if (aggregateLocation != null) {
                                // Float.parseFloat throws NumberFormatException when strength is
                                // missing (left as "") or not numeric; doInBackground then falls
                                // back to the local search.
                                SearchResult result = new SearchResult(SearchResultType.LOCATION, Float.parseFloat(location.getStrength()),aggregateLocation.id, aggregateLocation);
                                if (!locationKeys.contains(result.id)) {
                                    locationKeys.add(result.id);
                                    results.add(result);
                                }
                            }
                        }
                    }
                    reader.endArray();
                    break;
                case "categories":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        DalrorixSearchCategory category = parseSearchResultCategory(reader);
                        if (category != null) {
                            Category aggregateCategory = aggregateCategory(category);
                            if (aggregateCategory != null) {
                                SearchResult result = new SearchResult(SearchResultType.CATEGORY, Float.parseFloat(category.getStrength()), aggregateCategory.id, aggregateCategory);
                                if (!categoryKeys.contains(result.id)) {
                                    categoryKeys.add(result.id);
                                    results.add(result);
                                }
                            }
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        categoryKeys.clear();
        locationKeys.clear();
        return results;
    }

    /**
     * Returns the location for the first of the hit's ids, in array order, that the venue knows.
     * For ids [x, y] where only y is at the venue the result is y's location; when none match it
     * is null and parseJson drops the hit.
     */
    private Location aggregateLocation(DalrorixSearchLocation dalrorixSearchLocation) {
        for (String id : dalrorixSearchLocation.getIds()) {
            Location location = locationsAtVenue.get(id);
            if ( location != null) {
                return location;
            }
        }
        return null;
    }

    /**
     * Null when the category id is not at the venue, which makes parseJson drop the hit.
     */
    private Category aggregateCategory(DalrorixSearchCategory dalrorixSearchCategory) {
        return categoriesAtVenue.get(dalrorixSearchCategory.getId());
    }

    /**
     * id and name are required, while strength defaults to "" when absent. Keys may come in any
     * order, a repeated key overwrites the earlier value, and unknown keys are skipped so the
     * reader stays aligned for the next array element.
     */
    private DalrorixSearchCategory parseSearchResultCategory(JsonReader reader) throws IOException {
        String id = "", name = "", strength = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "id":
                    id = reader.nextString();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "strength":
                    strength = reader.nextString();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        if (id.isEmpty() || name.isEmpty()) {
            return null;
        }
        return new DalrorixSearchCategory(id, name, strength);
    }

    /**
     * Same shape as the category parser but with an ids array; an absent or empty array, or an
     * empty name, yields null.
     */
    private DalrorixSearchLocation parseSearchResultLocation(JsonReader reader) throws IOException {
        String[] ids = {};
        String name = "";
        String strength = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "ids":
                    ids = parseIdArray(reader);
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "strength":
                    strength = reader.nextString();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        if (ids.length == 0 || name.isEmpty()) {
            return null;
        }
        return new DalrorixSearchLocation(ids, name, strength);
    }

    /**
     * Reads a JSON array of strings; on an IOException the ids read before it are returned and the
     * exception does not propagate.
     */
    private String[] parseIdArray(JsonReader reader) {
        List<String> ids = new ArrayList<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                ids.add(reader.nextString());
            }
            reader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Input and names are compared lowercased. Input without a space, or one the name does not
     * contain, matches when some whitespace-separated word of the name starts with it; input with
     * a space matches when the whole name contains it. For "Blue Coffee", "cof" matches the word
     * "coffee", "blue cof" matches as a substring, and "lue" matches nothing. Split words hold no
     * whitespace, so spaced input that is not a substring never matches. Empty input matches every
     * location.
     */
    private void offlineSearch(Location[] locations,  String input, List<SearchResult> results) {
        input = input.toLowerCase();
        for (Location location : locations) {
            String name = location.getName().toLowerCase();
            if (!input.contains(" ") || !name.contains(input)) {
                String[] nameSplit = name.split("\\s+");
                for (String word: nameSplit) {
                    if (word.startsWith(input)) {
                        results.add(new SearchResult(SearchResultType.LOCATION, location.id, location));
                        // Stops at the first matching word so each location is added at most once.
                        break;
                    }
                }
            } else {
                results.add(new SearchResult(SearchResultType.LOCATION, location.id, location));
            }

        }
        // Sorts the whole list by the original-case name with String.compareTo, so uppercase
        // orders before lowercase ("Zoo" before "apple"). A result without a Location compares as
        // an empty name and sorts first.
        Collections.sort(results, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                Location l1 = lhs.getResultObject(Location.class);
                String n1 = (l1 != null ? l1.getName() : "");

                Location l2 = rhs.getResultObject(Location.class);
                String n2 = (l2 != null ? l2.getName() : "");
                return n1.compareTo(n2);
            }
        });
    }

    /**
     * Runs on the UI thread; a cancelled task or absent delegate gets no callback.
     */
    @Override
    protected void onPostExecute(List<SearchResult> result) {
        if (!isCancelled() && delegate != null) {
            SearchResult[] results = result.toArray(new SearchResult[result.size()]);
            delegate.search(input, results);
        }
    }
}
