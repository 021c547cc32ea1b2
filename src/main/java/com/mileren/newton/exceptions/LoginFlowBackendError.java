/*
 * Turns a backend login error code into a LoginFlowErrorType. The constructor looks the code up in
 * a fixed table, and any code not in the table is logged and becomes UNKNOW. Callers read the
 * result through getLoginErrorType().
 */
package com.mileren.newton.exceptions;

import com.mileren.newton.Log;
import com.mileren.newton.NewtonError;

import java.util.HashMap;

public class LoginFlowBackendError extends NewtonError {

    private static String TAG = LoginFlowBackendError.class.getCanonicalName();


    /**
     * The lookup is exact and case-sensitive: "expired" maps to TOKEN_EXPIRED, but "EXPIRED" falls
     * through to UNKNOW.
     */
    private static HashMap<String, LoginFlowErrorType> errors = new HashMap<String, LoginFlowErrorType>() {{
        put("expired", LoginFlowErrorType.TOKEN_EXPIRED);
        put("USER_NOT_SUBSCRIBED", LoginFlowErrorType.USER_NOT_SUBSCRIBED);
    }};


    public enum LoginFlowErrorType {
        TOKEN_EXPIRED, USER_NOT_SUBSCRIBED, UNKNOW;

        @Override
        public String toString() {
            return super.toString();
        }
    }

    private LoginFlowErrorType reason;

    public LoginFlowErrorType getLoginErrorType() {
        return reason;
    }


    public LoginFlowBackendError(String message) {
        // The error message is the class's canonical name, not the backend code, so the code can
        // only be recovered through reason.
        super(LoginFlowBackendError.class.getCanonicalName());
        if (errors.containsKey(message)) {
            this.reason = errors.get(message);
        } else {
            Log.v(TAG, "Not recognized error code: " + message);
            reason = LoginFlowErrorType.UNKNOW;
        }

    }
}
