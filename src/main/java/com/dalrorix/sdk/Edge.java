/*
 * A directed link between two coordinates with a cost fixed at construction. A same-floor edge
 * measures the distance between their x/y positions, ignoring z, and scales it by the
 * destination's weights. An edge through a vortex counts the floors crossed and scales that by the
 * vortex's weights.
 */
package com.dalrorix.sdk;

class Edge {

    final Coordinate origin;
    final Coordinate destination;
    private final Vector2 originVector2;
    private final Vector2 destinationVector2;
    final Vortex vortex;
    float distance;
    float weight;

    Vortex getVortex() {
        return vortex;
    }

    Edge(Coordinate origin, Coordinate destination) {
        this.origin = origin;
        this.destination = destination;
        this.originVector2 = new Vector2(origin.vector.x, origin.vector.y);
        this.destinationVector2 = new Vector2(destination.vector.x, destination.vector.y);
        this.vortex = null;
        this.distance = this.originVector2.getLength(this.destinationVector2);
        // For example, distance 5 with destination multiplierWeight 2 and constantWeight 1 gives
        // weight 11.
        this.weight = this.distance * destination.multiplierWeight + destination.constantWeight;
    }

    Edge(Coordinate origin, Coordinate destination, Vortex vortex) {
        this.origin = origin;
        this.destination = destination;
        this.originVector2 = new Vector2(origin.vector.x, origin.vector.y);
        this.destinationVector2 = new Vector2(destination.vector.x, destination.vector.y);
        this.vortex = vortex;
        // Floors crossed, regardless of direction: floor 3 to floor 1 gives 2.
        this.distance = Math.abs(origin.map.floor - destination.map.floor);
        this.weight = this.distance * vortex.multiplierWeight + vortex.constantWeight;
    }

    float getAngle() {
        return originVector2.angle(destinationVector2);
    }

    float getDistance() {
        return distance;
    }

    float getWeight() {
        return weight;
    }

    @Override
    public boolean equals(Object obj) {
        // Edges are equal only when they hold the very same origin and destination objects. The
        // vortex is not compared.
        if (obj != null && obj.getClass().equals(Edge.class))
            return ((this.origin == ((Edge) obj).origin) && (this.destination == ((Edge) obj).destination));
        else
            return false;
    }
}
