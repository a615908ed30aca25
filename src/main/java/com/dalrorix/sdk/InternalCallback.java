package com.dalrorix.sdk;

/**
 * SDK-internal result callback that, unlike DalrorixCallback, hands the request back together with
 * the error, so the caller can reach the request's own callback.
 */
interface InternalCallback<T> {
    /**
     * Callback when the task completed
     * @param result The request that completed
     */
    void onCompleted(T result);

    /**
     * Callback when the task failed or was cancelled
     * @param request The request that failed
     * @param error The Exception
     */
    void onError(T request, Exception error);
}
