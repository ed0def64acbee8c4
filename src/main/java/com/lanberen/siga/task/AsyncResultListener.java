/*
 * Callback that receives an asynchronous call's outcome: a response object or an exception.
 */
package com.lanberen.siga.task;

public interface AsyncResultListener {
    void onResultSuccess(Object response);
    void onResultError(Exception exception);
}
