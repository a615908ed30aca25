package com.dalrorix.sdk;

/**
 * Keeps at most one search and one suggestion request alive; a new request cancels the older one.
 */
public class SmartSearch {
    private final Venue venue;
    private SearchDelegate delegate;
    private SearchSession searchSession;
    private SuggestSession suggestSession;
    private final Credential credential;

    SmartSearch(Venue venue,Credential credential) {
        this.venue = venue;
        this.credential = credential;
    }

    /**
     * assign the delegate for search
     * @param delegate {@link SearchDelegate}
     */
    public void setDelegate(SearchDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Based on the search input, provide its keyword suggestion
     * @param input input text
     * @param timeout select the timeout
     */
    public void suggest(final String input,int timeout) {
        // The old session is cancelled before the empty check, so clearing the input also silences
        // pending results.
        if (suggestSession != null) {
            suggestSession.cancel(true);
        }
        if (input == null || input.isEmpty()) {
            if (delegate != null) {
                // Empty or null input is answered at once with no results, without a request.
                delegate.suggestion(input, new String[0]);
            }
            return;
        }
        // The current delegate is captured here; setDelegate later does not affect running
        // sessions.
        this.suggestSession = new SuggestSession(venue.slug,this.delegate, this.credential,timeout);
        this.suggestSession.execute(input);
    }

    /**
     * Search by giving a search query
     * @param input the search input
     * @param timeout select the timeout
     */
    public void search(final String input,int timeout) {
        // Public searches always ask for the first page of 10.
        int pageSize = 10;
        int pageNum = 1;
        search(input,pageSize,pageNum,timeout);
    }


    private void search(final String input,int pageSize,int pageNum,int timeout) {
        if (searchSession != null) {
            searchSession.cancel(true);
        }
        if (input == null || input.isEmpty()) {
            if (delegate != null) {
                delegate.search(input, 0 , pageSize, pageNum, new SearchResult[0]);
            }
            return;
        }
        this.searchSession = new SearchSession(this.venue,this.delegate, this.credential,pageSize,pageNum,timeout);
        this.searchSession.execute(input);
    }



}
