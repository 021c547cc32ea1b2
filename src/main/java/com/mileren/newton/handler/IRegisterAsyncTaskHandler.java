/*
 * Callback of push token registration: the token on success, no details on failure.
 */
package com.mileren.newton.handler;

public interface IRegisterAsyncTaskHandler {
    void onSuccess(String token);
    void onFail();
}
