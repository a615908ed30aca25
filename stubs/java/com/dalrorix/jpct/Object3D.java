// Stand-in for the 3D engine's Object3D: a mesh with its placement and render settings; it draws nothing.
package com.dalrorix.jpct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An object in object space (its Mesh) placed in the world by a rotation pivot, a scale, a
 * rotation, a translation and its parents. A vertex v goes to world space as
 * ((v - pivot) * scale * rotation + pivot + translation), followed by each parent's own world
 * transformation. The pivot is the centre of the mesh's bounding box, set when the geometry is
 * given and again by build(). Each object gets a unique ID.
 */
public class Object3D {
    public static final int LIGHTING_NO_LIGHTS = 1;

    private static final AtomicInteger nextID = new AtomicInteger(0);

    private final int id = nextID.getAndIncrement();
    private final Mesh mesh;
    private int textureID;
    private final Matrix rotation = new Matrix();
    private final SimpleVector translation = new SimpleVector();
    private final SimpleVector pivot = new SimpleVector();
    private final SimpleVector center = new SimpleVector();
    private float scale = 1f;
    private final List<Object3D> parents = new ArrayList<>();
    private boolean visible = true;
    private int transparency = -1;
    private int lighting = 0;
    private GLSLShader shader;
    private float[] boundingBox;

    /**
     * An empty object with room for maxTriangles triangles, filled with addTriangle.
     */
    public Object3D(int maxTriangles) {
        mesh = new Mesh(maxTriangles);
    }

    /**
     * A copy placed like obj, with the same settings and sharing obj's mesh, but without parents
     * and with an ID of its own.
     */
    public Object3D(Object3D obj) {
        mesh = obj.mesh;
        textureID = obj.textureID;
        rotation.matMul(obj.rotation);
        translation.set(obj.translation);
        pivot.set(obj.pivot);
        center.set(obj.center);
        scale = obj.scale;
        visible = obj.visible;
        transparency = obj.transparency;
        lighting = obj.lighting;
        shader = obj.shader;
        boundingBox = obj.boundingBox;
    }

    /**
     * Vertex i is coordinates[3i..3i+2], uvs holds two floats per vertex and indices three vertex
     * indices per triangle.
     */
    public Object3D(float[] coordinates, float[] uvs, int[] indices, int textureID) {
        this(new Mesh(coordinates, uvs, indices), textureID);
    }

    /**
     * Nine floats of coordinates per triangle, vertex i being coordinates[3i..3i+2]; normals are
     * not kept.
     */
    public Object3D(float[] coordinates, float[] normals, float[] uvs, int textureID) {
        this(new Mesh(coordinates, uvs, null), textureID);
    }

    /**
     * Like Object3D(coordinates, uvs, indices, textureID); normals and uvs may be null.
     */
    public Object3D(float[] coordinates, float[] normals, float[] uvs, int[] indices, int textureID) {
        this(new Mesh(coordinates, uvs, indices), textureID);
    }

    private Object3D(Mesh mesh, int textureID) {
        this.mesh = mesh;
        this.textureID = textureID;
        calcPivot();
    }

    /**
     * One object holding the meshes of all the given objects (null entries skipped), in order and
     * in object space; it takes the first object's texture.
     */
    public static Object3D mergeAll(Object3D[] objects) {
        int vertexCount = 0;
        int indexCount = 0;
        boolean anyUV = false;
        int texture = 0;
        boolean first = true;
        for (Object3D o : objects) {
            if (o != null) {
                vertexCount += o.mesh.vertexCount;
                indexCount += 3 * o.mesh.triangleCount;
                anyUV |= o.mesh.uvs != null;
                if (first) {
                    texture = o.textureID;
                    first = false;
                }
            }
        }
        float[] coordinates = new float[3 * vertexCount];
        float[] uvs = anyUV ? new float[2 * vertexCount] : null;
        int[] indices = new int[indexCount];
        int v = 0;
        int t = 0;
        for (Object3D o : objects) {
            if (o == null) {
                continue;
            }
            Mesh m = o.mesh;
            System.arraycopy(m.vertices, 0, coordinates, 3 * v, 3 * m.vertexCount);
            if (uvs != null && m.uvs != null) {
                System.arraycopy(m.uvs, 0, uvs, 2 * v, Math.min(m.uvs.length, 2 * m.vertexCount));
            }
            for (int i = 0; i < 3 * m.triangleCount; i++) {
                indices[t++] = m.indices[i] + v;
            }
            v += m.vertexCount;
        }
        return new Object3D(new Mesh(coordinates, uvs, indices), texture);
    }

    public int getID() {
        return id;
    }

    public Mesh getMesh() {
        return mesh;
    }

    public void addTriangle(SimpleVector a, SimpleVector b, SimpleVector c) {
        mesh.addTriangle(a, b, c);
    }

