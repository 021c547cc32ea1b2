/*
 * Result of one backend request: a parsed response on success, a NewtonError on failure.
 */
package com.mileren.newton.http;

import com.mileren.newton.NewtonError;

public interface IConnectorCallback {
    void onSuccess(NewtonServerResponse response);
    void onFailure(NewtonError error);
}
