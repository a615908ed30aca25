package com.dalrorix.sdk;

import com.dalrorix.jpct.Logger;

import java.util.ArrayList;

/**
 * Base class for objects that can be used as starting points
 * or destinations for wayfinding using Directions.
 */
abstract public class Navigatable {

    public abstract Coordinate[] getNavigatableCoordinates();

    /**
     * Generate Directions from current Navigatable to destination Navigatable.
     *
     * @param venue Venue for both objects to navigate in
     * @param destination Destination Navigatable
     * @param departureLocation generate departure instruction with location name
     * @param arrivalLocation generate arrival instruction with location name
     * @return Directions with a series of instructions
     */
    public Directions directionsTo(Venue venue, Navigatable destination,  Location departureLocation, Location arrivalLocation) {
        return this.directionsTo(venue, destination,  departureLocation, arrivalLocation, false);
    }

    /**
     * Generate Directions from current Navigatable to destination Navigatable.
     *
     * @param venue Venue for both objects to navigate in
     * @param destination Destination Navigatable
     * @param departureLocation generate departure instruction with location name
     * @param arrivalLocation generate arrival instruction with location name
     * @param accessible toggle for accessible paths
     * @return Directions with a series of instructions
     */
    public Directions directionsTo(Venue venue, Navigatable destination, Location departureLocation, Location arrivalLocation, boolean accessible) {
        NavigationGraph navigationGraph = venue.navigationGraph;
        if (navigationGraph != null) {
            // Start and end coordinates that are not graph nodes are linked into a copy of the
            // graph before the search runs.
            NavigationGraph openSpaceGraph = openSpaceGraph(navigationGraph, getNavigatableCoordinates(), destination.getNavigatableCoordinates());
            try {
                java.util.List<Edge> pathEdges = Directions.AStar(getNavigatableCoordinates(), destination.getNavigatableCoordinates(), accessible, openSpaceGraph);
                return new Directions( openSpaceGraph, pathEdges, departureLocation, arrivalLocation, venue);
            } catch (Exception e) {
                Logger.log("directions exceptions " + e.toString(), 1);
                return null;
            }
        }
        return null;
    }

    /**
     * Generate Directions from destination Navigatable to current Navigatable.
     *
     * @param venue Venue for both objects to navigate in
     * @param destination Destination Navigatable
     * @param departureLocation generate departure instruction with location name
     * @param arrivalLocation generate arrival instruction with location name
     * @return Directions with a series of instructions
     */
    public Directions directionsFrom(Venue venue, Navigatable destination,  Location departureLocation, Location arrivalLocation) {
        return this.directionsFrom(venue, destination,  departureLocation, arrivalLocation, false);
    }

    /**
     * Generate Directions from destination Navigatable to current Navigatable.
     *
     * @param venue Venue for both objects to navigate in
     * @param destination Destination Navigatable
     * @param departureLocation generate departure instruction with location name
     * @param arrivalLocation generate arrival instruction with location name
     * @param accessible toggle for accessible paths
     * @return Directions with a series of instructions
     */
    public Directions directionsFrom(Venue venue, Navigatable destination,  Location departureLocation, Location arrivalLocation, boolean accessible) {
        NavigationGraph navigationGraph = venue.navigationGraph;
        if (navigationGraph != null) {
            // Start and end are swapped relative to directionsTo, so the route runs from
            // destination to this object.
            NavigationGraph openSpaceGraph = openSpaceGraph(navigationGraph, destination.getNavigatableCoordinates(), getNavigatableCoordinates());
            try {
                java.util.List<Edge> pathEdges = Directions.AStar(destination.getNavigatableCoordinates(), getNavigatableCoordinates(), accessible, openSpaceGraph);
                return new Directions( openSpaceGraph, pathEdges, departureLocation, arrivalLocation, venue);
            } catch (Exception e) {
                Logger.log("directions exceptions " + e.toString(), 1);
                return null;
            }
        }
        return null;
    }

