/*
 * Downloads one texture image on an AsyncTask worker thread into the app cache directory under
 * textureName, then on the main thread passes the FrameBuffer and that name to
 * Utils.updateTexture. doInBackground returns true only after a 200 response has been copied to
 * the end of the stream without cancellation. Every other outcome logs and returns false, so no
 * update follows.
 */
package com.dalrorix.sdk;

import android.os.AsyncTask;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

class DownloadImage extends AsyncTask<URL, Void, Boolean> {
    private final FrameBuffer fb;
    private final String textureName;

    DownloadImage(FrameBuffer fb, final String textureName) {
        this.fb = fb;
        this.textureName = textureName;
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        // Only the first URL given to execute is used.
        URL url = urls[0];
        HttpURLConnection conn = null;
        InputStream connIn = null;
        OutputStream textureOut = null;

        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage(), 1);
                return false;
            }

            connIn = conn.getInputStream();
            textureOut = new FileOutputStream(new File(DalroRix.context.getCacheDir(), textureName));

            // The body is copied in 4 KB chunks. read returns -1 at end of stream and may fill
            // less than the buffer, so only count bytes are written each time.
            byte data[] = new byte[1024*4];
            int count;
            while ((count = connIn.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    // Cancellation is checked once per chunk. The finally block still closes the
                    // output stream and disconnects.
                    connIn.close();

                    return false;
                }

                textureOut.write(data, 0, count);
            }
            return true;

        } catch (SocketTimeoutException e) {
            Logger.log("download file " + textureName + " time out", 1);
        } catch (Exception e) {
            Logger.log(e.toString(), 1);
        } finally {
            try {
                if (textureOut != null)
                    textureOut.close();
                if (connIn != null)
                    connIn.close();
            } catch (IOException ignored) {
            }

            if (conn != null)
                conn.disconnect();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // AsyncTask calls onPostExecute only for a task that was not cancelled, so a cancelled
        // download never triggers the texture update.
        if(result) {
            Utils.updateTexture(fb, textureName);
        }
    }
}
