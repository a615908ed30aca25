package com.dalrorix.sdk;

/**
 * Callbacks for SmartSearch results; they run in onPostExecute, after the background work has
 * finished.
 */
public interface SearchDelegate {
    /**
     * The search query results
     *
     * @param searchText search keyword
     * @param total      the total number of search results matched
     * @param pageSize   page size
     * @param pageNum    page number
     * @param results    an array of search results
     */
    void search(String searchText, int total, int pageSize, int pageNum, SearchResult[] results);


    /**
     * The suggested keywords based on the input text
     *
     * @param searchText input text
     * @param results    suggested keywords
     */
    void suggestion(String searchText, String[] results);
}
