/*
 * Turns one map annotation, read from a binary buffer, into renderable geometry. The result is
 * either an image logo on its own textured Object3D, or a text label drawn into a shared atlas
 * texture and mapped onto a shrunken quad. The nested AnnotationModel decodes triangle indices and
 * an optional image path, and expands them into scaled vertex and UV arrays that both paths start
 * from. For logos, prepareLogo builds the mesh with a placeholder texture, and loadImage later
 * fills it from the cache directory or a download. For text, prepareText must run before setText,
 * which picks a font size that fits and then calls create3D to fill source and uvs.
 */
package com.dalrorix.sdk;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.dalrorix.jpct.FrameBuffer;
import com.dalrorix.jpct.Logger;
import com.dalrorix.jpct.Object3D;
import com.dalrorix.jpct.RGBColor;
import com.dalrorix.jpct.SimpleVector;
import com.dalrorix.jpct.Texture;
import com.dalrorix.jpct.TextureManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

class Annotation {
    /**
     * Pixels per world unit used to size text. Every constructor replaces it with the display's
     * densityDpi, and it is static, so all instances share it.
     */
    private static int PIXEL_PER_METER = 300;
    /**
     * Both paddings are fixed from DalroRix.mapScale once, at class initialization, in world
     * units. VERTICAL_PADDING is the margin above and below the text, and HORIZONTAL_PADDING the
     * margin left and right.
     */
    private static final float VERTICAL_PADDING = 0.5f * DalroRix.mapScale;
    private static final float HORIZONTAL_PADDING = 2 * DalroRix.mapScale;
    // make sure the textured surface is on top
    final static float Z_FIGHTING_OFFSET = 0.01f;
    final AnnotationType type;
    final AnnotationModel model;
    /**
     * Z of the label plane, taken from the first vertex and shifted by setZValue.
     */
    float zValue = 0f;
    Object3D annotationObj;
    LabelController controller;
    int vertexIndex;
    int originColor; // records the color inserted by map designer
    /**
     * Pixel width of the widest wrapped line at the chosen font size; the atlas also uses it as
     * the layout width when drawing this label.
     */
    float textureWidth;
    private float texHeight;
    /**
     * Last height applied by setZValue, so the next call shifts zValue only by the difference.
     */
    private float texUnitHeight = 0f;
    /**
     * Pixel size of the annotation area, set by prepareText.
     */
    private float maxWidth;
    private float maxHeight;
    private String imgName;
    private AtlasTexture atlasTexture;

    // float[] data for Object3D (from source to end)
    float heading;
    /**
     * Six vertices of the text quad (two triangles, x,y,z each), in the same order as uvs.
     */
    float[] source;
    float[] uvs;

    private URL imageURL;

    String content="";

    /**
     * Private copy of the caller's paint. Its size changes while fitting and its color in
     * setColor, and the atlas draws with it.
     */
    TextPaint textPaint;
    private boolean isTexLoaded = false;
    boolean rotationFlag = false;
    boolean heightAdjust = false;
    boolean angleAdjust = false;

    /**
     * AnnotationModel reads the buffer, so its position advances past this annotation's record. An
     * image path in the record makes this an IMAGE annotation; otherwise it is TEXT.
     */
    Annotation(ByteBuffer bis, float[] vector3, float[] texCoor) {
        this.model = new AnnotationModel(bis, vector3, texCoor);
        if (model.image != null) {
            this.vertexIndex = 0;
            this.type = AnnotationType.IMAGE;
        } else {
            this.type = AnnotationType.TEXT;
        }
        DisplayMetrics dm = DalroRix.context.getResources().getDisplayMetrics();
        // Overwrites the static value for all annotations. For example, 320 on a 320 dpi screen
        // turns a width of 2 world units into 640 pixels in prepareText.
        PIXEL_PER_METER = dm.densityDpi;

    }

