package com.daldevel.util;

/**
 * Result of a NetworkCall: the response body, or an error message.
 */
public interface NetworkCallCompleteListener {
    void onResponse(String response);

    void onError(String error);
}
