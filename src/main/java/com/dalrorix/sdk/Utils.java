/*
 * Static helpers shared by the SDK: reading length-prefixed strings and marker-prefixed optional
 * values from a venue ByteBuffer, converting colours between packed Android ARGB ints and engine
 * RGBColor objects, and turning a rotation matrix into heading, pitch and bank. It also unprojects
 * a screen point onto the ground plane z = 0 through the camera's view and projection matrices,
 * and loads a cached image file into a power-of-two texture. The texture loader and the preference
 * writer both read the application context held in DalroRix.context, so that must be set before
 * they run.
 */
package com.dalrorix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.dalrorix.jpct.Camera;
import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Logger;
import com.dalrorix.jpct.Matrix;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;
import com.dalrorix.jpct.util.BitmapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class Utils {

    /**
     * Reads a 4-byte length, then that many bytes, decoded with the platform default charset; a
     * negative length, or one larger than the bytes left, throws BufferUnderflowException before
     * any array is allocated.
     */
    public static String encodingString(ByteBuffer byteBuffer) {
        int stringSize = byteBuffer.getInt();
        if (stringSize < 0 || stringSize > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] stringBytes = new byte[stringSize];
        byteBuffer.get(stringBytes, 0, stringSize);
        return new String(stringBytes);
    }

    /**
     * One marker byte comes first; only 255 means a value follows and is read by the ImageSet
     * constructor, otherwise null is returned after consuming just that byte.
     */
    public static ImageSet encodingImageSet(ByteBuffer byteBuffer) {
        int marker = (byteBuffer.get() & 0xff);
        if (marker == 255) return new ImageSet(byteBuffer);
        return null;
    }

    /**
     * Same marker rule as encodingImageSet: 255 lets the PhoneNumber constructor read on, any
     * other byte yields null.
     */
    static public PhoneNumber encodingPhoneNumber(ByteBuffer byteBuffer) {
        int marker = (byteBuffer.get() & 0xff);
        if (marker == 255) return new PhoneNumber(byteBuffer);
        return null;
    }

    /**
     * After a 255 marker, four floats follow in r, g, b, a order, each scaled to 0..255 and
     * rounded, e.g. 0.5 becomes Math.round(127.5) = 128; any other marker returns 0, which matches
     * an encoded transparent black.
     */
    public static int encodingRGBAColor(ByteBuffer byteBuffer) {
        int r, g, b, a;
        int marker = (byteBuffer.get() & 0xff);
        if (marker == 255) {
            float rf = byteBuffer.getFloat();
            r = Math.round(rf * 255);
            float gf = byteBuffer.getFloat();
            g = Math.round(gf * 255);
            float bf = byteBuffer.getFloat();
            b = Math.round(bf * 255);
            float af = byteBuffer.getFloat();
            a = Math.round(af * 255);
            return Color.argb(a, r, g, b);
        }
        return 0;
    }

    static com.dalrorix.jpct.RGBColor convert2RGBColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        return new com.dalrorix.jpct.RGBColor(r, g, b, a);
    }

    /**
     * A null colour maps to 0, the same packed value as fully transparent black.
     */
    static int convert2IntColor(com.dalrorix.jpct.RGBColor color) {
        if (color != null) {
            int r = color.getRed();
            int g = color.getGreen();
            int b = color.getBlue();
            int a = color.getAlpha();
            return Color.argb(a, r, g, b);
        }
        return 0;
    }

    /**
     * Treats d[4] as the sine of pitch; when it exceeds ±0.998 (pitch within about 3.6 degrees of
     * ±90°), bank is pinned to 0 and heading is taken from d[2] and d[10], because the general
     * formulas lose precision there; the result holds heading, pitch and bank in x, y and z.
     */
    static SimpleVector matrixToRad(Matrix m) {
        float[] d = m.getDump();
        float heading;
        float pitch;
        float bank = 0f;

        if (d[4] > 0.998) {
            heading = (float) Math.atan2(d[2], d[10]);
            bank = 0;
            pitch = (float) (Math.PI / 2);
        } else if (d[4] < -0.998) {
            heading = (float) Math.atan2(d[2], d[10]);
            bank = 0;
            pitch = (float) (-Math.PI / 2);
        } else {
            heading = (float) Math.atan2(-d[8], d[0]);
            bank = (float) Math.atan2(-d[6], d[5]);
            pitch = (float) Math.asin(d[4]);
        }
        return new SimpleVector(heading, pitch, bank);
    }

    /**
     * Projects a screen point onto the plane z = 0 as seen by the camera.
     */
    static SimpleVector project2D3D(float x, float y, Camera camera, FrameBuffer buffer) {
        // Builds the camera's view transform (orientation, then translation to the camera
        // position) and inverts it.
        Matrix mat = new Matrix();
        mat.setIdentity();
        mat.setOrientation(camera.getDirection(), camera.getUpVector());
        mat.translate(camera.getPosition());
        mat = mat.invert();

        // The view and projection (near 1, far 50) are combined and inverted, so multiplying a
        // normalized screen point by unit gives a world-space point.
        Matrix transform = camera.getProjectionMatrix(buffer, 1.0f, 50.0f);
        Matrix unit = new Matrix(mat);
        unit.matMul(transform);
        unit = unit.invert();

        SimpleVector p = camera.getPosition();
        float w = buffer.getWidth();
        float h = buffer.getHeight();

        SimpleVector g = null;
        // Both axes are divided by half the longer side and y is flipped; e.g. w = 1000, h = 500
        // and a tap at (500, 0) gives nx = 0, ny = (0 - 250) / -500 = 0.5, so the short axis spans
        // only -0.5..0.5.
        if (w >= h) {
            // Landscape
            float x_c = w / 2.0f;
            float y_c = h / 2.0f;
            float nx = (x - x_c) / x_c;
            float ny = (y - y_c) / -x_c;
            float nz = 1;
            g = new SimpleVector(nx, ny, nz);
        } else {
            // Portrait
            float x_c = w / 2.0f;
            float y_c = h / 2.0f;
            float nx = (x - x_c) / y_c;
            float ny = (y - y_c) / -y_c;
            float nz = 1;
            g = new SimpleVector(nx, ny, nz);
        }

        // The point with nz = 1 is carried back to world space, and the ray runs from the camera
        // position toward it.
        SimpleVector far_plane = new SimpleVector(g);
        far_plane.matMul(unit);
        SimpleVector ray_dir = far_plane.calcSub(p);
        // plane: z = 0
        float t = p.z / ray_dir.z;
        float x0 = p.x - t * ray_dir.x;
        float y0 = p.y - t * ray_dir.y;
        return new SimpleVector(x0, y0, 0);
    }

    /**
     * Reads the file of this name from the cache directory, samples it to fit 1024x1024, then
     * makes it square at the size adjustSize picks, capped at 1024. The texture is registered
     * under the same name. A missing file is logged at level 1, other exceptions are printed, and
     * the stream is closed in every case.
     */
    static void updateTexture(FrameBuffer buffer, String name) {
        final int defSize = 1024;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(new File(DalroRix.context.getCacheDir(), name));
            Bitmap bitmap = BitmapHelper.loadSampledImage(fis, defSize, defSize);
            // Example: a 600x300 bitmap gives adjustSize(600) = 512 and adjustSize(300) = 256, so
            // the larger value, 512, is used and the image is rescaled to 512x512.
            int size = Math.min(defSize, Math.max(adjustSize(bitmap.getWidth()), adjustSize(bitmap.getHeight())));
            Texture resTexture;
            if (size != bitmap.getWidth() || size != bitmap.getHeight()) {
                bitmap = BitmapHelper.rescale(bitmap, size, size);
                resTexture = new Texture(bitmap, true);
            } else {
                resTexture = new Texture(bitmap, true);
            }
            TextureManager textureManager = TextureManager.getInstance();
            // An existing texture of this name is unloaded from the buffer before being replaced,
            // so its memory is freed.
            if (textureManager.containsTexture(name)) {
                Texture texture = textureManager.getTexture(name);
                textureManager.unloadTexture(buffer, texture);
                textureManager.replaceTexture(name, resTexture);
            } else {
                textureManager.addTexture(name, resTexture);
            }
            textureManager.virtualize(resTexture);

        } catch (FileNotFoundException e) {
            Logger.log("image: " + name + " have not been downloaded", 1);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Finds the smallest power of two, starting at 8, that is at least size, then halves it when
     * size is below three quarters of it: 700 gives 1024 and then 512 since 1536 - 1400 > 0, while
     * 800 keeps 1024. Sizes up to 5 return 4.
     */
    private static int adjustSize(int size) {
        int newSize = 8;
        while (newSize < size) {
            newSize *= 2;
        }
        return (1.5 * newSize - 2 * size > 0) ? newSize / 2 : newSize;
    }

    /**
     * Works in MiB: the request must be strictly less than the maximum heap minus the heap now in
     * use.
     */
    static boolean availHeapSize(long size) {
        final int DIVIDER = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();
        long currentUsing = (runtime.totalMemory() - runtime.freeMemory()) / DIVIDER;
        long allowSize = (runtime.maxMemory() / DIVIDER - currentUsing);
        return size < allowSize;
    }

    /**
     * A non-positive padding returns the same vector object alone; otherwise the four corners of a
     * square with half-side padding around it are returned, all keeping its z.
     */
    static SimpleVector[] addPadding(SimpleVector coord, float padding) {
        if (padding <= 0.0f) {
            return new SimpleVector[]{coord};
        } else {
            SimpleVector rightTop = new SimpleVector(coord.x + padding, coord.y + padding, coord.z);
            SimpleVector leftDown = new SimpleVector(coord.x + padding, coord.y - padding, coord.z);
            SimpleVector leftTop = new SimpleVector(coord.x - padding, coord.y + padding, coord.z);
            SimpleVector rightDown = new SimpleVector(coord.x - padding, coord.y - padding, coord.z);
            return new SimpleVector[]{rightTop, leftDown, leftTop, rightDown};
        }
    }

    /**
     * Writes to the private preferences file named DalrorixManager.CACHE_CHECK; only Boolean and
     * String values are stored, and any other type writes nothing.
     */
    static void saveSharedPreferences(String key, Object value) {
        SharedPreferences sharedPreference = DalroRix.context.getSharedPreferences(DalrorixManager.CACHE_CHECK, 0);
        SharedPreferences.Editor editor = sharedPreference.edit();

        if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        }
        editor.apply();
        editor.commit();
    }

    /**
     * The factor is densityDpi / 160, so at 480 dpi 10 dp becomes 30 px; convertPixelsToDp divides
     * by the same factor.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Difference from a to b, wrapped to the range [-PI, PI).
     */
    static float differenceBetweenAngles(float a, float b) {
        float difference = b - a;
        // The outer remainder and the added 2π undo Java's sign-keeping %. Example: a = 3, b = -3
        // gives -6 + π ≈ -2.858, then +2π ≈ 3.425, and -π ≈ 0.283, the short way around.
        return ((difference + (float) Math.PI) % (2 * (float) Math.PI) + (2 * (float) Math.PI)) % (2 * (float) Math.PI) - (float) Math.PI;
    }
}
