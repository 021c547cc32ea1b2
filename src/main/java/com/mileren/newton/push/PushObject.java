/*
 * Reads a received push's id and kind from the extras of the delivering Intent.
 */
package com.mileren.newton.push;

import android.content.Intent;

import com.mileren.newton.events.PushReceivedEvent.PushType;

/**
 * A push message as the device received it.
 */
public class PushObject {
    private String push_id;
    private PushType push_type = PushType.STANDARD;

    public PushObject(Intent intent) {
        // Null when the Intent has no push_id extra.
        push_id = intent.getStringExtra("push_id");
        String type = intent.getStringExtra("push_type");
        // Comparing from the literal side means a missing push_type gives STANDARD instead of a
        // NullPointerException. Any other unknown string also stays STANDARD.
        if ("background".equals(type))
            push_type = PushType.BACKGROUND;
        else if ("rich".equals(type))
            push_type = PushType.RICH;
    }

    public String getPushId() {
        return push_id;
    }

    public PushType getPushType() {
        return push_type;
    }
}
