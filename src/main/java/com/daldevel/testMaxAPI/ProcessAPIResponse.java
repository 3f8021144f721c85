package com.daldevel.testMaxAPI;

/**
 * Receives the outcome of one API request: the result when the server reports success, otherwise
 * the error type (the server's error code, or a local network or JSON failure).
 */
public interface ProcessAPIResponse {
    void onSuccess(APIResult result);

    void onError(API.ErrorType errorType);
}
