/*
 * Reads the SDK settings from the app manifest's meta-data once, when the object is made.
 * Endpoints fall back to built-in defaults, while the main and search key pairs are turned into
 * Basic auth header values. If the package info or its meta-data can't be read, only a log line is
 * written and every field stays null. The language starts as the device locale, and setLanguage
 * later narrows it to a code the venue offers. A random session id is made here and can be
 * replaced through updateSessionID.
 */
package com.dalrorix.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.dalrorix.jpct.Logger;

import java.util.Locale;
import java.util.UUID;

class Credential {

    private final String DEFAULT_DALRORIX_ENDPOINT = "api.venue-service.example";
    private final String DEFAULT_DALRORIX_SEARCH_ENDPOINT = "search.venue-service.example";
    private final String DEFAULT_DALRORIX_SEARCH_ENDPOINT_SMART = "gateway.venue-service.example";
    private String endpoint;
    private String username;
    private String basicAuth;
    private String searchAuth;
    private String dataSchema;
    private String language;
    private String searchEndpoint;
    private String binaryURL;
    private UUID sessionID;
    private String SDKVersion;
    private String dalrorixSearchEndpoint;

    Credential(Context context) {

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
            Logger.log("could not found package");
        }

        // Each meta-data key is read separately, so a manifest may set any subset of them.
        if (ai != null && ai.metaData != null) {
            endpoint = ai.metaData.getString("com.dalrorix.sdk.Endpoint");
            if (endpoint == null) {
                endpoint = DEFAULT_DALRORIX_ENDPOINT;
            }

            searchEndpoint = ai.metaData.getString("com.dalrorix.sdk.SearchEndpoint");
            if (searchEndpoint == null) {
                searchEndpoint = DEFAULT_DALRORIX_SEARCH_ENDPOINT;
            }

            dalrorixSearchEndpoint = ai.metaData.getString("com.dalrorix.sdk.DalrorixSearchEndpoint");
            if (dalrorixSearchEndpoint == null) {
                dalrorixSearchEndpoint = DEFAULT_DALRORIX_SEARCH_ENDPOINT_SMART;
            }

            username = "" + ai.metaData.get("com.dalrorix.sdk.Username");

            String pw = "" + ai.metaData.get("com.dalrorix.sdk.Password");
            String loginCredential = username + ":" + pw;
            // The credentials are encoded with the standard alphabet that Basic auth uses; NO_WRAP
            // keeps the header on one line.
            basicAuth = "Basic " + Base64.encodeToString(loginCredential.getBytes(), Base64.NO_WRAP);

            // Search requests get their own Basic header built from a separate key and secret.
            String searchKey = "" + ai.metaData.get("com.dalrorix.sdk.SearchKey");
            String searchSecret = "" + ai.metaData.get("com.dalrorix.sdk.SearchSecret");
            String searchCredential = searchKey + ":" + searchSecret;
            searchAuth = "Basic " + Base64.encodeToString(searchCredential.getBytes(), Base64.NO_WRAP);

            dataSchema = "" + ai.metaData.get("com.dalrorix.sdk.DataSchema");
            language = Locale.getDefault().toString();

            binaryURL = ai.metaData.getString("com.dalrorix.sdk.BinaryURL");

            // A fresh random id is made for every Credential, so each instance starts its own
            // session.
            sessionID = UUID.randomUUID();

            SDKVersion = "1.5.0";
        } else {
            Logger.log("could not found package meta data");
        }

    }


    String getEndpoint() {
        return endpoint;
    }

    String getUsername() {
        return username;
    }

    String getBasicAuth() {
        return basicAuth;
    }

    String getSearchAuth() {
        return searchAuth;
    }

    String getDataSchema() {
        return dataSchema;
    }

    String getLanguage() {
        return language;
    }

    /**
     * Tries an exact match on the full code, then on the two-letter code, then takes the first
     * venue code starting with either. Example: "en_GB" against codes [fr, en_US] has no exact
     * hit, so the scan returns "en_US". An empty string means no match.
     */
    private String findLanguageMatch(Venue venue, String languageCode, String twoCharCode) {
        if (venue.languageCodes.contains(languageCode)) {
            return languageCode;
        } else if (venue.languageCodes.contains(twoCharCode)) {
            return twoCharCode;
        } else {
            for (String code : venue.languageCodes) {
                if (code.startsWith(languageCode)) {
                    return code;
                } else if (code.startsWith(twoCharCode)) {
                    return code;
                }
            }
        }
        return "";
    }

    void setLanguage(Venue venue, String languageCode) {
        // Codes shorter than two characters are used whole as the short form.
        String twoCharCode = languageCode.length() >= 2 ? languageCode.substring(0, 2) : languageCode;
        String matchedLanguageCode = findLanguageMatch(venue, languageCode, twoCharCode);
        if (matchedLanguageCode.isEmpty()) {
            // Use the default system locale
            String systemLocale = Locale.getDefault().toString().toLowerCase();
            String systemLocaleTwoChar = Locale.getDefault().getLanguage();
            matchedLanguageCode = findLanguageMatch(venue, systemLocale, systemLocaleTwoChar);
            // All else fails, use the venue default language
            if (matchedLanguageCode.isEmpty()) {
                matchedLanguageCode = venue.defaultLanguageCode;
            }
        }

        // The chosen code replaces the locale-based default for all later getLanguage calls.
        language = matchedLanguageCode;

    }

    String getSearchEndpoint() {
        return searchEndpoint;
    }

    String getDalrorixSearchEndpoint() {
        return dalrorixSearchEndpoint;
    }

    String getBinaryURL() {
        return binaryURL;
    }

    /**
     * The new id replaces the old one, so later getSessionID calls see the new session.
     */
    void updateSessionID() {
        synchronized (this) {
            sessionID = UUID.randomUUID();
        }
    }

    UUID getSessionID() {
        return sessionID;
    }

    String getSDKVersion() {
        return SDKVersion;
    }

}
