/*
 * Checks route finding on the sample venue. Each test loads the venue, looks up locations by name
 * and asks for directions, then compares the walking-graph node indices along the path, the
 * distance, and the instruction texts and their parts against a known answer. The path helper maps
 * each path coordinate back to its node index, and texts collects the instruction strings. The
 * last test calls the AStar search directly on a hand-built graph of 45 coordinates.
 */
package com.dalrorix.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Job 14 on the sample venue. Walking nodes by index: ground floor 0 g-esc, 1 g-c15, 2 g-c37,
 * 3 g-c42, 4 g-info, 5 g-c67, 6 g-lift, 7 g-e-t01, 8 g-e-t02, 10 g-e-vac; first floor 12 f-esc,
 * 13 f-c17, 14 f-c35 ... 17 f-lift, 18 f-e-t04. The escalator joins 0 and 12, the lift 6 and 17.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    @Test
    public void routeOnOneFloorHasItsTurnsTextsAndDistance() {
        Venue venue = Venues.load("en");
        Location blue = Venues.location(venue, "Blue Harbour Fashion");
        Location silver = Venues.location(venue, "Silver Leaf Jewellery");

        // The departure and arrival locations are passed as well as the target, and they are what
        // the first and last instructions name; later tests pass null for them and lose those
        // instructions.
        Directions directions = blue.directionsTo(venue, silver, blue, silver);

        // The route leaves from node 7 (g-e-t01), follows the ground-floor corridor nodes 1, 2 and
        // 3, and ends at node 8 (g-e-t02).
        assertEquals(Arrays.asList(7, 1, 2, 3, 8), path(directions));
        assertEquals(37.5f, directions.getDistance(), 0.001f);
        // Straight on past the restrooms' branch at node 2 needs no instruction.
        assertEquals(Arrays.asList("Depart from Blue Harbour Fashion", "Turn left",
                "Turn left at Information Desk", "Arrive at Silver Leaf Jewellery"), texts(directions));
        List<Instruction> steps = directions.getInstructions();
        assertTrue(steps.get(0).action instanceof Instruction.Departure);
        assertSame(blue, steps.get(0).location);
        // Step 2 is the turn whose text ends "at Information Desk"; its bearing and reference
        // position At are what produce that text.
        Instruction.Turn turn = (Instruction.Turn) steps.get(2).action;
        assertEquals(Instruction.Bearing.Left, turn.bearing);
        assertEquals(Instruction.ReferencePosition.At, turn.referencePosition);
        assertSame(Venues.location(venue, "Information Desk"), steps.get(2).location);
        assertTrue(steps.get(3).action instanceof Instruction.Arrival);
        // Compared by identity: the arrival coordinate is the venue's own node object 8, the last
        // node of the path.
        assertSame(venue.coordinates[8], steps.get(3).coordinate);
    }

    @Test
    public void routeToTheOtherFloorTakesAndExitsTheEscalator() {
        Venue venue = Venues.load("en");
        Location blue = Venues.location(venue, "Blue Harbour Fashion");
        Location fox = Venues.location(venue, "Red Fox Shoes");

        Directions directions = blue.directionsTo(venue, fox, blue, fox);

        // The path climbs from node 0 to node 12, which are the two ends of the escalator.
        assertEquals(Arrays.asList(7, 1, 0, 12, 13, 18), path(directions));
        // 5 + 10 walked, one floor up, 12.5 + 5 walked.
        assertEquals(33.5f, directions.getDistance(), 0.001f);
        // The walked parts listed above sum to 32.5, so the floor change adds the remaining 1 to
        // the 33.5.
        assertEquals(Arrays.asList("Depart from Blue Harbour Fashion", "Turn right",
                "Take the escalator to First Floor", "Exit the escalator", "Turn left",
                "Arrive at Red Fox Shoes"), texts(directions));
        Instruction take = directions.getInstructions().get(2);
        // The escalator instruction carries both maps, and its coordinate is node 0, where the
        // escalator leaves the ground floor.
        Instruction.TakeVortex vortex = (Instruction.TakeVortex) take.action;
        assertSame(venue.getMaps()[0], vortex.fromMap);
        assertSame(venue.getMaps()[1], vortex.toMap);
        assertSame(venue.coordinates[0], take.coordinate);
        Instruction exit = directions.getInstructions().get(3);
        // Exiting shares the escalator as its location, sits at node 12 on the first floor, and is
        // a Turn with a Straight bearing.
        assertSame(take.location, exit.location);
        assertSame(venue.coordinates[12], exit.coordinate);
        assertEquals(Instruction.Bearing.Straight, ((Instruction.Turn) exit.action).bearing);
    }

    @Test
    public void accessibleModeTakesOnlyTheLift() {
        Venue venue = Venues.load("en");
        Location blue = Venues.location(venue, "Blue Harbour Fashion");
        Location fox = Venues.location(venue, "Red Fox Shoes");

        // The extra true selects accessible mode; the path goes down through the lift nodes 17 and
        // 6 and never uses the escalator pair 12 and 0.
        Directions directions = fox.directionsTo(venue, blue, fox, blue, true);

        assertEquals(Arrays.asList(18, 13, 14, 15, 16, 17, 6, 5, 4, 3, 2, 1, 7), path(directions));
        assertEquals(Arrays.asList("Depart from Red Fox Shoes", "Turn left",
                "Take the elevator to Ground Floor", "Exit the elevator", "Turn right",
                "Arrive at Blue Harbour Fashion"), texts(directions));
        // The take-elevator instruction's location is the lift vortex itself.
        Vortex lift = (Vortex) directions.getInstructions().get(2).location;
        assertTrue(lift.getAccessible());
        assertEquals("Lift", lift.getName());
    }

    @Test
    public void directionsBetweenCoordinatesPolygonsAndLocations() {
        Venue venue = Venues.load("en");
        Map ground = venue.getMaps()[0];
        Location silver = Venues.location(venue, "Silver Leaf Jewellery");
        Polygon shop = silver.getPolygons()[0];
        // Off the walking graph, in the corridor between nodes 1 and 2.
        Coordinate here = new Coordinate(new Vector3(25, 31, 0), ground);

        // A null departure location leaves out any departure instruction, and the path begins with
        // the very coordinate object passed in, shown as -1 because it is not a graph node.
        Directions to = here.directionsTo(venue, shop, null, silver);
        assertEquals(Arrays.asList(-1, 2, 3, 8), path(to));
        assertSame(here, to.getPath()[0]);
        assertEquals(Arrays.asList("Turn left at Information Desk", "Arrive at Silver Leaf Jewellery"), texts(to));

        // The same trip asked from the other end gives the same path and distance; with both
        // locations null, neither departure nor arrival is added, which leaves only the turn.
        Directions from = shop.directionsFrom(venue, here, null, null);
        assertEquals(path(to), path(from));
        assertEquals(to.getDistance(), from.getDistance(), 0.001f);
        assertEquals(Arrays.asList("Turn left at Information Desk"), texts(from));

        Location blue = Venues.location(venue, "Blue Harbour Fashion");
        // directionsFrom with Silver Leaf Jewellery as the source reverses the first test's path,
        // from 8 back to 7.
        Directions back = blue.directionsFrom(venue, silver, silver, blue);
        assertEquals(Arrays.asList(8, 3, 2, 1, 7), path(back));
        assertEquals("Arrive at Blue Harbour Fashion", texts(back).get(texts(back).size() - 1));
    }

    @Test
    public void noRouteGivesNull() {
        Venue venue = Venues.load("en");
        Location blue = Venues.location(venue, "Blue Harbour Fashion");
        // A trip whose start and target are the same gives null, not empty directions.
        assertNull(blue.directionsTo(venue, blue, blue, blue));
        // A target with no coordinates gives no goal node, so both directions, and accessible mode
        // too, give null.
        Navigatable nowhere = new Navigatable() {
            @Override
            public Coordinate[] getNavigatableCoordinates() {
                return new Coordinate[0];
            }
        };
        assertNull(blue.directionsTo(venue, nowhere, blue, null));
        assertNull(blue.directionsFrom(venue, nowhere, null, blue, true));
    }

    @Test
    public void manyStartsOfEqualPriorityStillFindTheRoute() {
        Map ground = Venues.load("en").getMaps()[0];
        // 44 starts, a block of 11 by 4 points 1 apart, many of them equally far from the goal 3
        // below the middle of the bottom row; only that middle point leads to the goal.
        Coordinate[] starts = new Coordinate[44];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = new Coordinate(new Vector3(i % 11, i / 11, 0), ground);
            // Each start's index matches its row in the edge table built below; the goal takes
            // index 44.
            starts[i].index = i;
        }
        Coordinate goal = new Coordinate(new Vector3(5, -3, 0), ground);
        goal.index = 44;
        // Every row starts empty, so only starts[5] has an edge out.
        Edge[][] edges = new Edge[45][0];
        // starts[5] is (5, 0), exactly 3 above the goal at (5, -3); its neighbours (4, 0) and (6,
        // 0) are both the square root of 10 away.
        edges[5] = new Edge[]{new Edge(starts[5], goal)};

        // The result is the list of edges walked, here the one edge out of starts[5].
        List<Edge> path = Directions.AStar(starts, new Coordinate[]{goal}, false, new NavigationGraph(edges));
        assertEquals(Arrays.asList(edges[5][0]), path);
    }

    /** Node indices along the path; -1 for a point off the walking graph. */
    private static List<Integer> path(Directions directions) {
        List<Integer> indices = new ArrayList<>();
        for (Coordinate c : directions.getPath()) {
            Coordinate[] nodes = c.venue.coordinates;
            // A coordinate counts as a node only if its index is in range and the venue's node at
            // that index is the same object; anything else, such as a free point, becomes -1.
            indices.add(c.index >= 0 && c.index < nodes.length && nodes[c.index] == c ? c.index : -1);
        }
        return indices;
    }

    private static List<String> texts(Directions directions) {
        List<String> texts = new ArrayList<>();
        for (Instruction instruction : directions.getInstructions()) {
            texts.add(instruction.text);
        }
        return texts;
    }
}
