/*
 * Turns an ordered list of graph edges into directions: the constructor builds the coordinate
 * path, sums the edge distances, and emits departure, vortex, turn and arrival instructions, then
 * drops turns that fall close before a following vortex instruction. Turn bearings come from the
 * signed angle between consecutive edges, computed by differenceBetweenAngles. A turn's landmark
 * is either the location at the turn coordinate or one found by getClosestLocationInRay walking
 * ahead along nearly straight edges. The static AStar search returns edges ordered from a start to
 * a goal, optionally skipping vortex edges that are not accessible. Results are exposed only
 * through getters.
 */
package com.dalrorix.sdk;

import android.content.res.Resources;
import android.util.Pair;

import com.dalrorix.android_sdk.R;
import com.dalrorix.jpct.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Direction between two {@link Location} object. Contains the route and a list of
 * {@link Instruction}
 */
public class Directions {

    /**
     * Stays empty on failure; on success it holds one more coordinate than there are edges.
     */
    private Coordinate[] path = new Coordinate[0];
    private List<Instruction> instructions = new ArrayList<>();
    private final float distance;

    /**
     * String resources are read through DalroRix.context, so that context must be set before any
     * Directions is built.
     */
    Directions(NavigationGraph navigationGraph, List<Edge> pathEdges, Location origin, Location destination, Venue venue) throws Exception {

        Resources resources = DalroRix.context.getResources();

        float totalDistance = 0;
        // The final distance must be assigned before the exception aborts construction, which is
        // why the fields are set here and then the constructor throws.
        if (pathEdges == null || pathEdges.size() <= 0) {
            this.path = new Coordinate[0];
            this.instructions = new ArrayList<>();
            this.distance = 0;
            throw new Exception("navigation failed");
        } else {
            // Takes each edge's origin plus the last edge's destination, so edges A→B, B→C, C→D
            // give the path [A, B, C, D]; this assumes each edge starts where the previous one
            // ended.
            Coordinate[] path = new Coordinate[pathEdges.size() + 1];
            for (int i = 0; i < pathEdges.size(); i++) {
                path[i] = pathEdges.get(i).origin;
            }
            path[pathEdges.size()] = pathEdges.get(pathEdges.size() - 1).destination;


            List<Instruction> instructions = new ArrayList<>();
            // Both stay null for the first edge, so no turn instruction can be produced there;
            // afterwards they hold the previous edge and its origin.
            Edge preEdge = null;
            Coordinate preCoord = null;
            for (int i = 0; i < pathEdges.size(); i++) {
                Edge currentEdge = pathEdges.get(i);
                Coordinate from = currentEdge.origin;
                Coordinate to = currentEdge.destination;

                totalDistance += currentEdge.getDistance();
                if (i == 0 && origin != null) {
                    String text = String.format(resources.getString(R.string.depart_from), origin.getName());
                    instructions.add(new Instruction(from, new Instruction.Departure(), origin, text));
                }

                // A vortex edge always yields a TakeVortex instruction and skips turn analysis
                // entirely.
                if (currentEdge.getVortex() != null) {
                    Map fromMap = from.getMap();
                    Map toMap = to.getMap();
                    String text = String.format(resources.getString(R.string.take_to), currentEdge.getVortex().type, toMap.getName());
                    instructions.add(new Instruction(from, new Instruction.TakeVortex(fromMap, toMap), currentEdge.getVortex(), text));


                } else if (preCoord != null && preEdge != null) {
                    // Candidates are the other branches leaving the turn point, excluding the way
                    // back and the chosen edge; with no candidates there is no decision to
                    // describe and no instruction is added.
                    Edge[] adjacentEdges = navigationGraph.getEdges(from);

                    List<Edge> candidateEdges = new ArrayList<>();
                    for (Edge edge : adjacentEdges) {
                        if (!edge.destination.equals(preCoord) && !edge.destination.equals(currentEdge.destination))
                            candidateEdges.add(edge);
                    }
                    if (candidateEdges.size() > 0) {
                        double fromAngle = preEdge.getAngle();
                        double toAngle = currentEdge.getAngle();
                        double angleDiff = differenceBetweenAngles(fromAngle, toAngle);
                        // Ends up as the smallest absolute angle between the chosen edge and any
                        // alternative branch, i.e. how easily the alternatives could be confused
                        // with the chosen way; PI is the upper bound of an absolute wrapped angle.
                        double closestSubEdgeAngleDifference = Math.PI;

                        for (int j = 0; j < candidateEdges.size(); j++) {
                            Edge edge = candidateEdges.get(j);
                            double nextFromAngle = currentEdge.getAngle();
                            double nextToAngle = edge.getAngle();
                            double nextAngleDiff = differenceBetweenAngles(nextFromAngle, nextToAngle);

                            closestSubEdgeAngleDifference = Math.min(closestSubEdgeAngleDifference, Math.abs(nextAngleDiff));
                        }

                        // Right after leaving a vortex, an exit instruction is always given at
                        // that vortex, whatever the angle.
                        if (preEdge.getVortex() != null) {
                            String text = String.format(resources.getString(R.string.exit_out), preEdge.getVortex().type);
                            Instruction.Turn turn = new Instruction.Turn(Instruction.Bearing.Straight, Instruction.ReferencePosition.At);
                            instructions.add(new Instruction(from, turn, preEdge.getVortex(), text));

                        } else if (!(Math.abs(angleDiff) < (float) (Math.PI / 10) && Math.abs(closestSubEdgeAngleDifference) > (float) (Math.PI / 10))) {
                            Instruction.Bearing bearing;
                            String turnText;

                            // Negative differences are right turns: at or below -PI/4 is Right,
                            // down to -PI/10 is SlightRight, up to PI/10 is Straight, up to PI/4
                            // is SlightLeft, beyond is Left; for example -0.5 rad passes the first
                            // test as false and the second as true, giving SlightRight.
                            if (angleDiff <= -Math.PI / 4) {
                                bearing = Instruction.Bearing.Right;
                                turnText = resources.getString(R.string.turn_right);
                            } else if (angleDiff <= -(float) (Math.PI / 10)) {
                                bearing = Instruction.Bearing.SlightRight;
                                turnText = resources.getString(R.string.slight_right);
                            } else if (angleDiff <= (float) (Math.PI / 10)) {
                                bearing = Instruction.Bearing.Straight;
                                turnText = resources.getString(R.string.straight);
                            } else if (angleDiff <= Math.PI / 4) {
                                bearing = Instruction.Bearing.SlightLeft;
                                turnText = resources.getString(R.string.slight_left);
                            } else {
                                bearing = Instruction.Bearing.Left;
                                turnText = resources.getString(R.string.turn_left);
                            }

                            Location turnLocation;
                            // The coordinate's own location is used only when the coordinate is
                            // one of the venue's coordinates by identity; otherwise a landmark is
                            // sought ahead, allowing at most PI/10 of total bend and 10 units of
                            // distance.
                            if (contains(venue.coordinates, from) && from.location != null) {
                                turnLocation = from.location;
                            } else {
                                Pair<Location, Double> result = getClosestLocationInRay(navigationGraph, preEdge, (float) (Math.PI / 10), 10);
                                if (result != null) {
                                    turnLocation = result.first;
                                } else {
                                    turnLocation = null;
                                }
                            }

                            // With a landmark, the text combines the turn phrase and the landmark
                            // name; without one, only the turn phrase is used and the reference
                            // position is null.
                            if (turnLocation != null) {
                                String text = String.format(resources.getString(R.string.at), turnText, turnLocation.getName());
                                Instruction.Turn turn = new Instruction.Turn(bearing, Instruction.ReferencePosition.At);
                                instructions.add(new Instruction(from, turn, turnLocation, text));
                            } else {
                                Instruction.Turn turn = new Instruction.Turn(bearing, null);
                                instructions.add(new Instruction(from, turn, null, turnText));
                            }
                        }
                    }
                }
                if (i == pathEdges.size() - 1 && destination != null) {
                    String text = String.format(resources.getString(R.string.arrive_at), destination.getName());
                    instructions.add(new Instruction(to, new Instruction.Arrival(), destination, text));
                }
                preEdge = currentEdge;
                preCoord = from;
            }

            // instruction filtering
            // Turns that lie within minDistance of the following vortex instruction are dropped.
            List<Instruction> result = new ArrayList<>();
            float minDistance = 10 * DalroRix.mapScale;
            Coordinate lastCoordinate = null;
            // Walking backwards keeps lastCoordinate at the nearest later vortex instruction, and
            // inserting at index 0 restores forward order; with mapScale 1, a turn 6 units before
            // a vortex is dropped and one 12 units before it is kept, while turns with no later
            // vortex are always kept.
            for (int i = instructions.size() - 1; i >= 0; i--) {
                Instruction instruction = instructions.get(i);
                // Actions are matched by exact class, so departure and arrival instructions always
                // fall through to the last branch and are kept.
                if (instruction.action.getClass() == Instruction.TakeVortex.class) {
                    lastCoordinate = instruction.coordinate;
                    result.add(0, instruction);
                } else if (instruction.action.getClass() == Instruction.Turn.class && lastCoordinate != null) {
                    float distance = instruction.coordinate.vector.length(lastCoordinate.vector);
                    if (distance > minDistance)
                        result.add(0, instruction);
                } else {
                    result.add(0, instruction);
                }
            }

            // Uses the edge distances, not the search weights, so the total can differ from the
            // cost A* minimised.
            this.distance = totalDistance;
            this.path = path;
            this.instructions = result;
        }
    }