    /**
     * Sets the rotation pivot and the centre to the centre of the bounding box.
     */
    public void build() {
        calcPivot();
    }

    private void calcPivot() {
        calcBoundingBox();
        float[] b = boundingBox;
        if (mesh.vertexCount > 0) {
            pivot.set((b[0] + b[1]) / 2, (b[2] + b[3]) / 2, (b[4] + b[5]) / 2);
            center.set(pivot);
        }
    }

    /**
     * Computes the object-space bounding box {minX, maxX, minY, maxY, minZ, maxZ}.
     */
    public void calcBoundingBox() {
        float[] b = new float[6];
        for (int i = 0; i < mesh.vertexCount; i++) {
            float x = mesh.vertices[3 * i];
            float y = mesh.vertices[3 * i + 1];
            float z = mesh.vertices[3 * i + 2];
            if (i == 0) {
                b = new float[]{x, x, y, y, z, z};
            } else {
                b[0] = Math.min(b[0], x);
                b[1] = Math.max(b[1], x);
                b[2] = Math.min(b[2], y);
                b[3] = Math.max(b[3], y);
                b[4] = Math.min(b[4], z);
                b[5] = Math.max(b[5], z);
            }
        }
        boundingBox = b;
    }

    /**
     * Does nothing: nothing is lit.
     */
    public void calcNormals() {
    }

    /**
     * Does nothing: there is no GPU to upload to.
     */
    public void compile() {
    }

    /**
     * Does nothing: there is no GPU to upload to.
     */
    public void compile(boolean dynamic, boolean staticUV) {
    }

    /**
     * Does nothing: the vertices are already where the mesh holds them.
     */
    public void touch() {
    }

    /**
     * Does nothing: the geometry is kept.
     */
    public void strip() {
    }

    /**
     * A copy like new Object3D(this).
     */
    public Object3D cloneObject() {
        return new Object3D(this);
    }

    public void translate(SimpleVector v) {
        translation.add(v);
    }

    public void translate(float x, float y, float z) {
        translation.add(new SimpleVector(x, y, z));
    }

    /**
     * A copy of the object's own translation (its parents' are not added).
     */
    public SimpleVector getTranslation() {
        return new SimpleVector(translation);
    }

    /**
     * Sets the translation to the matrix's translation row.
     */
    public void setTranslationMatrix(Matrix m) {
        translation.set(m.getTranslation());
    }

    /**
     * Adds a rotation around the x axis after the current one, like Matrix.rotateX.
     */
    public void rotateX(float angle) {
        rotation.rotateX(angle);
    }

    /**
     * Adds a rotation around the z axis after the current one, like Matrix.rotateZ: seen from
     * above (+z), a positive angle turns the object clockwise.
     */
    public void rotateZ(float angle) {
        rotation.rotateZ(angle);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setCenter(SimpleVector center) {
        this.center.set(center);
    }

    public void addParent(Object3D parent) {
        synchronized (parents) {
            if (parent != null && parent != this && !parents.contains(parent)) {
                parents.add(parent);
            }
        }
    }

    public void removeParent(Object3D parent) {
        synchronized (parents) {
            parents.remove(parent);
        }
    }

    public Object3D[] getParents() {
        synchronized (parents) {
            return parents.toArray(new Object3D[0]);
        }
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisibility() {
        return visible;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    public void setLighting(int mode) {
        lighting = mode;
    }

    public void setShader(GLSLShader shader) {
        this.shader = shader;
    }

    public GLSLShader getShader() {
        return shader;
    }

    /**
     * Object space to world space, parents included.
     */
    Matrix getWorldTransformation() {
        Matrix m = new Matrix();
        m.translate(-pivot.x, -pivot.y, -pivot.z);
        m.scale(scale);
        m.matMul(rotation);
        m.translate(pivot);
        m.translate(translation);
        for (Object3D parent : getParents()) {
            m.matMul(parent.getWorldTransformation());
        }
        return m;
    }

    /**
     * Widens b ({minX, maxX, minY, maxY, minZ, maxZ}) by every vertex in world space; returns
     * whether there was any vertex.
     */
    boolean addWorldBounds(float[] b) {
        Matrix m = getWorldTransformation();
        for (int i = 0; i < mesh.vertexCount; i++) {
            SimpleVector v = mesh.getVertex(i);
            v.matMul(m);
            b[0] = Math.min(b[0], v.x);
            b[1] = Math.max(b[1], v.x);
            b[2] = Math.min(b[2], v.y);
            b[3] = Math.max(b[3], v.y);
            b[4] = Math.min(b[4], v.z);
            b[5] = Math.max(b[5], v.z);
        }
        return mesh.vertexCount > 0;
    }
}
