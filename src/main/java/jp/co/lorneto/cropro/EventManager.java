/*
 * Keeps a singleton that notices changes in the device's advertising ID or tracking flag and posts
 * them to the configured API. Each changed event goes to the tail of a JSON array in
 * SharedPreferences, so events survive restarts. createInstance must run before sendEvent, because
 * every queue method reads from mContext. sendEvent's background task drains the queue from its
 * head: peek, post, then pop only on success. When a post fails, a retransmit timer with a
 * doubling delay either resends or, if the device is offline, registers a network receiver whose
 * onConnected callback resends.
 */
package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager implements NetworkStateReceiver.NetworkStateListener {
	private static final String PREF_NAME = "cropro_prefs";
	private static final String PREF_KEY_PREVIOUS_EVENT = "previous_event";
	private static final String PREF_KEY_UNSENT_EVENTS = "unsent_events";

	private static final String HTTP_REQUEST_HEADER_SIGNATURE = "X-Auth-Signature";
	/**
	 * Given in seconds and multiplied by 1000 for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30; // sec

	private Context mContext;
	ConnectivityManager mConnManager;
	NetworkStateReceiver mNetworkStateReceiver = new NetworkStateReceiver(this);
	private Config mConfig;
	/**
	 * First retry delay in milliseconds; it doubles each time a timer is scheduled, giving 10 s,
	 * 20 s, 40 s and so on.
	 */
	private long mRetransmitInterval = 10000L;
	private Timer mRetransmitTimer = null;
	/**
	 * Started in the constructor, so every task from sendEvent runs in order on this one
	 * background thread.
	 */
	private HandlerThread mThread = new HandlerThread(Config.THREAD_NAME);
	private Handler mHandler;

	private static EventManager _instance = new EventManager();

	private EventManager() {
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	/**
	 * Only the first call stores the application context and ConnectivityManager; every call
	 * reloads the config.
	 */
	public static void createInstance(Context context) {
		if (_instance.mContext == null) {
			_instance.mContext = context.getApplicationContext();
			_instance.mConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		_instance.mConfig = Config.load(context.getApplicationContext(), Config.API_EVENT);
	}

	public static EventManager getInstance() {
		if (_instance.mContext == null) {
			Logger.w("call createInstance... before call getInstance");
		}
		return _instance;
	}

	public void sendEvent() {
		Logger.v("sendEvent");
		// Posting to mHandler keeps the advertising-ID lookup and the network I/O off the caller's
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v("background task started");

				// Check Google Play Service is available
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (resultCode != ConnectionResult.SUCCESS) {
					Logger.v("Google play is not avaiable");
					return;
				}

				// Event data
				Event newEvent = Event.Factory.createWithIds(mContext);
				if (newEvent == null) {
					Logger.d("newEvent is null");
					return;
				}
				Event lastEvent = loadPreviousEvent();
				Logger.d("newEvent: " + newEvent.toJson());

				// Queues only when nothing was saved before, the adid changed, or the tracking
				// flag changed; uuid and created_at are ignored. Because ! binds first, !a == b is
				// true exactly when the flags differ: for example, new false and last true gives
				// true == true.
				if (lastEvent == null
						|| !newEvent.getAdid().equals(lastEvent.getAdid())
						|| !newEvent.isTracking() == lastEvent.isTracking()) {
					Logger.d("hasNewEvent: adid: " + newEvent.getAdid() + " tracking: " + newEvent.isTracking());
					pushUnsentEvent(newEvent);
					// Saving the event as previous right away means the next call compares against
					// it even before it is sent.
					savePreviousEvent(newEvent);
				}

				// Send Event data to API
				while (hasUnsentEvents()) {
					Event event = peakUnsentEvent();
					if (event == null) {
						Logger.d("event is null");
						break;
					}
					Logger.d("Event: " + event.toJson());

					if (postEvent(event)) {
						popUnsentEvent();
					} else {
						// retransmit for unsuccessful send
						break;
					}
				}
				// Anything still queued means a post failed, so a retry is scheduled.
				if (hasUnsentEvents()) {
					setRetransmitTimer();
				}

				Logger.v("background task finished");
			}
		});
	}

	public void setConfig(Config config) {
		Logger.v("config: " + config.getApiUrl());
		mConfig = config;
	}

	/**
	 * Returns true on 200 and also on any 4xx, so sendEvent pops a request the server rejected
	 * instead of retrying it. Other codes and any exception return false, which keeps the event
	 * queued.
	 */
	public boolean postEvent(Event event) {
		boolean result = false;

		Logger.v(mConfig.getApiUrl());
		Logger.d(event.toJson());

		HttpURLConnection con = null;
		try {
			URL callbackApi = new URL(mConfig.getApiUrl());
			String formData = event.createFormData(mConfig.getConsumerKey());
			byte[] postData = formData.getBytes("UTF-8");
			con = (HttpURLConnection)callbackApi.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(TIMEOUT * 1000);
			con.setReadTimeout(TIMEOUT * 1000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The signature covers the exact formData string whose bytes are written below; the
			// secret is converted with the platform default charset.
			con.setRequestProperty(HTTP_REQUEST_HEADER_SIGNATURE, event.calcSignature(mConfig.getConsumerSecret().getBytes(), formData));
			// Sends the body with its exact encoded byte length instead of buffering the whole
			// request.
			con.setFixedLengthStreamingMode(postData.length);
			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(postData, 0, postData.length);
			out.flush();
			out.close();
			Logger.v("postEvent request body: " + event.createFormData(mConfig.getConsumerKey()));
			Logger.v("postEvent url: " + con.getURL().toString() + " rescode: " + con.getResponseCode());
			Logger.v("postEvent signature: " + con.getRequestProperty(HTTP_REQUEST_HEADER_SIGNATURE));
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
				result = true;
			} else if (con.getResponseCode() >= 400 && con.getResponseCode() < 500) {
			  // invalid url or parameter
				Logger.w("invalid response code: " + con.getResponseCode());
				result = true;
			}
		} catch (IOException e) {
			Logger.v("postEvent: IOException");
		} catch (Exception e) {
			Logger.v("postEvent: Exception");
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return result;
	}

	/**
	 * Returns null when nothing was saved or the saved JSON cannot be parsed.
	 */
	public Event loadPreviousEvent() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String prevEvent = pref.getString(PREF_KEY_PREVIOUS_EVENT, null);

		return Event.Factory.createWithJson(prevEvent);
	}

	public boolean savePreviousEvent(Event event) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_KEY_PREVIOUS_EVENT, event.toJson());
		return editor.commit();
	}
	
	/**
	 * Synchronized so that this read-modify-write of the queue string cannot interleave with peek,
	 * pop or has. Each event is appended as its toJson string, and returns the result of commit,
	 * or false for a null event.
	 */
	public synchronized boolean pushUnsentEvent(Event newEvent) {
	  boolean result = false;

		if (newEvent == null) {
		  Logger.v("can't push null event");
		} else {
  		// load unsent_events
  		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  		String unsentEventsJSON = pref.getString(PREF_KEY_UNSENT_EVENTS, null);
  
  		// make json array
  		JSONArray jsonArray = null;
  		if (unsentEventsJSON != null) {
  			try {
  				jsonArray = new JSONArray(unsentEventsJSON);
  			} catch(JSONException e) {
  				// make new bufffer
  				Logger.w("can't parse json:" + unsentEventsJSON);
  				// An unparsable stored queue is replaced by an empty array, so its old contents
  				// are dropped on this commit.
  				jsonArray = new JSONArray();
  			}
  		} else {
  			jsonArray = new JSONArray();
  		}
  
  		// add new event
  		jsonArray.put(newEvent.toJson());
  
  		// save unsent_events
  		SharedPreferences.Editor editor = pref.edit();
  		editor.putString(PREF_KEY_UNSENT_EVENTS, jsonArray.toString());
  		result = editor.commit();
		}
		
		return result;
	}

	/**
	 * Reads the head (the oldest event) without removing it. Returns null if the key is absent,
	 * the array is empty, or the head cannot be parsed.
	 */
	public synchronized Event peakUnsentEvent() {
		Event event = null;

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String unsentEventsJSON = pref.getString(PREF_KEY_UNSENT_EVENTS, null);

		if (unsentEventsJSON != null) {
			try {
				JSONArray jsonArray = new JSONArray(unsentEventsJSON);
				if (jsonArray != null && jsonArray.length() > 0) {
					String jsonEvent = jsonArray.getString(0); // 0 is old data
					event = Event.Factory.createWithJson(jsonEvent);
				}
			} catch (JSONException ignored) {
			}
		} else {
			Logger.v("can't peak Event.");
		}

		return event;
	}

	/**
	 * Like peakUnsentEvent, but reads the tail element, the most recently pushed event.
	 */
	public synchronized Event latestUnsentEvent() {
		Event event = null;

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String unsentEventsJSON = pref.getString(PREF_KEY_UNSENT_EVENTS, null);

		if (unsentEventsJSON != null) {
			try {
				JSONArray jsonArray = new JSONArray(unsentEventsJSON);
				if (jsonArray != null && jsonArray.length() > 0) {
					// items may be stored as strings or as objects
					String jsonEvent = jsonArray.getString(jsonArray.length() - 1); // latest data
					
					if (jsonEvent != null) {
					  event = Event.Factory.createWithJson(jsonEvent);
					}
				}
			} catch (JSONException ignored) {
			}
		}

		return event;
	}

	
	/**
	 * Removes the head by rebuilding the array from index 1, e.g. ["A","B","C"] becomes [{B},{C}]
	 * and A is returned. Survivors are stored as objects instead of strings; getString returns an
	 * object's JSON text, so createWithJson reads both forms. If a survivor is not a JSON object,
	 * the exception skips the commit, the queue stays unchanged, and null is returned.
	 */
	public synchronized Event popUnsentEvent() {
		Event event = null;

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String unsentEventsJSON = pref.getString(PREF_KEY_UNSENT_EVENTS, null);

		if (unsentEventsJSON != null) {
			try {
				JSONArray jsonArray = new JSONArray(unsentEventsJSON);
				JSONArray jsonNew = new JSONArray();
				if (jsonArray != null && jsonArray.length() > 0) {
				  SharedPreferences.Editor editor;

				  editor = pref.edit();
				  if (jsonArray.length() > 1) {
				    for (int i = 1; i < jsonArray.length(); ++i) {
				      String jsonString = jsonArray.getString(i);
				      JSONObject jsonObj = new JSONObject(jsonString);
				      jsonNew.put(jsonObj);
				    }
				    editor.putString(PREF_KEY_UNSENT_EVENTS, jsonNew.toString());
				  } else {
				    // Removing the key rather than saving [] makes peakUnsentEvent take its
				    // null-string branch.
				    editor.remove(PREF_KEY_UNSENT_EVENTS);
				  }
				  editor.commit();
					String jsonEvent = jsonArray.getString(0); // 0 is old data
					event = Event.Factory.createWithJson(jsonEvent);
				}
			} catch (JSONException ignored) {
			}
		} else {
			Logger.v("can't peak Event.");
		}

		return event;
	}

	/**
	 * False when the queue is empty or its head cannot be parsed; either ends sendEvent's drain
	 * loop and stops further retries.
	 */
	public synchronized boolean hasUnsentEvents() {
		Event event = peakUnsentEvent();
		return (event != null && event.isValid());
	}

	@Override
	public void onConnected() {
		Logger.d("onConnected");
		sendEvent();
		stopNetworkMonitor();
	}

	private boolean isConnected() {
		boolean isConnected;

		NetworkInfo netInfo = mConnManager.getActiveNetworkInfo();
		isConnected = (netInfo != null && netInfo.isConnected());

		return isConnected;
	}

	/**
	 * Registered only from onTimerFired, when a retry finds no connection.
	 */
	private void startNetworkMonitor() {
		mContext.registerReceiver(mNetworkStateReceiver, NetworkStateReceiver.FILTER);
	}

	private void stopNetworkMonitor() {
		mContext.unregisterReceiver(mNetworkStateReceiver);
	}

	/**
	 * Runs on the Timer's daemon thread; sendEvent moves the actual work back to mHandler.
	 */
	private void onTimerFired() {
		Logger.d("onTimerFired. next: " + mRetransmitInterval/1000L);

		if (hasUnsentEvents()) {
			if (isConnected()) {
				sendEvent();
			} else {
				startNetworkMonitor();
			}
		}
	}

	/**
	 * Only one timer can be pending: while mRetransmitTimer is non-null, further calls do nothing.
	 * The task clears the field before calling onTimerFired so a later failure can schedule again.
	 */
	private void setRetransmitTimer() {
		Logger.d("setRetransmitTimer: " + mRetransmitInterval/1000L);

		if (mRetransmitTimer == null) {
			mRetransmitTimer = new Timer(true); // as daemon
			mRetransmitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mRetransmitTimer = null;
					onTimerFired();
				}
			}, mRetransmitInterval);

			mRetransmitInterval *= 2L;
		}
	}
}
