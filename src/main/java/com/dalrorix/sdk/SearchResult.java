package com.dalrorix.sdk;

/**
 * The search results
 */
public class SearchResult {
    /**
     * For a result built from the server, this stays null if the asset type was neither "location"
     * nor "event".
     */
    final SearchResultType resultType;
    private final float score;
    final String id;
    Object resultObject;

    /**
     * Local matches carry a score of 0.
     */
    SearchResult(SearchResultType resultType, String id, Object result) {
        this(resultType, 0, id, result);
    }

    SearchResult(SearchResultType resultType, float score, String id) {
        this(resultType, score, id, null);
    }

    SearchResult(SearchResultType resultType, float score, String id, Object result) {
        this.resultType = resultType;
        this.score = score;
        this.id = id;
        this.resultObject = result;
    }

    /**
     * Get the search result type
     *
     * @return search result type
     */
    public SearchResultType getResultType() {
        return resultType;
    }

    /**
     * Get the search result object
     *
     * @param c   the expected class of the result object
     * @param <T> the expected type of the result object
     * @return result object, or null if it is not of the given class
     */
    public <T> T getResultObject(Class<T> c) {
        try {
            return c.cast(resultObject);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return null;
    }
}
