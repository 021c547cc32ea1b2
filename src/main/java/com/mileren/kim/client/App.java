/*
 * Registers the Kim library with the build's configured app id when the application starts.
 */
package com.mileren.kim.client;

import android.app.Application;

import com.docomodigital.Kim;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Kim.with(this, BuildConfig.appId);
    }
}
