/*
 * Collects device and app identifiers into Event, ConfigInfo, PurchaseInfo and SharesInfo records
 * and sends each one as a signed, form-encoded HTTP POST from a single background HandlerThread.
 * Event and config records are stored in preferences as JSON-array queues. The queues are drained
 * from the front and stop at the first post that fails; leftover events arm a retry timer whose
 * delay doubles, and when there is no network a connectivity receiver resends once the device
 * reconnects. Purchase and shares records are posted once without queueing, and a shares reply is
 * passed to the caller's callback and may open DialogActivity. The singleton keeps the application
 * context, the loaded Config and the last shares arguments in fields shared by every call, so
 * sendPurchase does nothing until sendEvent, sendConfig or sendShares has stored a context.
 */
package jp.co.lorneto.cropro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.lorneto.cropro.activity.DialogActivity;
import jp.co.lorneto.cropro.entity.ConfigInfo;
import jp.co.lorneto.cropro.entity.Event;
import jp.co.lorneto.cropro.entity.PurchaseInfo;
import jp.co.lorneto.cropro.entity.SharesInfo;
import jp.co.lorneto.cropro.util.AdvertisingId;
import jp.co.lorneto.cropro.util.Logger;
import jp.co.lorneto.cropro.util.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetworkStateListener so that the receiver held in mNetworkStateReceiver can call
 * onConnected when connectivity returns.
 */
public class CroProCore implements NetworkStateReceiver.NetworkStateListener {

	/**
	 * Created eagerly, so the worker thread starts when the class is first loaded, before any send
	 * method runs.
	 */
	private static final CroProCore sCroProCore = new CroProCore();
	/**
	 * Application context, stored by the first send call that receives a Context and never
	 * replaced by later calls; sendPurchase, reTryShares and the timer path depend on it being
	 * set.
	 */
	private static Context mContext;

	/**
	 * Registered only from onTimerFired when events are pending and the device is offline, and
	 * unregistered again in onConnected.
	 */
	private NetworkStateReceiver mNetworkStateReceiver = new NetworkStateReceiver(this);
	/**
	 * First retry delay is 10 s. setRetransmitTimer only ever doubles it, so successive timers
	 * wait 10, 20, 40 s and so on.
	 */
	private long mRetransmitInterval = 1000 * 10;	// milliseconds
	/**
	 * Null means no retry is pending, and setRetransmitTimer uses this to keep at most one timer
	 * armed.
	 */
	private Timer mRetransmitTimer = null;
	/**
	 * Every posted Runnable runs on this one thread in order, so two queue-draining tasks never
	 * post at the same time.
	 */
	private HandlerThread mThread = new HandlerThread(Config.THREAD_NAME);
	private Handler mHandler;
	private Config mConfig;
	/**
	 * Set by sendShares and unboxed inside the background tasks; reTryShares reuses whatever value
	 * the last sendShares stored.
	 */
	private Boolean isVisibleDialog;
	/**
	 * The pid, cpn and callback from the last sendShares call, kept so reTryShares can rebuild the
	 * same request.
	 */
	private static String mCurrentPid;
	private static String mCurrentCpn;
	private static CroProManager.CroProCallback mCurrentCallback;

