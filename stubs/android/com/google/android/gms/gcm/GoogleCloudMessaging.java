// Stand-in for Google Play services' GoogleCloudMessaging (a device service): reads the message type off the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object on each call, where the library returns one shared instance.
        return new GoogleCloudMessaging();
    }

    /** The intent's "message_type" extra; a plain message carries none and is "gcm". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
