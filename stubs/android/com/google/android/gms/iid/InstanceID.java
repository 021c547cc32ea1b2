// Stand-in for Google Play services' InstanceID (a device service): makes this device's token without a server.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class InstanceID {
    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    /** A token computed from the package, the sender and the scope; an empty sender is refused. */
    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty())
            throw new IOException("INVALID_SENDER");
        try {
            // Computed locally, so equal package, sender and scope always give the same token; the
            // library fetches it from Google's servers.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((packageName + "|" + senderId + "|" + scope).getBytes(StandardCharsets.UTF_8));
            Formatter hex = new Formatter();
            for (byte b : digest)
                hex.format("%02x", b);
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
