/*
 * Builds Newton's shared instance in one static call; later code reaches it through
 * Newton.getSharedInstance().
 */
package com.docomodigital;

import android.content.Context;

import com.mileren.newton.Newton;

/**
 * The client's entry point to the Newton SDK.
 */
public class Kim {

    /**
     * Builds the SDK's shared instance for the given application id.
     */
    public static void with(Context context, String appId) {
        Newton.getSharedInstanceWithConfig(context, appId);
    }
}
