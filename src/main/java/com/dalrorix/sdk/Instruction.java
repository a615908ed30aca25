package com.dalrorix.sdk;

/**
 * One step of {@link Directions}: where it happens, what to do there, the location it refers to,
 * and the text that says it.
 */
public class Instruction {

    /**
     * Where the step happens on the path.
     */
    public final Coordinate coordinate;
    /**
     * What to do: a {@link Departure}, {@link TakeVortex}, {@link Turn} or {@link Arrival}.
     */
    public final Action action;
    /**
     * The location the step refers to (departure, arrival, the vortex, or the place of a turn);
     * null for a turn with no location near it.
     */
    public final Location location;
    /**
     * The readable text of the step, from the string resources.
     */
    public final String text;

    /**
     * Package-private, so only the SDK creates instructions.
     */
    Instruction(Coordinate coordinate, Action action, Location location, String text) {
        this.coordinate = coordinate;
        this.action = action;
        this.location = location;
        this.text = text;
    }

    /**
     * Direction of a turn.
     */
    public enum Bearing {
        Straight, SlightLeft, SlightRight, Left, Right
    }

    /**
     * Where a turn happens relative to its location.
     */
    public enum ReferencePosition {
        /**
         * At is the only position, so a turn either names its location At it or has null.
         */
        At
    }

    /**
     * Base of the actions.
     */
    public static abstract class Action {
        /**
         * The package-private constructor means subclasses can only be defined inside the SDK, so
         * the four actions listed are the full set.
         */
        Action() {
        }
    }

    /**
     * Leave the origin location.
     */
    public static class Departure extends Action {
        Departure() {
        }
    }

    /**
     * Reach the destination location.
     */
    public static class Arrival extends Action {
        Arrival() {
        }
    }

    /**
     * Take a vortex (such as an elevator or stairs) from one map to another.
     */
    public static class TakeVortex extends Action {
        public final Map fromMap;
        public final Map toMap;

        /**
         * Instructions store the maps as they were passed in, not copies.
         */
        TakeVortex(Map fromMap, Map toMap) {
            this.fromMap = fromMap;
            this.toMap = toMap;
        }
    }

    /**
     * Turn, or go straight; leaving a vortex is a straight turn at the vortex.
     */
    public static class Turn extends Action {
        public final Bearing bearing;
        /**
         * null when the turn names no location.
         */
        public final ReferencePosition referencePosition;

        Turn(Bearing bearing, ReferencePosition referencePosition) {
            this.bearing = bearing;
            this.referencePosition = referencePosition;
        }
    }
}
