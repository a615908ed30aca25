// Stand-in for the 3D engine's Mesh: the vertices and triangles of an Object3D.
package com.dalrorix.jpct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vertex positions (x, y, z per vertex, in the order given: vertices are never merged) and
 * triangles as three vertex indices each. Objects made by cloneObject or the copy constructor share
 * their original's mesh.
 */
public class Mesh {
    float[] vertices;
    int vertexCount;
    int[] indices;
    int triangleCount;
    float[] uvs;
    private IVertexController controller;
    private boolean modifyController;
    private final List<VertexAttributes> attributes = new ArrayList<>();

    /**
     * Takes the arrays as they are; indices null means vertices 3t, 3t+1, 3t+2 form triangle t.
     */
    Mesh(float[] coordinates, float[] uvs, int[] indices) {
        this.vertices = coordinates != null ? coordinates.clone() : new float[0];
        this.vertexCount = this.vertices.length / 3;
        this.uvs = uvs != null ? uvs.clone() : null;
        if (indices == null) {
            indices = new int[vertexCount - vertexCount % 3];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
        } else {
            indices = indices.clone();
        }
        this.indices = indices;
        this.triangleCount = indices.length / 3;
    }

    /**
     * An empty mesh with room for maxTriangles triangles; it grows when more are added.
     */
    Mesh(int maxTriangles) {
        int n = Math.max(1, maxTriangles);
        vertices = new float[9 * n];
        indices = new int[3 * n];
    }

    void addTriangle(SimpleVector a, SimpleVector b, SimpleVector c) {
        if (indices.length < 3 * (triangleCount + 1)) {
            indices = Arrays.copyOf(indices, Math.max(3, indices.length * 2));
        }
        if (vertices.length < 3 * (vertexCount + 3)) {
            vertices = Arrays.copyOf(vertices, Math.max(9, vertices.length * 2));
        }
        SimpleVector[] corners = {a, b, c};
        for (int k = 0; k < 3; k++) {
            indices[3 * triangleCount + k] = vertexCount;
            setVertex(vertexCount, corners[k]);
            vertexCount++;
        }
        triangleCount++;
    }

    SimpleVector getVertex(int i) {
        return new SimpleVector(vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2]);
    }

    void setVertex(int i, SimpleVector v) {
        vertices[3 * i] = v.x;
        vertices[3 * i + 1] = v.y;
        vertices[3 * i + 2] = v.z;
    }

    /**
     * The number of vertices; as vertices are never merged, every given vertex counts.
     */
    public int getUniqueVertexCount() {
        return vertexCount;
    }

    /**
     * Attaches the controller and calls controller.init(this, modify). With modify false the
     * controller's source mesh stays as it was at init; with modify true it takes each result.
     */
    public void setVertexController(IVertexController controller, boolean modify) {
        this.controller = controller;
        this.modifyController = modify;
        controller.init(this, modify);
    }

    /**
     * Runs the controller's apply() and copies its destination mesh into the vertices.
     */
    public void applyVertexController() {
        IVertexController c = controller;
        if (c == null) {
            return;
        }
        c.apply();
        SimpleVector[] dest = c.getDestinationMesh();
        for (int i = 0; i < Math.min(dest.length, vertexCount); i++) {
            setVertex(i, dest[i]);
        }
        if (modifyController) {
            c.refreshMeshData();
        }
    }

    public void removeVertexController() {
        controller = null;
    }

    public void addVertexAttributes(VertexAttributes attrs) {
        if (!attrs.matches(vertexCount)) {
            Logger.log("Vertex attributes " + attrs.name + " don't match the mesh's " + vertexCount + " vertices", 1);
        }
        attributes.add(attrs);
    }
}