    /**
     * Builds the logo mesh from the model's vertices and UVs with a placeholder texture; loadImage
     * later supplies the real image under the same texture name.
     */
    void prepareLogo() {
        try {
            float[] coordinates = model.getCoordinates();
            float[] texCoor = model.getTexCoor();

            this.heading = getAngle(coordinates);

            TextureManager tm = TextureManager.getInstance();
            // Keeps the text after the last slash and drops the final four characters, e.g. a path
            // ending in icons/shop.png gives shop. This name keys both the TextureManager entry
            // and the cache file.
            imgName = model.image.substring(model.image.lastIndexOf("/") + 1, model.image.length() - 4);
            imageURL = new URL(model.image);

            if (!tm.containsTexture(imgName)) {
                // A 2x2 fully transparent placeholder gives the object a valid texture ID before
                // the image exists; a texture already registered under the name is reused instead.
                Texture tx = new Texture(2, 2, new RGBColor(0, 0, 0, 0));
                tx.enable4bpp(true);
                tm.addTexture(imgName, tx);
            }

            int tid = tm.getTextureID(imgName);
            // Expects two triangles (six vertices); the last six indices repeat them with reversed
            // winding so the logo faces both ways.
            int[] indices = new int[]{0, 1, 2, 3, 4, 5, 0, 2, 1, 3, 5, 4};

            annotationObj = new Object3D(coordinates, texCoor, indices, tid);
            controller = new LabelController();
            annotationObj.calcNormals();
            // The controller is attached before compile so that later applyVertexController calls
            // in setZValue can move the vertices.
            annotationObj.getMesh().setVertexController(controller, false);
            annotationObj.compile(true, false);
            annotationObj.setTransparency(255);
            // zValue starts at the first vertex's z, which already includes the z-fighting offset.
            zValue = coordinates[2];

        } catch (MalformedURLException e) {
            // On a bad URL only a log line is written; annotationObj and imageURL stay unset.
            Logger.log(String.format("failed to convert %s to URL", model.image));
        }
    }

    /**
     * Until the texture is loaded, each call looks for the image file in the cache directory. If
     * found, the file is uploaded and marked loaded; otherwise a DownloadImage task starts and the
     * flag stays false, so the next call checks again. Once loaded, calls only make the object
     * visible.
     */
    void loadImage(FrameBuffer fb) {
        if (!isTexLoaded) {
            File cacheImg = new File(DalroRix.context.getCacheDir(), imgName);
            if (!cacheImg.exists()) {
                DownloadImage downloadImage = new DownloadImage(fb, imgName);
                downloadImage.execute(imageURL);
            } else {
                Utils.updateTexture(fb, imgName);
                isTexLoaded = true;
            }
        } else {
            annotationObj.setVisibility(true);
        }
    }

