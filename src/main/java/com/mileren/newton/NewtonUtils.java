/*
 * Static helpers build the user agent and UTC time strings. Instance methods use the app's Context
 * to check for the Facebook SDK, for the login activity's manifest entry, for manifest meta-data
 * and for network state.
 */
package com.mileren.newton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.mileren.newton.oauth.flows.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewtonUtils {
	private static final String TAG = NewtonUtils.class.getCanonicalName();
	private Context m_context = null;

	public NewtonUtils(Context context) {
		m_context = context;
	}

	/**
	 * SDK version, Android release and device model, in ASCII so it can go in an HTTP header.
	 */
	public static String getUserAgent() {
		String ua = "Newton/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
		// Drops every character outside printable ASCII 0x20–0x7E; a model named "Café", for
		// example, becomes "Caf".
		return ua.replaceAll("[^\\x20-\\x7E]", "");
	}

	/**
	 * Now, in UTC, ISO 8601 with milliseconds.
	 */
	public static String GetUTCdatetimeAsString() {
		return GetUTCdatetimeAsString(System.currentTimeMillis());
	}

	public static String GetUTCdatetimeAsString(long millis) {
		// A new formatter per call, since SimpleDateFormat holds mutable state and is not safe to
		// share across threads; for example, 0 gives 1970-01-01T00:00:00.000Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/**
	 * Now, in seconds since the epoch.
	 */
	public static String getCurrentTimestampUTC() {
		// Integer division truncates: 1999 ms gives "1".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public boolean isFacebookSDKAvailable() {
		try {
			// Only checks by reflection that the class can be loaded; nothing is initialized here.
			Class.forName("com.facebook.FacebookSdk");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public boolean checkFacebookActivityInManifest(Activity activity) {
		try {
			// getActivityInfo throws NameNotFoundException when LoginActivity is not declared in
			// the app's manifest, which turns into false.
			activity.getPackageManager().getActivityInfo(new ComponentName(activity, LoginActivity.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The application's meta-data value for the key, or null.
	 */
	public String getMetadataFromManifest(String key) {
		try {
			ApplicationInfo info = m_context.getPackageManager().getApplicationInfo(m_context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key gives null; non-string values such as integers
			// come back through toString.
			Object value = (info.metaData == null) ? null : info.metaData.get(key);
			return (value == null) ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMetadataFromManifest: " + e.getMessage());
			return null;
		}
	}

	public boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager or no active network counts as offline.
		NetworkInfo network = (cm == null) ? null : cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
