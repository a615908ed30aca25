/*
 * Receives each query with its results; empty queries get an empty array.
 */
package com.dalrorix.sdk;

public interface DalrorixSearchDelegate {
    void search(String query, SearchResult[] results);
}