    /**
     * Must run before setText. It turns the quad's width edge (vertex 1 to 2) and height edge
     * (vertex 0 to 1) into pixel limits and clears state left by earlier text.
     */
    void prepareText() {
        float[] coordinates = model.getCoordinates();
        float width = getWidth(coordinates);
        float height = getHeight(coordinates);

        heading = getAngle(coordinates);

        // For example, an edge 1.5 units long at 300 dpi allows 450 pixels.
        this.maxWidth = width * PIXEL_PER_METER;
        this.maxHeight = height * PIXEL_PER_METER;

        isTexLoaded = false;
        rotationFlag = false;
        heightAdjust = false;
        angleAdjust = false;

        texUnitHeight = 0f;
        // Twelve zeros, a blank UV pair for each of the six vertices, until create3D fills in real
        // values.
        uvs = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Tries the paint's font size, then 75%, 50% and 25% of it, and keeps the first size whose
     * wrapped text fits the padded area without splitting a word. Only sizes above 10 pixels are
     * tried, so a 40 px paint gives candidates 40, 30 and 20. If none fits, create3D is not called
     * and uvs stay zero.
     */
    void setText(TextLabel label, TextPaint tp, String content) {
        this.originColor = tp.getColor();
        textPaint = new TextPaint(tp);
        this.content = content;

        float maxFontSize = tp.getTextSize();
        float pxFontSize = maxFontSize;

        // Nothing is laid out when the area is no larger than the padding on both sides, in either
        // direction.
        if (maxWidth <= HORIZONTAL_PADDING * PIXEL_PER_METER * 2 || maxHeight <= VERTICAL_PADDING * PIXEL_PER_METER * 2) {
            // not inserting text
        } else {
            boolean oversize = true;
            float ratio = 1f;
            // ratio takes 1, 0.75, 0.5 and 0.25, then reaches 0 and ends the loop; oversize turns
            // false once a size fits.
            for (; oversize && pxFontSize > 0 && ratio > 0f; ratio -= 0.25f) {
                pxFontSize = maxFontSize * ratio;
                if (pxFontSize > 10) {
                    textPaint.setTextSize(pxFontSize);
                    // The wrap width is the pixel width minus the left and right padding.
                    int textWidth = (int) (this.maxWidth - (HORIZONTAL_PADDING * PIXEL_PER_METER * 2));
                    // build a StaticLayout
                    StaticLayout layout = new StaticLayout(
                            content,
                            textPaint,
                            textWidth,
                            Layout.Alignment.ALIGN_CENTER,
                            1,
                            0,
                            false);

                    this.texHeight = layout.getHeight();
                    int lineNum = layout.getLineCount();
                    String[] lines = new String[lineNum];
                    for (int i = 0; i < lineNum; i++) {
                        lines[i] = content.substring(layout.getLineStart(i), layout.getLineEnd(i));
                    }

                    // check that no word has to be broken across lines
                    String[] words = content.split("\\s+");
                    // Walks the words through the wrapped lines, each word using its length plus
                    // one space. A word that does not fit moves to the next line; if there is no
                    // next line, or that line is shorter than the word, the layout broke it. E.g.
                    // lines "hello " and "world" pass, but "extraor"/"dinary" fails because 13
                    // letters cannot fit a 6-character line.
                    int capacity = lines[0].length();
                    int lineIndex = 0;
                    boolean overflow = false;
                    for (String word : words) {
                        if (word.length() <= capacity) {
                            capacity -= word.length() + 1;
                        } else {
                            lineIndex++;
                            if (lineIndex < lines.length && word.length() <= lines[lineIndex].length()) {
                                capacity = lines[lineIndex].length() - word.length() - 1;
                            } else {
                                overflow = true;
                                break;
                            }
                        }
                    }
                    // Accepts only when the layout height fits inside the padded height and no
                    // word was split. textureWidth is then the widest line, not the wrap width.
                    if (texHeight <= (maxHeight - VERTICAL_PADDING * PIXEL_PER_METER * 2) && !overflow) {
                        // find correct font size
                        // get width of the labels
                        this.textureWidth = 0;
                        for (int i = 0; i < lineNum; ++i) {
                            this.textureWidth = Math.max(layout.getLineWidth(i), this.textureWidth);
                        }
                        oversize = false;
                        create3D(label);
                    }
                }
            }
        }
    }

    /**
     * Create 3D object for the text
     */
    private void create3D(TextLabel label) {
        // The atlas returned for this size receives the drawing. Its UV rectangle is laid out in
        // the same vertex order as source below: start/start, start/end, end/end, then
        // start/start, end/end, end/start.
        atlasTexture = label.getAtlasTexture(this.textureWidth, this.texHeight);
        UVPoint uv = atlasTexture.drawLabel(this);

        this.uvs = new float[]{
                uv.xStart, uv.yStart,
                uv.xStart, uv.yEnd,
                uv.xEnd, uv.yEnd,

                uv.xStart, uv.yStart,
                uv.xEnd, uv.yEnd,
                uv.xEnd, uv.yStart,
        };

        // handle text size
        final float widthRatio = textureWidth / maxWidth;
        // Ratios of text size to the full area. For example, 200 px of text in a 400 px wide area
        // gives widthRatio 0.5, so the quad spans half the width edge.
        final float heightRatio = texHeight / maxHeight;

        // heading is the direction of the width edge, so this offset moves the quad along that
        // edge by the left padding.
        float paddingX = HORIZONTAL_PADDING * (float) Math.cos(heading);
        float paddingY = HORIZONTAL_PADDING * (float) Math.sin(heading);

        float[] coordinates = model.getCoordinates();


        // Starts part way along the height edge so the text is centered on it. With heightRatio
        // 0.5, x0 sits a quarter of the way from vertex 0 to vertex 1, and x1 lies a further half
        // edge on.
        float x0 = coordinates[0] + (1 - heightRatio) * (coordinates[3] - coordinates[0]) * 0.5f;
        float y0 = coordinates[1] + (1 - heightRatio) * (coordinates[4] - coordinates[1]) * 0.5f;

        x0 += paddingX;
        y0 += paddingY;

        float x1 = x0 + (coordinates[3] - coordinates[0]) * heightRatio;
        float y1 = y0 + (coordinates[4] - coordinates[1]) * heightRatio;

        float x2 = x1 + (coordinates[6] - coordinates[3]) * widthRatio;
        float y2 = y1 + (coordinates[7] - coordinates[4]) * widthRatio;

        // Indices 15 and 16 are the sixth vertex, the one across the width edge from vertex 0.
        float x3 = x0 + (coordinates[15] - coordinates[0]) * widthRatio;
        float y3 = y0 + (coordinates[16] - coordinates[1]) * widthRatio;
        zValue = coordinates[2];

        source = new float[]{
                x0, y0, zValue,
                x1, y1, zValue,
                x2, y2, zValue,

                x0, y0, zValue,
                x2, y2, zValue,
                x3, y3, zValue
        };

        // The controller comes from the atlas, so annotations on the same atlas share one
        // controller.
        controller = atlasTexture.controller;
    }

    /**
     * Recolors only when a text label sits in an atlas and the color actually changes. The whole
     * atlas is redrawn, since every label on it is repainted from its own paint.
     */
    void setColor(int newColor, FrameBuffer fb) {
        if (fb != null && atlasTexture != null && textPaint != null && textPaint.getColor() != newColor) {
            textPaint.setColor(newColor);
            // update texture
            atlasTexture.redrawLabel(fb);
        }
    }

    /**
     * Moves zValue by the change from the last applied height, not by the full height: heights 2
     * then 3 raise it by 2, then by 1. Nothing happens until controller and annotationObj are set.
     */
    void setZValue(float height) {
        if (height != this.texUnitHeight && controller != null && annotationObj != null) {
            zValue += height - texUnitHeight;
            texUnitHeight = height;
            heightAdjust = true;
            // Registers with the controller before applyVertexController and touch so the mesh
            // picks up the new height.
            controller.annotations.add(this);
            annotationObj.getMesh().applyVertexController();
            annotationObj.touch();
        }
    }

    private float getHeight(float[] coordinates) {

        // Length of the edge from vertex 0 to vertex 1 in the x-y plane, ignoring z; e.g. (0,0) to
        // (3,4) gives 5.
        return (float) Math.sqrt(Math.pow(coordinates[3] - coordinates[0], 2) + Math.pow(coordinates[4] - coordinates[1], 2));
    }

    private float getWidth(float[] coordinates) {
        return (float) Math.sqrt(Math.pow(coordinates[6] - coordinates[3], 2) + Math.pow(coordinates[7] - coordinates[4], 2));
    }

    /**
     * Returns the direction of the width edge in radians within [0, 2π): (1,-1) gives -π/4 + 2π =
     * 7π/4, and (-1,1) gives -π/4 + π = 3π/4. With diffX zero the float division yields an
     * infinity and atan gives ±π/2; if both differences are zero the result is NaN.
     */
    private float getAngle(float[] coordinates) {
        float diffX = coordinates[6] - coordinates[3];
        float diffY = coordinates[7] - coordinates[4];
        // calculate annotation rotation angle
        if (diffX >= 0) {
            //first and forth quartile
            // handle overflow
            return ((float) Math.atan(diffY / diffX) + (float) (2 * Math.PI)) % (float) (2 * Math.PI);
        } else {
            // second and third quartile
            return (float) Math.atan(diffY / diffX) + (float) Math.PI;
        }
    }

    /**
     * One label's texture rectangle inside the atlas, as fractions of the atlas size computed by
     * drawLabel.
     */
    static class UVPoint {
        float xStart = 0;
        float yStart = 0;
        float xEnd = 0;
        float yEnd = 0;

        UVPoint(float xStart, float yStart, float xEnd, float yEnd) {
            this.xStart = xStart;
            this.yStart = yStart;
            this.xEnd = xEnd;
            this.yEnd = yEnd;
        }
    }

    /**
     * Decodes one annotation record: a triangle count, then three vertex/normal/texture index
     * triples per triangle, then a marker byte followed by an image string only when that byte is
     * 255.
     */
    class AnnotationModel {
        // map coordinates
        int[] coordinatesIndices;
        int[] normalsIndices;
        int[] texCoorIndices;
        int objTriangleNum = 0;

        float[] vector3;
        float[] textureCoor;
        String image;

        AnnotationModel(ByteBuffer bis, float[] vector3, float[] textureCoor) {
            int numOfTriangles = bis.getInt();
            this.vector3 = vector3;
            this.textureCoor = textureCoor;
            this.coordinatesIndices = new int[numOfTriangles * 3];
            this.normalsIndices = new int[numOfTriangles * 3];
            this.texCoorIndices = new int[numOfTriangles * 3];

            // Indices are stored pre-multiplied by 3 or 2, so each points straight at the first
            // component in the flat vector3 and textureCoor arrays.
            for (int i = 0; i < coordinatesIndices.length; i += 3) {
                // Vertex index
                coordinatesIndices[i] = bis.getInt() * 3;
                // Normal Index
                normalsIndices[i] = bis.getInt() * 3;
                // Texture Index
                texCoorIndices[i] = bis.getInt() * 2;

                coordinatesIndices[i + 1] = bis.getInt() * 3;
                normalsIndices[i + 1] = bis.getInt() * 3;
                texCoorIndices[i + 1] = bis.getInt() * 2;

                coordinatesIndices[i + 2] = bis.getInt() * 3;
                normalsIndices[i + 2] = bis.getInt() * 3;
                texCoorIndices[i + 2] = bis.getInt() * 2;

                this.objTriangleNum++;
            }

            // The mask reads the byte as 0 to 255. Any other value leaves image null, so the
            // annotation is treated as text.
            boolean hasLogo = (bis.get() & 0xff) == 255;
            if (hasLogo) {
                image = Utils.encodingString(bis);
            }
        }

        float[] getCoordinates() {
            return this.getTranslatedCoordinates(new SimpleVector(0, 0, 0));
        }

        /**
         * Expands the indexed triangles into nine floats per triangle. x and y are scaled by
         * mapScale, z is raised by Z_FIGHTING_OFFSET before scaling, and translate is added last;
         * e.g. z 1.0 with mapScale 2 and no translation gives 2.02.
         */
        float[] getTranslatedCoordinates(SimpleVector translate) {
            float[] coordinates = new float[coordinatesIndices.length * 3];

            int i = 0;
            for (int t = 0; t < coordinatesIndices.length / 3; ++t) {
                coordinates[t * 9] = this.vector3[coordinatesIndices[i]] * DalroRix.mapScale + translate.x;
                coordinates[1 + t * 9] = this.vector3[1 + coordinatesIndices[i]] * DalroRix.mapScale + translate.y;
                coordinates[2 + t * 9] = (this.vector3[2 + coordinatesIndices[i]] + Z_FIGHTING_OFFSET) * DalroRix.mapScale + translate.z;
                i++;
                coordinates[3 + t * 9] = this.vector3[coordinatesIndices[i]] * DalroRix.mapScale + translate.x;
                coordinates[4 + t * 9] = this.vector3[1 + coordinatesIndices[i]] * DalroRix.mapScale + translate.y;
                coordinates[5 + t * 9] = (this.vector3[2 + coordinatesIndices[i]] + Z_FIGHTING_OFFSET) * DalroRix.mapScale + translate.z;
                i++;

                coordinates[6 + t * 9] = this.vector3[coordinatesIndices[i]] * DalroRix.mapScale + translate.x;
                coordinates[7 + t * 9] = this.vector3[1 + coordinatesIndices[i]] * DalroRix.mapScale + translate.y;
                coordinates[8 + t * 9] = (this.vector3[2 + coordinatesIndices[i]] + Z_FIGHTING_OFFSET) * DalroRix.mapScale + translate.z;
                i++;
            }

            return coordinates;
        }

        /**
         * Same expansion for normals, read from vector3 without scaling or offset.
         */
        float[] getNormals() {
            float[] normals = new float[normalsIndices.length * 3];
            int i = 0;
            for (int t = 0; t < normalsIndices.length / 3; ++t) {
                normals[t * 9] = vector3[normalsIndices[i]];
                normals[1 + t * 9] = vector3[1 + normalsIndices[i]];
                normals[2 + t * 9] = vector3[2 + normalsIndices[i]];
                i++;
                normals[3 + t * 9] = vector3[normalsIndices[i]];
                normals[4 + t * 9] = vector3[1 + normalsIndices[i]];
                normals[5 + t * 9] = vector3[2 + normalsIndices[i]];
                i++;

                normals[6 + t * 9] = vector3[normalsIndices[i]];
                normals[7 + t * 9] = vector3[1 + normalsIndices[i]];
                normals[8 + t * 9] = vector3[2 + normalsIndices[i]];
                i++;
            }

            return normals;
        }

        /**
         * Six floats per triangle. The loop bound uses normalsIndices, which has the same length
         * as texCoorIndices.
         */
        float[] getTexCoor() {
            float[] texCoor = new float[texCoorIndices.length * 2];
            int i = 0;
            for (int t = 0; t < normalsIndices.length / 3; ++t) {
                texCoor[2 * t * 3] = textureCoor[texCoorIndices[i]];
                texCoor[1 + 2 * t * 3] = textureCoor[1 + texCoorIndices[i]];
                i++;

                texCoor[2 + 2 * t * 3] = textureCoor[texCoorIndices[i]];
                texCoor[3 + 2 * t * 3] = textureCoor[1 + texCoorIndices[i]];
                i++;

                texCoor[4 + 2 * t * 3] = textureCoor[texCoorIndices[i]];
                texCoor[5 + 2 * t * 3] = textureCoor[1 + texCoorIndices[i]];
                i++;
            }

            return texCoor;
        }
    }


}
