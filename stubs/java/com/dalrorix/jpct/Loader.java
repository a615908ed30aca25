// Stand-in for the 3D engine's Loader: reads text resources.
package com.dalrorix.jpct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files for the engine.
 */
public class Loader {

    /**
     * Reads the stream to its end as UTF-8 and closes it. A read error is logged and gives what
     * was read so far.
     */
    public static String loadTextFile(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.log("Couldn't read text file: " + e, 1);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
