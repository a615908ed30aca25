package com.dalrorix.sdk;

/**
 * One location hit of the smart search reply, before it is resolved to a Location of the venue.
 */
class DalrorixSearchLocation {
    /**
     * Ids of the venue locations this hit may stand for, in the order of the reply.
     */
    private final String[] ids;
    /**
     * Name of the hit as the search service reports it.
     */
    final String name;
    /**
     * Score of the hit, as the text the reply carried; it may be empty.
     */
    private final String strength;

    /**
     * The array is stored as given, not copied.
     */
    DalrorixSearchLocation(String[] ids, String name, String strength) {
        this.ids = ids;
        this.name = name;
        this.strength = strength;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up here.
     */
    String[] getIds() {
        return ids;
    }

    /**
     * May be empty when the reply carried no score.
     */
    String getStrength() {
        return strength;
    }
}
