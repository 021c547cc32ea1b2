// Stand-in for the Facebook SDK: a sign-in token with an expiry, and the app's current token.
package com.facebook;

import java.util.Date;

public class AccessToken {
    /**
     * Held only in memory here; the SDK also caches the current token on the device.
     */
    private static AccessToken current;

    private final String token;
    private final long expiresAt;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expiresAt = expires.getTime();
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Makes {@code token} current (null logs out) and tells every tracker of the change. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        if (old == token) return;
        current = token;
        for (AccessTokenTracker tracker : AccessTokenTracker.TRACKING)
            tracker.onCurrentAccessTokenChanged(old, token);
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    @Override
    public String toString() {
        // The secret itself is kept out of logs.
        return "{AccessToken token:<hidden> expires:" + new Date(expiresAt) + "}";
    }
}
