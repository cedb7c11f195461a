package com.cydenia.vuesdk.internal.callbacks;

import com.cydenia.vuesdk.model.response.VueErrorResponse;

/**
 * Base callback class for messages over the P2P connection
 *
 */
public interface P2PResponseCallback<T> {
    void onSuccess(T obj);
    void onFailure(VueErrorResponse error);
}
