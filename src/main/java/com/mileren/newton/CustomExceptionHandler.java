package com.mileren.newton;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.utils.LogCatReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Handler of the error messages generated in the context of: 
 * a - handling uncaught exceptions
 * b - recovering text message from raised exceptions (for afterwards logging purposes)
 * c - logging recovered error messages to a remote HTTP URL
 * 
 * To log an exception explicitly, call logException().
 */

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final static String TAG = CustomExceptionHandler.class.getCanonicalName();
	private Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = null;
	private String url = null;
	private Context m_context = null;
	private NewtonUtils utils = null;
	private String application_data;
	
	CustomExceptionHandler(Context context, String url, String application_data, NewtonUtils utils){
		this.m_context = context;
		this.utils = utils;

		if (!hasValidContext())
			Log.e(TAG, ":: FATAL ERROR!!! context is null");
		
		this.url = url;

		// Keeps the handler that was the default at construction, so uncaughtException can hand
		// each exception on to it after logging.
		currentUncaughtExceptionHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();

		this.application_data = application_data;
	}
	
	private void set_defaultUEH(Thread.UncaughtExceptionHandler previousHandler) {
		currentUncaughtExceptionHandler = previousHandler;
	}
	
	/**
	 * Returns the fully printed stack trace, causes included, as one string.
	 */
	private String getExceptionMsg(Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		return stacktrace;
	}
	
	private boolean hasValidContext() {
		return m_context != null;
	}
	
	
	/**
	 * Logs an exception into the configured (remote) agent
	 * @return false if no url is set, true otherwise
	 */
	boolean logException(Throwable e) {
		boolean ret = true;
		String stacktrace = getExceptionMsg(e);
		String logcat = "";
		
		// Logcat is read only when a context exists; otherwise an empty string is sent.
		if (hasValidContext())
			logcat = LogCatReader.getLogcat(m_context);

		if (url != null)				sendToServer_Async(stacktrace, logcat);
		else {
			Log.v(TAG, "logException: url not set.");
			ret = false;
		}

		return ret;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logException(e);
		// Delegating after logging keeps the previous handler's behaviour for the crash.
		currentUncaughtExceptionHandler.uncaughtException(t, e);
	}

	
	private void sendToServer(String stacktrace, String logcat) throws NewtonException {
		if (!hasValidContext()) {
			Log.e(TAG, "sendToServer failed because no valid context!");
		}
		else {

			Map<String, String> parameters = new HashMap<String, String>();

			parameters.put("pkg", m_context.getPackageName());
			parameters.put("brand", android.os.Build.BRAND);
			parameters.put("model", android.os.Build.MODEL);
			parameters.put("ua", NewtonUtils.getUserAgent());
			parameters.put("stacktrace", stacktrace);
			parameters.put("logcat", logcat);
			// A null value would make URLEncoder.encode throw, and _convertMapToString would then
			// drop every parameter after it, so missing data is sent as an empty string.
			parameters.put("extra_info", (application_data == null ? "" : application_data));
			
			(new HttpClient(m_context)).sendPost(url, parameters, NewtonUtils.getUserAgent());
		}
	}
	
	
	/**
	 * Every failure of sendToServer is caught inside the job, so nothing propagates to the caller
	 * or to the thread running it.
	 */
	private void sendToServer_Async(final String stacktrace, final String logcat) {
		final Runnable job = new Runnable() {
			@Override
			public void run() {
				try {
					sendToServer(stacktrace, logcat);
				} catch (Throwable t) {
					Log.e(TAG, "sendToServer_Async:: ERROR: THREAD RUN FAILURE! " + t.getMessage());
				}
			}
		};
				
		AsyncTask<Void, Void, Void> asyncTask = null;
		boolean hasLooper = (Looper.myLooper() != null);
		Log.v(TAG, "sendToServer_Async:: has looper? " + hasLooper);
		
		// without a looper the job runs on the current thread, otherwise (as on the main thread, where
		// network calls are refused) in an AsyncTask
		if (!hasLooper)
			job.run();
		else {
			asyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					job.run();
					return null;
				}
			};
			asyncTask.execute();
		}
	}
	
	
	
	private class HttpClient {
		private Context context = null;
		
		HttpClient(Context context) {
			this.context = context;
		}
		
		/**
		 * POST request, using standard Java SE
		 * @return the response body from the server, or an empty string on failure
		 */
		private String sendPost(String url, Map<String, String> parameters, String agent_name) {
			// The body is form-encoded with a leading "&", for example {pkg=a, brand=b} gives
			// "&pkg=a&brand=b"; order follows HashMap iteration.
			String data = _convertMapToString(parameters);
			// Milliseconds: 10 s to connect, 60 s for each read.
			int _connection_timeout = 10000, _read_timeout = 60000;
			HashMap<String, String> _headers = null;
			String result = "";
			try {
				// Only the scheme test lowercases the URL; path and query keep their case.
				URL obj;
				obj = new URL(url);
				HttpURLConnection con;
				
				if (url.toLowerCase(Locale.ITALY).startsWith("https"))	con = (HttpsURLConnection) obj.openConnection();
			    else 						con = (HttpURLConnection) obj.openConnection();
				
				con.setConnectTimeout(_connection_timeout);
				con.setReadTimeout(_read_timeout);
				con.setRequestMethod("POST");
				con.setRequestProperty("User-Agent", agent_name);
				con.setRequestProperty("Accept-Language", "UTF-8");
				if (_headers != null)
					for (String header: _headers.keySet())
						con.setRequestProperty(header, _headers.get(header));
			

				//write post data to server
				con.setDoOutput(true);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(con.getOutputStream());
				outputStreamWriter.write(data);
				outputStreamWriter.flush();
				outputStreamWriter.close();
				
				//read response
				int responseCode = 0;
				try {
					// If the status cannot be read, responseCode stays 0 and is logged as a
					// warning.
					responseCode = con.getResponseCode();
				} catch (Exception ex) {
					Log.e(TAG, "error getting responseCode! "+ ex.getMessage());
				}
				
				
				// For error statuses getInputStream throws, so control jumps to the catch blocks
				// and the empty result is returned.
				result = this._convertInputStream(con.getInputStream());
				
				if (responseCode >= 200 && responseCode < 300)
					Log.v(TAG,"sendPost:: responseCode=" + responseCode + ", responseBody="+result);
				else 
					Log.w(TAG,"sendPost:: responseCode=" + responseCode + ", responseBody="+result);

			} 
			catch (UnsupportedEncodingException | MalformedURLException | ProtocolException ex) {
			} 
			catch (IOException ex) {
			} 
			catch (Exception ex) {
			}
			catch (Throwable t) {

			}
			
			// Every failure ends here with the empty string, so callers cannot tell a failure from
			// an empty response body.
			return result;
		}
		
		
		/**
		 * Converts an InputStream into a String
		 */
		private String _convertInputStream(InputStream is) {
			StringBuffer response = null;
			try {
				String inputline = "";
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				response = new StringBuffer();
			 
				while ((inputline = in.readLine()) != null) {
					// Each line gets "\n" appended, so a non-empty result always ends with a
					// newline and original CR/LF endings become LF.
					response.append(inputline + "\n");
				}
				in.close();
			} 
			catch (IOException ex) {
				Log.e(TAG, ex.getMessage());
			}
			
			return response.toString();
		}
		
		/**
		 * Utility function to convert a map into a parameters string,  for use 
		 * in HttpURLConnection POST methods
		 *
		 * @return string converted from the Map<String,String>
		 */
		private String _convertMapToString(Map<String, String> parameters) {
			StringBuilder params = new StringBuilder("");
	        try {
	        	if (parameters != null) {
	        		for (String paramName: parameters.keySet()) {
	        			String key = paramName;
	        			String value = parameters.get(paramName);
	        			params.append("&" + key + "=");
	        			params.append(URLEncoder.encode(value,"UTF-8"));
	        		}		
	        	}
	        } catch (Exception e) {
	        	// Appending stops at the first failure, so later parameters are missing from the
	        	// returned string.
	        	e.printStackTrace();
	        }
	        
	        
	        return params.toString();
		}
	}
}
