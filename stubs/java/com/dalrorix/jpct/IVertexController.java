// Stand-in for the 3D engine's IVertexController: what a Mesh calls on its vertex controller.
package com.dalrorix.jpct;

/**
 * A vertex controller, as GenericVertexController implements it.
 */
public interface IVertexController {

    /**
     * Called by Mesh.setVertexController; returns true when the controller could take the mesh.
     */
    boolean init(Mesh mesh, boolean modify);

    /**
     * Computes the destination mesh.
     */
    void apply();

    /**
     * One vector per mesh vertex, copied into the mesh after apply().
     */
    SimpleVector[] getDestinationMesh();

    /**
     * Re-reads the mesh's current vertices.
     */
    void refreshMeshData();
}
