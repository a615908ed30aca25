package com.dalrorix.sdk;

/**
 * Search result type - LOCATION/CATEGORY/EVENT
 */
public enum SearchResultType {
    EVENT,
    LOCATION,
    CATEGORY
}