    /**
     * This is a helper method to calculate NavigationGraph
     * @param navigationGraph A graph geometry of venue
     * @param current Start point
     * @param destination End point
     * @return a copy of the graph with edges added for coordinates that are not yet part of it
     */
    private NavigationGraph openSpaceGraph(NavigationGraph navigationGraph, Coordinate[] current, Coordinate[] destination) {
        ArrayList<Edge[]> additionalEdges = new ArrayList<>();
        Venue venue = null;
        for (Coordinate coordinate : current) {
            if (venue == null) {
                venue = coordinate.venue;
            }
            // The venue is taken from the first start coordinate, which assumes all coordinates
            // share one venue.
            if (coordinate.index == -1 || coordinate.index >= venue.coordinates.length) {
                coordinate.index = navigationGraph.edges.length + additionalEdges.size();
                Coordinate[] venueCoordinates = venue.coordinates;
                float min = Float.MAX_VALUE;
                Coordinate closestCoordinate = null;
                for (Coordinate sameMapCoordinate: venueCoordinates) {
                    if (sameMapCoordinate.mapIndex == coordinate.mapIndex) {
                        // Start points choose their nearest node using that node's weights:
                        // distance * multiplierWeight + constantWeight.
                        float distanceToCoordinate = coordinate.vector.length(sameMapCoordinate.vector) * sameMapCoordinate.multiplierWeight + sameMapCoordinate.constantWeight;
                        if (closestCoordinate == null || distanceToCoordinate < min) {
                            min = distanceToCoordinate;
                            closestCoordinate = sameMapCoordinate;
                        }
                    }
                }
                if (closestCoordinate != null) {
                    // connect the start point to the closest coordinate and to all of its neighbours
                    Edge[] edges = navigationGraph.getEdges(closestCoordinate);
                    Edge[] newEdges = new Edge[edges.length + 1];
                    newEdges[0] = new Edge(coordinate, closestCoordinate);
                    for (int i = 0; i < edges.length; ++i) {
                        newEdges[i+1] = new Edge(coordinate, edges[i].destination);
                    }
                    additionalEdges.add(newEdges);
                } else {
                    // An empty row keeps each new coordinate's index in line with its row even
                    // when no node on its map exists.
                    additionalEdges.add(new Edge[0]);
                }
            }
        }
        for (Coordinate coordinate : destination) {
            if (venue == null) {
                venue = coordinate.venue;
            }
            if (coordinate.index == -1 || coordinate.index >= venue.coordinates.length) {
                coordinate.index = navigationGraph.edges.length + additionalEdges.size();
                Coordinate[] venueCoordinates = coordinate.venue.coordinates;
                float min = Float.MAX_VALUE;
                Coordinate closestCoordinate = null;
                for (Coordinate sameMapCoordinate: venueCoordinates) {
                    if (sameMapCoordinate.mapIndex == coordinate.mapIndex) {
                        // Destinations use plain distance, without the weights. Their single edge
                        // runs from the node to the destination, so the destination can be reached
                        // but leads nowhere.
                        float distanceToCoordinate = sameMapCoordinate.vector.length(coordinate.vector);
                        if (closestCoordinate == null || distanceToCoordinate < min) {
                            min = distanceToCoordinate;
                            closestCoordinate = sameMapCoordinate;
                        }
                    }
                }
                if (closestCoordinate != null) {
                    additionalEdges.add(new Edge[]{new Edge(closestCoordinate, coordinate)});
                } else {
                    additionalEdges.add(new Edge[0]);
                }
            }
        }
        // Original rows are shared with the source graph rather than copied; the new rows follow
        // them in the same order their indices were assigned.
        Edge[][] edges = new Edge[navigationGraph.edges.length + additionalEdges.size()][];
        for (int i = 0; i < edges.length; ++i) {
            if (i >= navigationGraph.edges.length) {
                edges[i] = additionalEdges.get(i - navigationGraph.edges.length);
            } else {
                edges[i] = navigationGraph.edges[i];
            }
        }
        return new NavigationGraph(edges);
    }
}
