/*
 * Builds the value of an iPawn Authorization header. It joins the URL host and path, the HTTP
 * method, the body, the query and a UTC timestamp into one plain string. It signs that string with
 * HMAC-SHA1 using the app secret and hex-encodes the result. It then formats the signature with
 * the app id, platform, optional distribution group, protocol version and the same timestamp. The
 * group is checked once in the constructor and left unset if it fails the pattern.
 */
package com.mileren.newton.http;

import com.mileren.newton.Log;
import com.mileren.newton.NewtonUtils;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class IPawn {

    private static final String TAG = IPawn.class.getCanonicalName();

    public static final String IPAWN_VERSION = "2.1";
    public static final String IPAWN_HMAC_SHA1_ALGORITHM = "HmacSHA1";


    private String distribution_group = null;

    IPawn(String distributionGroup) {
        Log.v(TAG, "INIT");
        if (distributionGroup != null) {
            // An invalid group is only logged, and headers are then built without a group field.
            if (IPawn.matchDistroRegex(distributionGroup)) {
                this.distribution_group = distributionGroup;
            } else {
                Log.e(TAG, "Wrong distribution_group value in manifest metadata: " + distributionGroup);
            }
        }
    }

    private String getPlain(String url, String http_method, String body, String timestamp) {
        String host = "";
        String query = "";
        String path = "";
        try {

            URL uri = new URL(url);
            host = uri.getHost();

            query = uri.getQuery();
            path = uri.getPath();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (host == null) {
            throw new RuntimeException("Invalid parse! Host null! url=" + url);
        }
        if (path == null) {
            throw new RuntimeException("Invalid parse! Path null! url=" + url);
        }
        if (query == null) {
            query = "";
        }


        String plain = host + path + "|" + http_method + "|" + body + "|" + query + "|" + timestamp;
        return plain;
    }

    private String getSignature(String plain, String secret) {
        String signature = "";
        try {
            // Any exception is printed, and the empty initial signature is returned instead.
            signature = calculateRFC2104HMAC(secret, plain);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    private String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            // With a Byte argument, %02x prints the unsigned value, so -1 becomes "ff"; a 20-byte
            // SHA-1 MAC yields 40 lowercase hex characters.
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }

    private String calculateRFC2104HMAC(String key, String data) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        // Both the key and the data are turned into bytes with the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), IPAWN_HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(IPAWN_HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        return toHexString(mac.doFinal(data.getBytes()));
    }

    String getAuthorization(String app_id, String secret, String url, String json_data) {
        String signature;

        String auth;
        // The timestamp is read once, so the signed text and the header carry the same value.
        String timestamp = NewtonUtils.getCurrentTimestampUTC();

        // The signed text always uses method POST, whatever request the header is later attached
        // to.
        String plain = getPlain(url, "POST", json_data, timestamp);
        signature = getSignature(plain, secret);

        if (distribution_group != null) {
            auth = String.format("iPawn application_id=\"%s\", platform=\"%s\", group=\"%s\", signature=\"%s\", version=\"%s\", timestamp=\"%s\"", app_id, "Android", distribution_group, signature, IPAWN_VERSION, timestamp);
        } else {
            auth = String.format("iPawn application_id=\"%s\", platform=\"%s\", signature=\"%s\", version=\"%s\", timestamp=\"%s\"", app_id, "Android", signature, IPAWN_VERSION, timestamp);
        }
        return auth;
    }

    public static boolean matchDistroRegex(String group) {
        boolean match = false;
        // Allows 1 to 50 word characters, hyphens or dots; for example, "beta-1.2" matches, while
        // "beta group" (with a space) and an empty string do not.
        String regex = "^[\\w\\-\\.]{1,50}$";
        if (group != null) {
            match = group.matches(regex);
        }
        return match;
    }
}
