/*
 * Runs venue searches on a background DalrorixSearchSession, cancelling any session still running
 * so that only the latest query stays pending. A null or empty query starts no session and reports
 * an empty result array to the delegate at once. The public search uses a limit of 10 and page 1.
 */
package com.dalrorix.sdk;

public class DalrorixSearch {
    private final Venue venue;
    private final Credential credential;
    private DalrorixSearchSession _searchSession;
    private DalrorixSearchDelegate _delegate;

    DalrorixSearch(Venue venue, Credential credential){
        this.venue = venue;
        this.credential = credential;
    }

    public void setDelegate(DalrorixSearchDelegate delegate) {
        _delegate = delegate;
    }

    public void search(String query, int timeout) {
        search(query, 10, 1, timeout);
    }

    private void search(String query, int limit, int page, int timeout) {
        if(_searchSession != null) {
            _searchSession.cancel(true);
        }
        if(query == null || query.isEmpty()) {
            if(_delegate != null) {
                _delegate.search(query, new SearchResult[]{});
            }
            return;
        }
        // The delegate is read now, so a later setDelegate call does not reach this session.
        _searchSession = new DalrorixSearchSession(venue, _delegate, credential, timeout);
        _searchSession.execute(query);
    }
}
