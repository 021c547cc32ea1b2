/*
 * Outcome of a login flow: no data on success, a NewtonError on failure.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;

public interface IBasicResponse {
    void onSuccess();
    void onFailure(NewtonError error);
}
