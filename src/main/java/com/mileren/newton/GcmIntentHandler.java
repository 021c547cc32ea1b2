package com.mileren.newton;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mileren.newton.push.PushObject;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentHandler {
	private Intent intent;

	protected GcmIntentHandler(){}
	
	
	/**
	 * Extracts a push event from the GCM received data
	 * @return the push, or null if the intent carries no message
	 */
	public PushObject extractPush(Context context){
		// setIntent must have been called first.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);  
		String messageType = gcm.getMessageType(intent);
		PushObject result = null;
		
		
		if (!extras.isEmpty()) { 
		    if (isMessage(messageType)){
		    	result = new PushObject(intent);
		    }
		}
		return  result;
	}

	/**
	 * Checks if the messageType corresponds to a standard Message
	 */
	protected boolean isMessage(String messageType) {
		// "gcm" is the type GoogleCloudMessaging reports for an ordinary message, as opposed to
		// deletion or send-error notices.
		return "gcm".equals(messageType);
	}


	public static GcmIntentHandler createGgmIntentHandler() {
		
		return new GcmIntentHandler();
	}


	public void setIntent(Intent intent) {
		this.intent= intent;
	}
	
	
}
