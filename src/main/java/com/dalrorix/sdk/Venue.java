package com.dalrorix.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A venue with its maps, polygons, vortices, categories and locations.
 */
public class Venue {

    private String name;
    private String address;
    private String city;
    private String state;
    private String countryCode;
    private String postal;
    String slug;
    String id;
    String defaultLanguageCode;
    /**
     * Codes are appended in the order they appear in the "languages" array; duplicates are kept.
     */
    ArrayList<String> languageCodes = new ArrayList<>();

    /**
     * Each array starts empty and is filled by the decode step, so the getters never return null
     * before decoding.
     */
    Map[] maps = new Map[0];
    Polygon [] polygons = new Polygon[0];

    Coordinate[] coordinates = new Coordinate[0];
    Vortex[] vortices = new Vortex[0];

    Category[] categories = new Category[0];
    Location[] locations = new Location[0];
    /**
     * Sized to the category count during decoding; null until then.
     */
    int[] categoryChildrenCount;
    /**
     * Maps a location id to its location; rebuilt together with locations.
     */
    final HashMap<String, Location> locationMap = new HashMap<>();

    NavigationGraph navigationGraph = null;

    /**
     * Reads the venue fields from json.
     * @param reader The json reader of the venue data.
     */
    Venue(JsonReader reader) throws IOException {
        // Unknown keys are skipped, so fields missing from the json stay null.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "name":
                    this.name = reader.nextString();
                    break;
                case "address":
                    this.address = reader.nextString();
                    break;
                case "city":
                    this.city = reader.nextString();
                    break;
                case "state":
                    this.state = reader.nextString();
                    break;
                // The key is the lowercase "countrycode".
                case "countrycode":
                    this.countryCode = reader.nextString();
                    break;
                case "postal":
                    this.postal = reader.nextString();
                    break;
                case "slug":
                    this.slug = reader.nextString();
                    break;
                case "id":
                    this.id = reader.nextString();
                    break;
                // Only the "code" member of the default language object is kept.
                case "defaultLanguage":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String lName = reader.nextName();
                        if (lName.equals("code")) {
                            this.defaultLanguageCode = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    break;
                case "languages":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String lName = reader.nextName();
                            if (lName.equals("code")) {
                                languageCodes.add(reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Gets venue name.
     * @return The {@link String} of the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets venue address.
     * @return The {@link String} of the address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Gets venue city.
     * @return The {@link String} of the city.
     */
    public String getCity() {
        return city;
    }

    /**
     * Gets venue state.
     * @return The {@link String} of the state.
     */
    public String getState() {
        return state;
    }

    /**
     * Gets venue country code.
     * @return The {@link String} of the country code.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Gets venue postal code.
     * @return The {@link String} of the postal code.
     */
    public String getPostal() {
        return postal;
    }

    /**
     * Gets the venue slug.
     * @return The {@link String} of the venue slug.
     */
    public String getSlug() {
        return slug;
    }

    /**
     * Gets the list of supported language codes.
     * @return The list of supported language codes.
     */
    public ArrayList<String> getSupportedLanguages() {
        // Returns the live list, not a copy, unlike the array getters below.
        return languageCodes;
    }

    /**
     * Fetches an array of the locations in the venue.
     * @return An array of {@link Location}.
     */
    public Location[] getLocations() {
        // A shallow copy: callers may reorder the array but still share the Location objects.
        return locations.clone();
    }

    /**
     * Fetches an array of categories that the venue supports.
     * @return An array of {@link Category}.
     */
    public Category[] getCategories() {
        return categories.clone();
    }

    /**
     * Fetches an array of maps that the venue supports.
     * @return An array of {@link Map}.
     */
    public Map[] getMaps() {
        return maps.clone();
    }

    /**
     * Fetches an array of vortices that the venue supports.
     * @return An array of {@link Vortex}.
     */
    public Vortex[] getVortices() {
        return vortices.clone();
    }

    /**
     * Fetches an array of polygons in the venue.
     * @return An array of {@link Polygon}.
     * @hide
     */
    public Polygon[] getPolygons() { return polygons.clone(); }
}
