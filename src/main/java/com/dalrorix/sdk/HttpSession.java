/*
 * Opens HTTPS connections to the credential's endpoint, sending its authorization and language
 * headers. getResponseByName and getResponseByUrl issue a GET that prints errors instead of
 * throwing, getSmartSearch issues a GET to a full URL and rethrows failures, and post sends a JSON
 * body and closes its own connection. The GET methods return the connection unread, so the caller
 * is left to read and disconnect it.
 */
package com.dalrorix.sdk;

import android.net.Uri;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

class HttpSession {

    /**
     * Builds a URL with scheme https, the endpoint as the unencoded authority, and path 1 then id;
     * each parameter becomes an encoded query pair, in the map's key order.
     */
    static HttpURLConnection getResponseByName(Credential credential, String id, java.util.Map<String, String> parameters) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(credential.getEndpoint())
                .appendPath("1")
                .appendPath(id);
        for (String key : parameters.keySet()) {
            builder.appendQueryParameter(key, parameters.get(key));
        }

        return getResponseByUrl(credential, builder.build().toString());
    }

    /**
     * Returns null if the URL is malformed or opening fails; if a later step fails, the connection
     * object is still returned, possibly not connected. Both timeouts are 3000 ms.
     */
    private static HttpURLConnection getResponseByUrl(Credential credential, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", credential.getBasicAuth());
            conn.addRequestProperty("Accept-Language", credential.getLanguage());
            conn.setUseCaches(false);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.connect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * timeOut, in milliseconds, is used for both connect and read. On failure the connection is
     * disconnected and the exception passed on, so any returned connection has connected.
     */
    static HttpURLConnection getSmartSearch(Credential credential, String url, int timeOut) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", credential.getSearchAuth());
            conn.addRequestProperty("Accept-Language", credential.getLanguage());
            conn.addRequestProperty("mi-context", "mobile");
            conn.addRequestProperty("mi-session", credential.getSessionID().toString());
            conn.addRequestProperty("mi-version", credential.getSDKVersion());
            conn.setUseCaches(false);
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.connect();
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            throw e;
        }
        return conn;
    }

    /**
     * Does nothing when id is null. Unlike the GET requests, the path has no leading 1 segment,
     * and errors are printed rather than thrown.
     */
    static void post(Credential credential, String id, JSONObject params) {
        if (id != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .encodedAuthority(credential.getEndpoint())
                    .appendPath(id);

            String url = builder.build().toString();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "application/json");
                conn.addRequestProperty("Authorization", credential.getBasicAuth());
                conn.addRequestProperty("Accept-Language", credential.getLanguage());
                conn.addRequestProperty("Content-Type", "application/json");
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.connect();
                // The output stream is opened after connect, and closing it ends the request body.
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // The JSON text is sent as UTF-8.
                wr.write(params.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    try {
                        // Reading the input stream completes the exchange; it throws for HTTP
                        // error statuses, which is ignored here, and the error stream is closed
                        // next.
                        conn.getInputStream().close();
                    } catch (IOException ignored) {

                    }
                    if (conn.getErrorStream() != null) {
                        try {
                            conn.getErrorStream().close();
                        } catch (IOException inner) {
                            inner.printStackTrace();
                        }
                    }
                    conn.disconnect();
                }
            }
        }
    }
}
