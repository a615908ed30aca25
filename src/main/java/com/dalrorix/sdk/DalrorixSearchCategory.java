package com.dalrorix.sdk;

/**
 * One category hit of the smart search reply, before it is resolved to a Category of the venue.
 */
class DalrorixSearchCategory {
    /**
     * Id of the venue category this hit stands for.
     */
    private final String id;
    /**
     * Name of the hit as the search service reports it.
     */
    final String name;
    /**
     * Score of the hit, as the text the reply carried; it may be empty.
     */
    private final String strength;

    /**
     * Values are stored as the reply gave them.
     */
    DalrorixSearchCategory(String id, String name, String strength) {
        this.id = id;
        this.name = name;
        this.strength = strength;
    }

    /**
     * Key for finding the matching Category among the venue's categories.
     */
    String getId() {
        return id;
    }

    /**
     * May be empty, so anyone parsing it as a number must allow for that.
     */
    String getStrength() {
        return strength;
    }
}