	/**
	 * The thread must be started before getLooper is called, because getLooper waits for the
	 * looper of a running thread; the Handler then posts onto that thread.
	 */
	private CroProCore() {
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	public static CroProCore getInstance() {
		return sCroProCore;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Each send method replaces mConfig through Config.load, so a value set here lasts only until
	 * the next send call.
	 */
	public void setConfig(Config config) {
		Logger.v("config: " + config.getApiUrl());
		mConfig = config;
	}

	/**
	 * Work on the caller's thread is limited to storing the context, initialising preferences and
	 * loading the Config; queueing and posting happen in the posted task.
	 */
	public void sendEvent(Context context) {

		Log.e("CroPro", "CroProSDK Version: 3.0.0");
		if (mContext == null) mContext = context.getApplicationContext();
		CroProPreference.initPreferences(mContext);
		sCroProCore.mConfig = Config.load(context.getApplicationContext(), Config.API_EVENT);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v("background task started");
				// If Google Play services does not report SUCCESS, nothing is queued or posted and
				// no retry timer is armed.
				int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (checkResult != ConnectionResult.SUCCESS) {
					Logger.v("Google play is not avaiable");
					return;
				}

				Event newEvent = Event.Factory.createWithIds(mContext);
				if (newEvent == null) {
					Logger.d("newEvent is null");
					return;
				}
				Event lastEvent = loadPreviousEvent();
				// need2Send is called on every run, not only when the other checks fail, so
				// today's stamp is recorded even when an ID change triggers the send.
				boolean firstToday = need2Send(CroProPreference.PREF_KEY_LAST_LOGIN_STAMP_EVENT);
				Logger.d("newEvent: " + newEvent.toJson());
				// A new event is queued when there is no stored baseline, when the advertising ID
				// changed, when the tracking flag changed, or on the first run of a new day. The
				// tracking test is true exactly when the two flags differ: last true and new false
				// gives (!false) == true, which is true.
				if (lastEvent == null || !newEvent.getAdid().equals(lastEvent.getAdid())
						|| (!newEvent.isTracking()) == lastEvent.isTracking()
						|| firstToday) {
					Logger.d("hasNewEvent: adid: " + newEvent.getAdid() + " tracking: " + newEvent.isTracking());
					pushUnsentEvent(newEvent);
					// The baseline is saved as soon as the event is queued, before delivery, so a
					// failed post is not queued again on the next run; it is already waiting at
					// the head of the queue.
					savePreviousEvent(newEvent);
				}
				// Peek, post, then pop: the head is removed only after postEvent returns true, so
				// a failed post leaves it in place for the next attempt.
				while (hasUnsentEvents()) {
					Event event = peakUnsentEvent();
					if (event == null) {
						Logger.d("event is null");
						break;
					}

					Logger.d("Event: " + event.toJson());
					if (!postEvent(event))
						break;
					popUnsentEvent();
				}
				// Anything still queued means a post failed, so a delayed resend is scheduled.
				if (hasUnsentEvents()) {
					setRetransmitTimer();
				}
				Logger.v("background task finished");
			}
		});
	}

	/**
	 * Returns true for 200 and for any 4xx, which both lead the caller to drop the item. It
	 * returns false for every other status or for any exception, which keeps the item queued.
	 */
	private boolean postEvent(Event event) {
		HttpURLConnection con = null;
		boolean result = false;

		Logger.v(mConfig.getApiUrl(Config.API_EVENT));
		Logger.d(event.toJson());
		try {
			URL callbackApi = new URL(mConfig.getApiUrl(Config.API_EVENT));
			String formData = event.createFormData(mConfig.getConsumerKey());
			// The byte count must be known before connecting because fixed-length streaming mode
			// is set from postData.length.
			byte[] postData = formData.getBytes("UTF-8");

			con = (HttpURLConnection) callbackApi.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The signature is computed over the same form string that is sent, keyed with the
			// consumer secret.
			con.setRequestProperty("X-Auth-Signature",
					Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), formData));
			con.setFixedLengthStreamingMode(postData.length);

			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(postData, 0, postData.length);
			out.flush();
			out.close();

			Logger.v("postEvent request body: " + event.createFormData(mConfig.getConsumerKey()));
			// The first getResponseCode call sends the request and reads the status line; the
			// later calls in this method reuse that status.
			Logger.v("postEvent url: " + con.getURL().toString() + " rescode: " + con.getResponseCode());
			Logger.v("postEvent signature: " + con.getRequestProperty("X-Auth-Signature"));
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
			} else if (con.getResponseCode() >= 400 && con.getResponseCode() < 500) {
				// 4xxの場合は再送しない
				result = true;
				Logger.w("invalid response code: " + con.getResponseCode() + " message: " + con.getResponseMessage());
			}
		} catch (IOException e) {
			Logger.v("postEvent: IOException");
			result = false;
		} catch (Exception e) {
			Logger.v("postEvent: Exception");
			result = false;
		} finally {
			// Disconnects on every path, including exceptions, so the connection is not left open.
			if (con != null)
				con.disconnect();
		}

		return result;
	}

	/**
	 * An empty or null pid returns before anything is queued, but only after the application
	 * context has been stored.
	 */
	public void sendConfig(Context context, final String pid) {

		if (mContext == null) mContext = context.getApplicationContext();
		if (pid == null || pid.length() == 0) {
			return;
		}
		CroProPreference.initPreferences(mContext);
		sCroProCore.mConfig = Config.load(context.getApplicationContext(), Config.API_CONFIGINFO);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v("background task started");
				int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (checkResult != ConnectionResult.SUCCESS) {
					Logger.v("Google play is not avaiable");
					return;
				}

				ConfigInfo newConfigInfo = ConfigInfo.Factory.createWithIds(mContext, pid);
				if (newConfigInfo == null) {
					Logger.d("newConfigInfo is null");
					return;
				}
				ConfigInfo lastConfigInfo = loadPreviousConfigInfo();
				boolean firstToday = need2Send(CroProPreference.PREF_KEY_LAST_LOGIN_STAMP_CONFIG);
				Logger.d("newConfigInfo: " + newConfigInfo.toJson());
				// Queued again when there is no baseline, when the advertising ID, fingerprint or
				// country differs from the saved record, or on the first run of a new day.
				if (lastConfigInfo == null
						|| !newConfigInfo.getAdid().equals(lastConfigInfo.getAdid())
						|| !newConfigInfo.getFingerPrint().equals(lastConfigInfo.getFingerPrint())
						|| !newConfigInfo.getCountry().equals(lastConfigInfo.getCountry())
						|| firstToday) {
					Logger.d("hasNewEvent: adid: " + newConfigInfo.getAdid()
								+ " fingerPrint: " + newConfigInfo.getFingerPrint()
								+ " country: " + newConfigInfo.getCountry());
					pushUnsentConfigInfo(newConfigInfo);
					savePreviousConfigInfo(newConfigInfo);
				}
				// Same peek, post, pop loop as the event queue, and it stops at the first failed
				// post.
				while (hasUnsentConfigInfo()) {
					ConfigInfo configInfo = peakUnsentConfigInfo();
					if (configInfo == null) {
						Logger.d("configInfo is null");
						break;
					}

					Logger.d("configInfo: " + configInfo.toJson());
					if (!postConfigInfo(configInfo))
						break;
					popUnsentConfigInfo();
				}
				// onTimerFired checks only the event queue, so config records left here are sent
				// the next time sendConfig runs or the timer fires for events.
				if (hasUnsentConfigInfo()) {
					setRetransmitTimer();
				}
				Logger.v("background task finished");
			}
		});
	}

	/**
	 * A 200 reply is read as JSON with succeed, error_code and message. The result is true
	 * whatever succeed says, but a missing key makes getString throw, which the catch turns into
	 * false and so keeps the record queued.
	 */
	private boolean postConfigInfo(ConfigInfo configInfo) {
		HttpURLConnection con = null;
		boolean result = false;

		Logger.v(mConfig.getApiUrl(Config.API_CONFIGINFO));
		Logger.d(configInfo.toJson());
		try {
			URL callbackApi = new URL(mConfig.getApiUrl(Config.API_CONFIGINFO));
			String formData = configInfo.createFormData(mConfig.getConsumerKey());
			byte[] postData = formData.getBytes("UTF-8");

			con = (HttpURLConnection) callbackApi.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("X-Auth-Signature",
					Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), formData));
			con.setFixedLengthStreamingMode(postData.length);

			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(postData, 0, postData.length);
			out.flush();
			out.close();

			Logger.v("postConfigInfo request body: " + configInfo.createFormData(mConfig.getConsumerKey()));
			Logger.v("postConfigInfo url: " + con.getURL().toString() + " rescode: " + con.getResponseCode());
			Logger.v("postConfigInfo signature: " + con.getRequestProperty("X-Auth-Signature"));
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
				String jsonData = new String(getJsonBody(con));
				JSONObject jsonObj = new JSONObject(jsonData);
				String succeed = jsonObj.getString("succeed");
				String errorCode = jsonObj.getString("error_code");
				String message = jsonObj.getString("message");
				if(succeed != null && succeed.equals("true")) {
					Logger.v("postConfigInfo Succeed");
				}else if(succeed != null && succeed.equals("false")) {
					Logger.w("postConfigInfo ErrorCode:" + errorCode + ", errorMessage: " + message);
				} else {
					Logger.e("status is null or invalid");
				}
			} else if (con.getResponseCode() >= 400 && con.getResponseCode() < 500) {
				// 4xxの場合は再送しない
				result = true;
				Logger.w("invalid response code: " + con.getResponseCode() + " message: " + con.getResponseMessage());
			}
		} catch (IOException e) {
			Logger.v("postConfigInfo: IOException");
			result = false;
		} catch (Exception e) {
			Logger.v("postConfigInfo: Exception");
			result = false;
		} finally {
			if (con != null)
				con.disconnect();
		}

		return result;
	}

	/**
	 * Returns immediately until an earlier send call has stored mContext. Purchases are not
	 * queued, and the boolean from postPurchaseInfo is ignored, so a failed post is not retried.
	 */
	public void sendPurchase(final double price, final String currency) {

		if (mContext == null) return;
		// postPurchaseInfo names its endpoint path itself, so a later Config.load by another
		// send does not change where this purchase is posted.
		sCroProCore.mConfig = Config.load(mContext.getApplicationContext(), Config.API_PURCHASE);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v("background task started");
				int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (checkResult != ConnectionResult.SUCCESS) {
					Logger.v("Google play is not avaiable");
					return;
				}

				// A null record from the factory ends the task after logging, without a post.
				PurchaseInfo newPurchaseInfo = PurchaseInfo.Factory.createWithIds(mContext, price, currency);
				if (newPurchaseInfo == null) {
					Logger.d("newPurchaseInfo is null");
				} else {
					Logger.d("newPurchaseInfo: " + newPurchaseInfo.toJson());
					postPurchaseInfo(newPurchaseInfo);
				}
			}
		});
	}

	/**
	 * Uses the same status rules as postEvent and the same JSON reading as postConfigInfo; here
	 * the result only shapes the log output.
	 */
	private boolean postPurchaseInfo(PurchaseInfo purchaseInfo) {
		HttpURLConnection con = null;
		boolean result = false;

		Logger.v(mConfig.getApiUrl(Config.API_PURCHASE));
		Logger.d(purchaseInfo.toJson());
		try {
			URL callbackApi = new URL(mConfig.getApiUrl(Config.API_PURCHASE));
			String formData = purchaseInfo.createFormData(mConfig.getConsumerKey());
			byte[] postData = formData.getBytes("UTF-8");

			con = (HttpURLConnection) callbackApi.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("X-Auth-Signature",
					Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), formData));
			con.setFixedLengthStreamingMode(postData.length);

			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(postData, 0, postData.length);
			out.flush();
			out.close();

			Logger.v("postPurchaseInfo request body: " + purchaseInfo.createFormData(mConfig.getConsumerKey()));
			Logger.v("postPurchaseInfo url: " + con.getURL().toString() + " rescode: " + con.getResponseCode());
			Logger.v("postPurchaseInfo signature: " + con.getRequestProperty("X-Auth-Signature"));
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
				String jsonData = new String(getJsonBody(con));
				JSONObject jsonObj = new JSONObject(jsonData);
				String succeed = jsonObj.getString("succeed");
				String errorCode = jsonObj.getString("error_code");
				String message = jsonObj.getString("message");
				if(succeed != null && succeed.equals("true")) {
					Logger.v("postPurchaseInfo Succeed");
				}else if(succeed != null && succeed.equals("false")) {
					Logger.w("postPurchaseInfo ErrorCode:" + errorCode + ", errorMessage: " + message);
				} else {
					Logger.e("status is null or invalid");
				}
			} else if (con.getResponseCode() >= 400 && con.getResponseCode() < 500) {
				result = true;
				Logger.w("invalid response code: " + con.getResponseCode() + " message: " + con.getResponseMessage());
			}
		} catch (IOException e) {
			Logger.v("postPurchaseInfo: IOException");
			result = false;
		} catch (Exception e) {
			Logger.v("postPurchaseInfo: Exception");
			result = false;
		} finally {
			if (con != null)
				con.disconnect();
		}

		return result;
	}

	/**
	 * Overwrites the stored pid, cpn, callback and dialog flag on every call, so reTryShares
	 * always repeats the most recent request.
	 */
	public void sendShares(Context context, final String pid, final String cpn, final Boolean visibleDialog, final CroProManager.CroProCallback callback) {

		if (mContext == null) mContext = context.getApplicationContext();
		isVisibleDialog = visibleDialog;
		sCroProCore.mConfig = Config.load(mContext.getApplicationContext(), Config.API_SHARES);
		mCurrentPid = pid;
		mCurrentCpn = cpn;
		mCurrentCallback = callback;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v("background task started");
				int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (checkResult != ConnectionResult.SUCCESS) {
					Logger.v("Google play is not avaiable");
					return;
				}

				// On a supported environment with no usable advertising ID, nothing is sent. When
				// dialogs are enabled, DialogActivity is shown with TYPE_ADID_FAIL instead.
				if (AdvertisingId.isSupportedEnv()) {
					if (!AdvertisingId.isAvailableADID(mContext)) {
						if (isVisibleDialog) {
							Intent intent = new Intent(mContext, DialogActivity.class);
							intent.putExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_ADID_FAIL);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
						return;
					}
				}

				// The record is built from the pid and cpn captured for this call, not from the
				// shared fields that a later sendShares might overwrite first.
				SharesInfo newSharesInfo = SharesInfo.Factory.createWithIds(mContext, pid, cpn);
				if (newSharesInfo == null) {
					Logger.d("newPurchaseInfo is null");
				} else {
					Logger.d("newSharesInfo: " + newSharesInfo.toJson());
					// The callback is reached only from postSharesInfo and only on a 200 reply;
					// network errors and 4xx replies end without calling it.
					postSharesInfo(newSharesInfo, callback);
				}
			}
		});
	}

	/**
	 * Repeats the sendShares task with the stored pid, cpn, callback and dialog flag, using
	 * whichever Config was loaded last. It stores no context itself, so an earlier send call must
	 * have done so.
	 */
	public void reTryShares() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v("background task started");
				int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (checkResult != ConnectionResult.SUCCESS) {
					Logger.v("Google play is not avaiable");
					return;
				}

				if (AdvertisingId.isSupportedEnv()) {
					if (!AdvertisingId.isAvailableADID(mContext)) {
						if (isVisibleDialog) {
							Intent intent = new Intent(mContext, DialogActivity.class);
							intent.putExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_ADID_FAIL);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
						return;
					}
				}

				SharesInfo newSharesInfo = SharesInfo.Factory.createWithIds(mContext, mCurrentPid, mCurrentCpn);
				if (newSharesInfo == null) {
					Logger.d("newPurchaseInfo is null");
				} else {
					Logger.d("newSharesInfo: " + newSharesInfo.toJson());
					postSharesInfo(newSharesInfo, mCurrentCallback);
				}
			}
		});
	}

	/**
	 * On a 200 reply the callback receives error_code parsed as an int. For example,
	 * {"succeed":"false","error_code":"3","message":"m"} gives onResult(3, "m") and then, when
	 * dialogs are enabled, opens DialogActivity. A non-numeric error_code throws in parseInt, so
	 * the catch returns false and the callback is not called.
	 */
	private boolean postSharesInfo(SharesInfo sharesInfo, CroProManager.CroProCallback calback) {
		HttpURLConnection con = null;
		boolean result = false;

		Logger.v(mConfig.getApiUrl(Config.API_SHARES));
		Logger.d(sharesInfo.toJson());
		try {
			URL callbackApi = new URL(mConfig.getApiUrl(Config.API_SHARES));
			String formData = sharesInfo.createFormData(mConfig.getConsumerKey());
			byte[] postData = formData.getBytes("UTF-8");

			con = (HttpURLConnection) callbackApi.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("X-Auth-Signature",
					Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), formData));
			con.setFixedLengthStreamingMode(postData.length);

			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(postData, 0, postData.length);
			out.flush();
			out.close();

			Logger.v("postSharesInfo request body: " + sharesInfo.createFormData(mConfig.getConsumerKey()));
			Logger.v("postSharesInfo url: " + con.getURL().toString() + " rescode: " + con.getResponseCode());
			Logger.v("postSharesInfo signature: " + con.getRequestProperty("X-Auth-Signature"));
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
				String jsonData = new String(getJsonBody(con));
				JSONObject jsonObj = new JSONObject(jsonData);
				String succeed = jsonObj.getString("succeed");
				String errorCode = jsonObj.getString("error_code");
				String message = jsonObj.getString("message");
				if(succeed != null && succeed.equals("true")) {
					Logger.v("postSharesInfo Succeed");
					// The callback runs on the background thread, not on the main thread.
					if(calback != null) {
						calback.onResult(Integer.parseInt(errorCode), message);
					}
				}else if(succeed != null && succeed.equals("false")) {
					Logger.w("postSharesInfo ErrorCode:" + errorCode + ", errorMessage: " + message);
					if(calback != null) {
						calback.onResult(Integer.parseInt(errorCode), message);
					}

					if(isVisibleDialog) {

						PackageManager pm = mContext.getPackageManager();
						Intent i = new Intent();
						i.setClassName("com.google.android.gms", "com.google.android.gms.app.settings.GoogleSettingsActivity");
						List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
						list.size();

						// When the server answers succeed=false and dialogs are enabled,
						// DialogActivity is opened with TYPE_NETWORK_FAIL.
						Intent intent = new Intent(mContext, DialogActivity.class);
						intent.putExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_NETWORK_FAIL);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}

				} else {
					Logger.e("status is null or invalid");
				}
			} else if (con.getResponseCode() >= 400 && con.getResponseCode() < 500) {
				result = true;
				Logger.w("invalid response code: " + con.getResponseCode() + " message: " + con.getResponseMessage());
			}
		} catch (IOException e) {
			Logger.v("postSharesInfo: IOException");
			result = false;
		} catch (Exception e) {
			Logger.v("postSharesInfo: Exception");
			result = false;
		} finally {
			if (con != null)
				con.disconnect();
		}

		return result;
	}

	/**
	 * Joins the lines without the line breaks readLine removes, and decodes with the platform
	 * default charset. It is called only after a 200 status, when getInputStream returns the reply
	 * body.
	 */
	private StringBuilder getJsonBody(HttpURLConnection con)
			throws IOException {
		InputStream in = con.getInputStream();
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		r.close();
		return sb;
	}

	/**
	 * An absent key passes null to createWithJson, and the caller treats a null result as having
	 * no baseline.
	 */
	private static Event loadPreviousEvent() {
		String prevEvent = CroProPreference.getString(CroProPreference.PREF_KEY_PREVIOUS_EVENT, null);
		return Event.Factory.createWithJson(prevEvent);
	}

	private static ConfigInfo loadPreviousConfigInfo() {
		String prevConfigInfo = CroProPreference.getString(CroProPreference.PREF_KEY_PREVIOUS_CONFIGINFO, null);
		return ConfigInfo.Factory.createWithJson(prevConfigInfo);
	}

	/**
	 * Stores the record as JSON text under a single key, so each call replaces the previous
	 * baseline.
	 */
	private void savePreviousEvent(Event event) {

		CroProPreference.putString(CroProPreference.PREF_KEY_PREVIOUS_EVENT, event.toJson());
	}

	private void savePreviousConfigInfo(ConfigInfo configInfo) {

		CroProPreference.putString(CroProPreference.PREF_KEY_PREVIOUS_CONFIGINFO, configInfo.toJson());
	}

	/**
	 * A read-modify-write of the queue under the instance lock. A stored value that fails to parse
	 * is discarded, so the queue then holds only the new event.
	 */
	private synchronized void pushUnsentEvent(Event event) {
		if (event == null) {
			Logger.v("can't push null event");
			return;
		}
		String jsonString = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_EVENTS, null);
		JSONArray jsonArray;
		if (jsonString != null) {
			try {
				jsonArray = new JSONArray(jsonString);
			} catch (JSONException e) {
				Logger.w("can't parse json:" + jsonString);
				jsonArray = new JSONArray();
			}
		} else {
			jsonArray = new JSONArray();
		}
		// Appended at the end while peek and pop read index 0, so the queue is first in, first
		// out.
		jsonArray.put(event.toJson());
		CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_EVENTS, jsonArray.toString());
	}

	/**
	 * Same behaviour as pushUnsentEvent, applied to the config queue key.
	 */
	private synchronized void pushUnsentConfigInfo(ConfigInfo configInfo) {
		if (configInfo == null) {
			Logger.v("can't push null configInfo");
			return;
		}
		String jsonString = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, null);
		JSONArray jsonArray;
		if (jsonString != null) {
			try {
				jsonArray = new JSONArray(jsonString);
			} catch (JSONException e) {
				Logger.w("can't parse json:" + jsonString);
				jsonArray = new JSONArray();
			}
		} else {
			jsonArray = new JSONArray();
		}
		jsonArray.put(configInfo.toJson());
		CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, jsonArray.toString());
	}

	/**
	 * Returns the head without removing it. A missing key, an empty array or a parse error all
	 * give null, which hasUnsentEvents treats as an empty queue.
	 */
	private synchronized Event peakUnsentEvent() {
		Event e = null;
		String jsonString = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_EVENTS, null);
		if (jsonString != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				if (jsonArray != null && jsonArray.length() > 0) {
					String jsonItem = jsonArray.getString(0);
					e = Event.Factory.createWithJson(jsonItem);
				}
			} catch (JSONException exception) {
				// do nothing
			}
		} else {
			Logger.v("can't peak Event in peakUnsentEvent");
		}
		return e;
	}

	private synchronized ConfigInfo peakUnsentConfigInfo() {
		ConfigInfo c = null;
		String jsonString = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, null);
		if (jsonString != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				if (jsonArray != null && jsonArray.length() > 0) {
					String jsonItem = jsonArray.getString(0);
					c = ConfigInfo.Factory.createWithJson(jsonItem);
				}
			} catch (JSONException exception) {
				// do nothing
			}
		} else {
			Logger.v("can't peak ConfigInfo in peakUnsentConfigInfo");
		}
		return c;
	}

	/**
	 * Rewrites the array without index 0 and returns the old head; for example [A,B,C] is stored
	 * as [B,C] and A is returned. A single-item queue removes the key instead. Remaining items are
	 * written back as JSON objects, not strings, and getString still reads them back as JSON text.
	 * If any remaining item fails to parse, nothing is written and null is returned.
	 */
	private synchronized Event popUnsentEvent() {
		Event e = null;
		String jsonString = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_EVENTS, null);
		if (jsonString != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				JSONArray jsonNew = new JSONArray();
				if (jsonArray != null && jsonArray.length() > 0) {
					if (jsonArray.length() > 1) {
						for(int i = 1; i < jsonArray.length(); i++) {
							String item = jsonArray.getString(i);
							JSONObject itemObj = new JSONObject(item);
							jsonNew.put(itemObj);
						}
						CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_EVENTS, jsonNew.toString());
					} else {
						CroProPreference.remove(CroProPreference.PREF_KEY_UNSENT_EVENTS);
					}
					String jsonItem = jsonArray.getString(0);
					e = Event.Factory.createWithJson(jsonItem);
				}
			} catch (JSONException exception) {
				// do nothing
			}
		} else {
			Logger.v("can't peak Event in popUnsentEvent");
		}
		return e;
	}

	/**
	 * Same removal as popUnsentEvent, applied to the config queue.
	 */
	private synchronized ConfigInfo popUnsentConfigInfo() {
		ConfigInfo c = null;
		String jsonString = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, null);
		if (jsonString != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				JSONArray jsonNew = new JSONArray();
				if (jsonArray != null && jsonArray.length() > 0) {
					if (jsonArray.length() > 1) {
						for(int i = 1; i < jsonArray.length(); i++) {
							String item = jsonArray.getString(i);
							JSONObject itemObj = new JSONObject(item);
							jsonNew.put(itemObj);
						}
						CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, jsonNew.toString());
					} else {
						CroProPreference.remove(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO);
					}
					String jsonItem = jsonArray.getString(0);
					c = ConfigInfo.Factory.createWithJson(jsonItem);
				}
			} catch (JSONException exception) {
				// do nothing
			}
		} else {
			Logger.v("can't peak ConfigInfo in popUnsentConfigInfo");
		}
		return c;
	}


	/**
	 * An invalid head returns false, so the drain loop stops and no timer is armed, but the head
	 * stays stored.
	 */
	private synchronized boolean hasUnsentEvents() {
		Event event = peakUnsentEvent();
		return event != null && event.isValid();
	}

	private synchronized boolean hasUnsentConfigInfo() {
		ConfigInfo configInfo = peakUnsentConfigInfo();
		return configInfo != null && configInfo.isValid();
	}

	/**
	 * Runs on the Timer thread. When online it calls sendEvent, which posts a new drain task; when
	 * offline it waits for onConnected instead.
	 */
	private void onTimerFired() {
		Logger.d("onTimerFired. next: " + mRetransmitInterval / 1000);
		if (hasUnsentEvents()) {
			if (Tools.isNetworkConnected(mContext)) {
				sendEvent(mContext);
			} else {
				startNetworkMonitor();
			}
		}
	}

	/**
	 * Formats the current time with Config.SEND_DATE_PATTERN and reads it as a long, so the
	 * pattern must produce only digits or Long.valueOf throws. A stored 0 means never sent: the
	 * first call stores the current value and returns true, and further calls that format to the
	 * same value return false.
	 */
	@SuppressLint("SimpleDateFormat")
	private static Boolean need2Send(String key) {
		long lastStamp = CroProPreference.getLong(key, 0);
		String currentStampString = new SimpleDateFormat(Config.SEND_DATE_PATTERN).format(new Date());
		long currentStamp = Long.valueOf(currentStampString);
		if (lastStamp < currentStamp) {
			CroProPreference.putLong(key, currentStamp);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing while a timer is pending. The Timer is created as a daemon, and the interval
	 * doubles after each scheduling, so the first retry comes after 10 s and the next after 20 s.
	 */
	private void setRetransmitTimer() {
		Logger.d("setRetransmitTimer: " + mRetransmitInterval / 1000);
		if (mRetransmitTimer == null) {
			mRetransmitTimer = new Timer(true);
			mRetransmitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer is cleared before onTimerFired, so a setRetransmitTimer call made
					// by the resend it starts arms the next retry.
					mRetransmitTimer = null;
					onTimerFired();
				}
			}, mRetransmitInterval);
			mRetransmitInterval *= 2;
		}
	}

	/**
	 * The receiver calls onConnected when the filter's broadcast reports a connection.
	 */
	private void startNetworkMonitor() {
		mContext.registerReceiver(mNetworkStateReceiver, NetworkStateReceiver.FILTER);
	}

	private void stopNetworkMonitor() {
		mContext.unregisterReceiver(mNetworkStateReceiver);
	}

	/**
	 * The resend is started before the receiver is unregistered; sendEvent needs mContext, which
	 * the timer path already required.
	 */
	@Override
	public void onConnected() {
		Logger.d("onConnected");
		sendEvent(mContext);
		stopNetworkMonitor();
	}
}
