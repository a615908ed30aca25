package com.dalrorix.sdk;

/**
 * For DalrorixApiSession, exactly one of these two methods is called for each request, and it is
 * called on the main thread.
 */
public interface DalrorixCallback<Result> {
    /**
     * Callback when data download completed
     * @param result The result
     */
    public void onCompleted(Result result);

    /**
     *  Callback when some error happens
     * @param error The Exception
     */
    public void onError(Exception error);
}
