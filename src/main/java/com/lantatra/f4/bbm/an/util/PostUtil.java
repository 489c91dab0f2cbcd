/*
 * Sends a form-encoded POST on a background thread and hands the result to a callback on the UI
 * thread. The parameter map is encoded into key=value pairs joined by ampersands. The request
 * carries auth, device, client and Noah identifiers as headers, and the response body is read line
 * by line. onPostExecute passes a LoadedInfo, or null on any failure, to the handler and then
 * drops every reference the task holds.
 */
package com.lantatra.f4.bbm.an.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lantatra.f4.bbm.an.MainActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import jp.noahapps.sdk.Noah;

public class PostUtil extends AsyncTask<Void /* Params */, Void /* Progress */, Void> {

	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask orders these two steps across
	 * threads.
	 */
	private BackgroundLoader.LoadedInfo _info = null;
	private Map<String, String> param_map;
	private BackgroundLoader.Handler handler;
	private MainActivity activity;
	private URL url;

	public PostUtil(MainActivity activity, URL url, Map<String, String> param_map, BackgroundLoader.Handler handler) {
		this.activity = activity;
		this.url = url;
		this.param_map = param_map;
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection http = null;
		BufferedReader reader = null;
		DataOutputStream writer = null;
		
		StringBuilder parameter_buffer = new StringBuilder();
		try {
			// Keys are appended as they are and only values are URL-encoded, so {a: "x y"} becomes
			// a=x+y; pair order follows the map's iteration order.
			for(Map.Entry<String, String> entry : param_map.entrySet()) {
				if(parameter_buffer.length() > 0) {
					parameter_buffer.append('&');
				}
				parameter_buffer.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			Logger.e("PostUtil","failure on prepareing post data",e);
			return null;
		}
		String parameter_string = parameter_buffer.toString(); 
		
		try {
			http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.setRequestProperty("Content-Length", Integer.toString(parameter_string.getBytes().length));
			//add values to header here
			http.addRequestProperty("USER_TOKEN_JCRRJ98EBK", AuthUtils.getAuthToken());
			http.addRequestProperty("F4S_IOS_ADDRESS", NoahUtils.getMacAddressString());
			http.addRequestProperty("F4S_IOS_DEVID", NoahUtils.get().getDeviceId((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)));
			http.addRequestProperty("F4S_CLIENT_VER", Misc.getClientVersion(activity));
			http.addRequestProperty("F4S_IOS_PLATFORM", Build.HARDWARE);
			http.addRequestProperty("F4S_IOS_NOAHID", Noah.getNoahID());
			// The header is sent only when the flag is true and is absent otherwise.
			if (NoahUtils.get().getOfferFlag()) {
			  http.addRequestProperty("F4S_OFFER_FLAG", "true");
			}
			http.addRequestProperty("F4S_DPI", Integer.toString(activity.getDpi()));
			http.setUseCaches(false);
			http.setDefaultUseCaches(false);
			http.setDoInput(true);
			http.setDoOutput(true);

			writer = new DataOutputStream(http.getOutputStream());
			// writeBytes keeps only the low byte of each char, which matches the Content-Length
			// count when every key and encoded value is ASCII.
			writer.writeBytes(parameter_string);
			writer.flush();

			reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
			
			StringBuilder buf = new StringBuilder();
			String fragment;
			while((fragment = reader.readLine()) != null) {
				// Each line gets a trailing newline, so a one-line body "ok" is stored as "ok\n".
				buf.append(fragment).append("\n");
			}
			
			// For a status of 400 or above, getInputStream throws before this point, so such
			// responses end in the catch with null info instead of carrying their code.
			_info = new BackgroundLoader.LoadedInfo(buf.toString(), http.getURL(), http.getResponseCode());
		} catch (Exception e) {
			Logger.e("PURCHASE","notify server failed.", e);
			_info = null;
		} finally {
			// Close errors are ignored so they cannot replace the result that is already set.
			try {
				if (reader != null) reader.close();
				if (writer != null) writer.close();
				if (http != null) http.disconnect();
			} catch (IOException e) {
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void arg) {
		// Runs on the UI thread; the handler receives null whenever encoding or the request
		// failed.
		handler.handle(_info);
		
		// Clearing the fields lets the activity and handler be released even if this task object
		// stays reachable.
		_info = null;
		activity = null;
		url = null;
		param_map = null;
		handler = null;
	}
}
