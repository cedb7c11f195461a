/*
 * Generic callback receiving either a typed result or an error string.
 */
package com.cydenia.vue.model;

public interface BaseCallback<T> {
    void onSuccess(T dataObject);
    void onFailure(String error);
}