    /**
     * Get directions path
     */
    public Coordinate[] getPath() {
        // The field itself is returned, so callers share this array with the object.
        return path;
    }

    /**
     * Get list of instructions
     */
    public List<Instruction> getInstructions() {
        // The field itself is returned, so changes by the caller are visible here.
        return instructions;
    }

    /**
     * Get directions distance
     */
    public float getDistance() {
        return distance;
    }

    /**
     * From fromEdge's destination it repeatedly follows the outgoing edge with the smallest
     * absolute bend, returning the first location reached and the distance walked; with threshold
     * 0.314 and distance 10, bends of 0.1 then 0.15 over lengths 4 and 5 return the second edge's
     * location with 9 if it has one, while a further 0.1 bend would exceed 0.314 and return null.
     */
    private Pair<Location, Double> getClosestLocationInRay(NavigationGraph navigationGraph, Edge fromEdge, float angleThreshold, float distanceThreshold) {
        Edge currentEdge = fromEdge;
        double totalAngle = 0;
        double totalDistance = 0;
        while (Math.abs(totalAngle) < angleThreshold && totalDistance < distanceThreshold) {
            Edge[] subEdges = navigationGraph.getEdges(currentEdge.destination);
            double minAngle = 0;
            Edge bestEdge = null;
            for (Edge subEdge : subEdges) {
                // Zero-length edges are ignored, so a walk cannot stall on them.
                if (subEdge.getDistance() > 0) {
                    if (bestEdge != null) {
                        double newAngle = differenceBetweenAngles(currentEdge.getAngle(), subEdge.getAngle());
                        if (Math.abs(newAngle) < Math.abs(minAngle)) {
                            minAngle = newAngle;
                            bestEdge = subEdge;
                        }
                    } else {
                        minAngle = differenceBetweenAngles(currentEdge.getAngle(), subEdge.getAngle());
                        bestEdge = subEdge;
                    }
                }
            }

            if (bestEdge == null)
                return null;
            // A single bend at or beyond the threshold ends the search, even if the total so far
            // is small.
            if (Math.abs(minAngle) >= angleThreshold)
                return null;

            totalAngle += minAngle;
            totalDistance += bestEdge.getDistance();
            // Distance may equal the threshold exactly but not exceed it, while the bend must stay
            // strictly below its threshold.
            if (Math.abs(totalAngle) >= angleThreshold || totalDistance > distanceThreshold)
                return null;

            if (bestEdge.destination.location != null) {
                return Pair.create(bestEdge.destination.location, totalDistance);
            }

            currentEdge = bestEdge;
        }
        return null;
    }

