// Stand-in for the Facebook SDK: entry point; the stand-in keeps its state in memory, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Does nothing, unlike the SDK's, which sets up its state from the app.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
