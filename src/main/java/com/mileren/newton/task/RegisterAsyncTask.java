/*
 * Fetches a push token for a sender id on a background thread through InstanceID.getToken with the
 * "GCM" scope, then reports it to an optional handler on the UI thread. doInBackground returns the
 * token, or null when the call throws IOException; onPostExecute sends a null or empty result to
 * onFail and any other string to onSuccess.
 */
package com.mileren.newton.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mileren.newton.handler.IRegisterAsyncTaskHandler;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegisterAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "RegisterAsyncTask";
    private final IRegisterAsyncTaskHandler registerAsyncTaskHandler;
    private String senderId;
    private Context context;

    public RegisterAsyncTask(String senderId, Context context, IRegisterAsyncTaskHandler registerAsyncTaskHandler) {
        this.registerAsyncTaskHandler = registerAsyncTaskHandler;
        this.senderId = senderId;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String msg = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            msg = instanceID.getToken(senderId, "GCM");
        } catch (IOException ex) {
            // The error is only logged, and the null return makes onPostExecute report onFail.
            Log.e(TAG, ex.getLocalizedMessage());
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {
        if (registerAsyncTaskHandler != null) {
            if (TextUtils.isEmpty(msg)) {
                registerAsyncTaskHandler.onFail();
            } else {
                registerAsyncTaskHandler.onSuccess(msg);
            }
        }
    }
}
