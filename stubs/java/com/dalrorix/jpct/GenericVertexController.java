// Stand-in for the 3D engine's GenericVertexController: the base of vertex controllers such as LabelController.
package com.dalrorix.jpct;

/**
 * Keeps two arrays with one vector per mesh vertex, in the mesh's order: the source (the vertices
 * when init or refreshMeshData ran) and the destination, which apply() fills and which
 * Mesh.applyVertexController then copies into the mesh. Both start as copies of the vertices.
 */
public abstract class GenericVertexController implements IVertexController {
    private Mesh mesh;
    private SimpleVector[] source = new SimpleVector[0];
    private SimpleVector[] destination = new SimpleVector[0];

    /**
     * Stores the mesh and builds the source and destination arrays from its vertices.
     */
    public boolean init(Mesh mesh, boolean modify) {
        this.mesh = mesh;
        int n = mesh.getUniqueVertexCount();
        source = new SimpleVector[n];
        destination = new SimpleVector[n];
        refreshMeshData();
        return true;
    }

    public abstract void apply();

    public SimpleVector[] getSourceMesh() {
        return source;
    }

    public SimpleVector[] getDestinationMesh() {
        return destination;
    }

    /**
     * Copies the mesh's current vertices into the source and the destination arrays (the array
     * objects and their vectors stay the same).
     */
    public void refreshMeshData() {
        if (mesh == null) {
            return;
        }
        for (int i = 0; i < source.length; i++) {
            SimpleVector v = mesh.getVertex(i);
            if (source[i] == null) {
                source[i] = new SimpleVector(v);
                destination[i] = new SimpleVector(v);
            } else {
                source[i].set(v);
                destination[i].set(v);
            }
        }
    }
}
