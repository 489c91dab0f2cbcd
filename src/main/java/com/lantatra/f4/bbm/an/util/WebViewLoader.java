/*
 * Fetches a page over HTTP and shows it in a WebView once the response arrives. execute builds a
 * GET connection with device, client and session headers and passes it to the inherited
 * BackgroundLoader execute. HandlerImpl receives the LoadedInfo and posts the work to the WebView.
 * There it either reports an error status to MainActivity or loads the HTML under a counter-tagged
 * base URL. Each part drops its activity and view references after one use.
 */
package com.lantatra.f4.bbm.an.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.noahapps.sdk.Noah;

public class WebViewLoader extends BackgroundLoader {

	/**
	 * Shared by all loaders and advanced only inside runnables posted to a WebView, so on the UI
	 * thread; it gives every loaded page a distinct base URL.
	 */
	private static long page_counter = 0;

	private MainActivity activity;

	public WebViewLoader(MainActivity activity, WebView target) {
		this(activity, target, null);
	}

	public WebViewLoader(MainActivity activity, WebView target, Handler additional_handler) {
		super(new HandlerImpl(activity, target, additional_handler), new DecoratorImpl(activity));

		this.activity = activity;
	}

	/**
	 * The activity reference is cleared at the end, so an instance serves a single call.
	 */
	public void execute(String url_string) throws Exception {
		URL url = new URL(url_string);
		HttpURLConnection http = (HttpURLConnection)url.openConnection();
		http.setRequestMethod("GET");

		http.setUseCaches(false);
		http.setDefaultUseCaches(false);

		PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		String versionName = pi.versionName;
		{
			addRequestProperty(http, "USER_TOKEN_JCRRJ98EBK", AuthUtils.getAuthToken());
			
			addRequestProperty(http, "F4S_IOS_ADDRESS", NoahUtils.getMacAddressString());
			addRequestProperty(http, "F4S_IOS_DEVID", NoahUtils.get().getDeviceId((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)));
			addRequestProperty(http, "F4S_CLIENT_VER", Misc.getClientVersion(activity));
			addRequestProperty(http, "F4S_IOS_PLATFORM", Build.HARDWARE);
			addRequestProperty(http, "F4S_IOS_NOAHID", Noah.getNoahID());
			// The offer flag header is sent only when the flag is set; no false value is ever
			// sent.
			if (NoahUtils.get().getOfferFlag()) {
				addRequestProperty(http, "F4S_OFFER_FLAG", "true");
			}
			addRequestProperty(http, "F4S_DPI", Integer.toString(activity.getDpi()));
		}

		super.execute(new HttpURLConnection[]{http});

		activity = null;
	}

	/**
	 * Null or empty values leave the header out entirely rather than sending it blank.
	 */
	public void addRequestProperty(HttpURLConnection http, String field, String value) {
		if ((value != null) && !value.isEmpty()) {
			http.addRequestProperty(field,value);
		}
	}
	
	private static class HandlerImpl implements Handler {

		private MainActivity activity;
		private WebView target;
		private Handler additionalHandler;

		public HandlerImpl(MainActivity activity, WebView target, Handler additionalHandler) {
			this.activity = activity;
			this.target = target;
			this.additionalHandler = additionalHandler;
		}

		public void handle(final BackgroundLoader.LoadedInfo result) {
			target.post(new Runnable() {

				public void run() {
					try {
						// A null result counts as a network failure; 401 maps to session expiry,
						// 408 to timeout, and any other non-200 code to onNetworkError(true).
						if (result == null) {
							activity.onNetworkError();
						} else if (result.statusCode != HttpURLConnection.HTTP_OK) {
							switch (result.statusCode) {
							case 401:
								activity.onSessionExpired();
								break;
							case 408:
								activity.onTimeout();
								break;
							default:
								activity.onNetworkError(true);
								break;
							}
						} else {
							String url = result.url.toString();
							String postfix = "";
							
							if (url.indexOf('?') > 0) {
								url += "&__counter=" + Long.toString(page_counter++);
							} else {
								url += "?__counter=" + Long.toString(page_counter++);
							}
							url += postfix;
							Logger.i("URL", url);
							activity.setCurrentLocation(url);
							target.stopLoading();
							// The counted URL is the base, so relative links in the HTML resolve
							// against the page's own address.
							target.loadDataWithBaseURL(url, result.data, "text/html", "UTF-8", null);

							target.postInvalidate();
						}
					} finally {
						activity = null;
						target = null;
						additionalHandler = null;
					}
				}
			});

			// The additional handler gets the same result directly on the current thread, not
			// through the post above.
			if (additionalHandler != null) {
				additionalHandler.handle(result);
			}
		}
	}

	private static class DecoratorImpl implements Decorator {

		private MainActivity activity;

		public DecoratorImpl(MainActivity activity) {
			this.activity = activity;
		}

		public String decorate(String loaded) {
			try {
				String meta = "<meta name=\"viewport\" content=\"target-densitydpi=" + Integer.toString(Misc.calcDPI(activity)) + ",width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\">";
				// Returns the page text as given; the activity reference is dropped afterwards
				// either way.
				return loaded;

			} finally {
				activity = null;
			}
		}
	}
}