    /**
     * Find path between multiple start and finish {@link Coordinate} in a
     * {@link NavigationGraph}
     *
     * @param from            starting points
     * @param destination     finish points
     * @param accessible      whether wheel chair accessible
     * @param navigationGraph navigation graph
     * @return list of {@link Edge}
     */
    static List<Edge> AStar(Coordinate[] from, Coordinate[] destination, boolean accessible, NavigationGraph navigationGraph) {
        // Either empty set makes a search impossible; the caller gets null after the log messages.
        if (from.length == 0 || destination.length == 0) {
            if (from.length == 0) {
                Logger.log("origin does not have any Navigatable Coordinates");
            }

            if (destination.length == 0) {
                Logger.log("destination does not have any Navigatable Coordinates");
            }

            return null;
        } else {
            // open acts as a priority queue by being re-sorted after each expansion; one
            // coordinate can have several entries with different priorities, and costSoFar and
            // cameFrom hold the best values found so far.
            List<Pair<Coordinate, Float>> open = new ArrayList<>();
            java.util.Map<Coordinate, Edge> cameFrom = new HashMap<>();
            java.util.Map<Coordinate, Float> costSoFar = new HashMap<>();
            for (Coordinate coord : from) {
                // The heuristic is the straight-line distance to the nearest destination
                // coordinate.
                Float euclidean = coord.getShortestEuclideanDistance(destination);
                open.add(new Pair<Coordinate, Float>(coord, euclidean));
                // A null predecessor marks a start, which is where path rebuilding stops.
                cameFrom.put(coord, null);
                costSoFar.put(coord, 0f);
            }

            // Open entries are kept sorted by priority, with the lowest first; the sort is stable,
            // so entries with equal priority keep the order they were added in.
            Collections.sort(open, new Comparator<Pair<Coordinate, Float>>() {
                @Override
                public int compare(Pair<Coordinate, Float> p1, Pair<Coordinate, Float> p2) {
                    return Float.compare(p1.second, p2.second);
                }
            });

            while (open.size() > 0) {
                Pair<Coordinate, Float> pair = open.get(0);
                // The goal test runs when an entry reaches the front, not when it is added; the
                // path is rebuilt by following predecessor edges back through their origins, so a
                // start that is already a destination returns an empty list.
                if (contains(destination, pair.first)) {
                    List<Edge> path = new ArrayList<>();
                    Edge edge = cameFrom.get(pair.first);
                    while (edge != null) {
                        path.add(edge);
                        edge = cameFrom.get(edge.origin);
                    }
                    Collections.reverse(path);
                    return path;
                }

                for (Edge neighbour : navigationGraph.getEdges(pair.first)) {
                    // With accessible set, only vortex edges whose vortex is not accessible are
                    // skipped; plain edges are always allowed.
                    if (!accessible || neighbour.vortex == null || neighbour.vortex.accessible) {
                        float newCost = costSoFar.get(pair.first) + neighbour.getWeight();
                        // A neighbour is updated only when unseen or strictly cheaper, so ties
                        // keep the first predecessor found; its priority is the path cost plus the
                        // heuristic.
                        if (costSoFar.get(neighbour.destination) == null || newCost < costSoFar.get(neighbour.destination)) {
                            if (costSoFar.containsKey(neighbour.destination)) {
                                costSoFar.remove(neighbour.destination);
                            }
                            costSoFar.put(neighbour.destination, newCost);
                            float priority = newCost + neighbour.destination.getShortestEuclideanDistance(destination);

                            open.add(new Pair<Coordinate, Float>(neighbour.destination, priority));
                            if (cameFrom.containsKey(neighbour.destination)) {
                                cameFrom.remove(neighbour.destination);
                            }
                            cameFrom.put(neighbour.destination, neighbour);
                        }
                    }
                }
                // The expanded entry is still first because new entries were appended, so this
                // removes that entry and not a later equal one.
                open.remove(pair);

                Collections.sort(open, new Comparator<Pair<Coordinate, Float>>() {
                    @Override
                    public int compare(Pair<Coordinate, Float> p1, Pair<Coordinate, Float> p2) {
                        return Float.compare(p1.second, p2.second);
                    }
                });
            }
            // Reached when every reachable coordinate has been expanded without touching a
            // destination.
            Logger.log("path return null");
            return null;
        }
    }

    /**
     * Comparison is by reference, unlike the equals check used when collecting candidate branches.
     */
    private static boolean contains(Coordinate[] array, Coordinate coordinate) {
        boolean contains = false;
        for (Coordinate coord : array)
            if (coord == coordinate) {
                contains = true;
                break;
            }
        return contains;
    }

    // signed difference b - a, wrapped into [-PI, PI)
    private double differenceBetweenAngles(double a, double b) {
        // Both modulo steps are needed because Java's remainder keeps the sign of the dividend;
        // for a = 3.0 and b = -3.0, -6 + PI gives -2.858, adding 2PI gives 3.425, and subtracting
        // PI gives 0.283 instead of -6.
        return (((b - a) + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;
    }
}
