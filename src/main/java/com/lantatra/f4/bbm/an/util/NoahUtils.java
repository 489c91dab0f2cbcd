/*
 * Wraps the static Noah SDK in a singleton that registers itself for every SDK callback, connects,
 * and reacts to the result codes those callbacks deliver. initialize must run first, because it
 * supplies the context, the parent view that banner and reward views are attached to, and the
 * settings that provide the game user ID. When onConnect reports success, it sets the GUID. It
 * then opens the offer screen or shows a banner if an earlier request left a pending flag, and
 * asks for a reward view when rewards exist. One retry counter is shared by all failure handlers,
 * so failures in different callbacks spend the same budget.
 */
package com.lantatra.f4.bbm.an.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.noahapps.sdk.Noah;

public class NoahUtils implements Noah.OnBannerListener, 
		Noah.OnBannerViewListener,
        Noah.OnCommittedListener,
        Noah.OnConnectedListener,
        Noah.OnRewardViewListener,
        Noah.OnGUIDListener {
	private static final String TAG = "noah";

	/**
	 * Created eagerly, and the constructor is private, so get() is the only way to reach it and
	 * every SDK callback lands on this one object.
	 */
	private static NoahUtils instance = new NoahUtils();
	
	private Context context = null;

	/**
	 * Pending-request flags that are set before a reconnect and then read and cleared by onConnect
	 * on success.
	 */
	private boolean showOfferOnConnect = false;
	private boolean showBanner = false;

	private SettingUtils settings;

	/**
	 * Shared retry budget for connect, GUID, commit and banner failures; it holds the int default
	 * of 0 until resetRetry runs, so a failure callback before any connect() drops it to -1 and
	 * does not retry.
	 */
	private int retry_remain;
	
	/**
	 * Created on the first successful banner or reward display and reused afterwards; each display
	 * empties its container first so only the newest view is shown.
	 */
	private ViewGroup mBannerLayout = null;
	private ViewGroup mRewardLayout = null;
	private ViewGroup parentView;

	private NoahUtils() {
	}
	
	public static NoahUtils get() {
		return instance;
	}

	/**
	 * Stores the context and parent view and registers this object for all six Noah callbacks;
	 * calling it again replaces the context and parent, but containers already created stay
	 * attached to the old parent.
	 */
	public void initialize(Context context, ViewGroup parent) {
		this.context = context;
		this.parentView = parent;
		this.settings = new SettingUtils(context);
		Logger.d(TAG, "Noah initialize..." + Noah.getVersion());
		Noah.setOnBannerListener(this);
		Noah.setOnBannerViewListener(this);
		Noah.setOnCommittedListener(this);
		Noah.setOnConnectedListener(this);
		Noah.setOnRewardViewListener(this);
		Noah.setOnGUIDListener(this);
	}
	
	/**
	 * Used only in log messages; any code not listed, such as 905, gives UNKNOWN.
	 */
	private String getResultString(int result) {
		switch (result) {
      case 900: return "SUCCESS";
      case 901: return "FAILURE";
      case 800: return "UNCONNECTED";
      case 700: return "LACK OF POINT";
      case 902: return "TOUCHED";
      case 903: return "CLOSE";
      case 904: return "CHANGED";
      case 600: return "COMMIT OVER";
      case 701: return "MISMATCHING";
		}
		return "UNKNOWN";
	}
	
	/**
	 * SettingUtils may create and persist a new ID on first use; the ID is read twice here, once
	 * for the log and once for the return value.
	 */
	public String getGameUserId() {
		Logger.d(TAG, String.format("getGameUserId=%s",settings.getGameUserId()));
		return settings.getGameUserId();
	}
	
	public String getDeviceId(TelephonyManager telephonyManager) {
		return telephonyManager.getDeviceId();
	}
	
	    /**
	     * Takes the first non-null address in HashMap iteration order, which is unspecified, so
	     * the chosen interface is not predictable; it returns an empty string when enumeration
	     * failed or no interface had an address.
	     */
	    public static String getMacAddressString() {
	    	StringBuilder mStringBuilder = new StringBuilder();
	    	Map<String, String> macs = getMacAddress();
	    	mStringBuilder.setLength(0);
	    	if (macs == null) return "";
	    	for (Map.Entry<String, String> e : macs.entrySet()) {
	    		if (e.getValue() != null) {
	    			mStringBuilder.append(e.getValue());
	    			break;
	    		}
	    	}
	    	return mStringBuilder.toString();
	    }
	    /**
	     * Maps each named interface to its address or to null when it has none; any exception,
	     * including a null enumeration passed to Collections.list, makes the whole result null.
	     */
	    public static Map<String,String> getMacAddress() {
	    Map<String,String> macs = new HashMap<String, String>();
	      try {
	          List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	          Logger.d(TAG, "intf num:"+interfaces.size());
	          for (NetworkInterface intf : interfaces) {
	              String name = intf.getName();
	              if (name != null) {
	                  byte[] raw = intf.getHardwareAddress();
	                  if (raw == null) {
	                      macs.put(name, null);
	                      Logger.d(TAG, "intf name:"+name+ ", mac: null");
	                      continue;
	                  };
	                  
	                  String mac = getMacString(raw);
	                  macs.put(name, mac);
	                  Logger.d(TAG, "intf name:"+name+", mac:"+mac);
	              }
	          }
	      } catch (Exception e) {
	    	  Logger.d(TAG, "exception occured:",e);
	    	  macs = null;
	      }
	      return macs;
	  }
	    private static String getMacString(byte[] raw) {
        StringBuilder mStringBuilder = new StringBuilder();
        mStringBuilder.setLength(0);
        for (int i=0 ; i< raw.length; i++) {
            // Each byte becomes two lowercase hex digits with no separator, and a negative byte
            // prints unsigned, e.g. (byte)0xA1 gives a1, so a 6-byte address yields 12 characters.
            mStringBuilder.append( String.format("%02x", raw[i]) );
        }
        return mStringBuilder.toString();
	    }
	
	private void resetRetry() {
		retry_remain = 3;
	}
	
	public void connect() {
		 connect(true);
	}
	/**
	 * The public overload resets the budget to 3, while internal retries pass false so each retry
	 * keeps decrementing the same counter; an existing connection is only logged and connect is
	 * still issued.
	 */
	private void connect(boolean reset_retry) {
		if (reset_retry) resetRetry();
		if (Noah.isConnect()) {
			Logger.d(TAG,"Noah.isConnect true.");
		}
		Logger.d(TAG, "Noah connecting..(via connect())");
		Noah.setDebugMode(false);
  		
		Noah.connect(context, "YOUR_NOAH_APP_ID", "YOUR_NOAH_SECRET_KEY", 0, "YOUR_NOAH_OFFER_ID");
	}
	
	@Override
	public void onConnect(int result) {
		try {
		Logger.d(TAG,"method: onConnect\nNoah STATUS: " + getResultString(result));
		switch (result) {
			case 901: // FAILURE
				// Pre-decrement means a fresh budget of 3 allows two retries: 3 to 2 retries, 2 to
				// 1 retries, 1 to 0 stops.
				if (--retry_remain > 0) {
					connect(false);
					Logger.d(TAG,"retrying...");
				}
				break;
			case 900: // SUCCESS
				Logger.d(TAG, "commit(via onConnect())");

				Logger.d(TAG, "setGUID(via onConnect())");
				// The outcome of this call is reported to onGUID.
				Noah.setGUID(getGameUserId());
				
				if (showOfferOnConnect) {
					Logger.d(TAG, "show Offer(via onConnect())");
					// Cleared before starting, so a later successful reconnect does not open the
					// offer screen again.
					showOfferOnConnect = false;
					Noah.startOfferActivity(getGameUserId(), 0);
				}
				
				int reward_count = Noah.getRewardNum();
				Logger.d(TAG,"Reward num = " + reward_count);
				if (reward_count > 0) {
					Logger.d(TAG, "getRewardView(via onConnect())");
					// リワード発生時のエフェクト設定
					Noah.setRewardEffect(400);
					// The resulting view is handled in onRewardView.
					Noah.getRewardView();
				}
				
				if (showBanner) {
					// Cleared first because showBanner sets it again and reconnects if no banner
					// is available yet.
					showBanner =false;
					showBanner();
				}
				
				break;
			}
		} catch (Exception e) {
			Logger.e("ERROR","onConnect() failed.", e);
			if (--retry_remain > 0) {
				connect(false);
			}
		}
	}
	
	@Override
	public void onRewardView(int result, View view) {
		// Only SUCCESS is handled; every other result leaves the screen unchanged.
		switch (result) {
			case 900: // SUCCESS
		        // The reward container is added to parentView once and pinned bottom-left; these
		        // RelativeLayout rules take effect only when parentView is a RelativeLayout.
		        if (mRewardLayout == null) {
		                RelativeLayout.LayoutParams rewardParams = new RelativeLayout.LayoutParams(
		                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);;
		                rewardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		                rewardParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		                
		                mRewardLayout = new RelativeLayout(context);
		                parentView.addView(mRewardLayout, rewardParams);
		        }
		        FrameLayout.LayoutParams rwParams = new FrameLayout.LayoutParams(
		                           ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        
				mRewardLayout.removeAllViews();
		        mRewardLayout.addView(view, rwParams);
				
				break;
		}
	}
 	
	@Override
	public void onGUID(int result)
	{
		Logger.d(TAG,"method: guid\nresult: " + getResultString(result));
		// FAILURE resends the same game user ID and UNCONNECTED reconnects, both spending the
		// shared budget; other codes are only logged.
		switch (result) {
			case 901: // FAILURE
				if (--retry_remain > 0) {
					Noah.setGUID(getGameUserId());
					Logger.d(TAG,"setGUID retrying...");
				}
				break;
			case 800: // UNCONNECTED
				if (--retry_remain > 0) {
					connect(false);
					Logger.d(TAG, "Noah reconnect...");
				}
				break;
		}
	} 

	@Override
	public void onCommit(int result, String actionID) {
		Logger.d(TAG, "method: onCommit\nresult: " + getResultString(result));
		// FAILURE recommits the same action ID and UNCONNECTED reconnects, both spending the
		// shared budget.
		switch (result) {
			case 901: // FAILURE
				if (--retry_remain > 0) {
					Noah.commit(actionID);
					Logger.d(TAG, "commit retrying...");
				}
				break;
			case 800: // UNCONNECTED
				if (--retry_remain > 0) {
					connect(false);
					Logger.d(TAG, "Noah reconnect...");
				}
				break;
		}
	}

	/**
	 * Resets the budget through connect(); the offer screen is opened by onConnect after a
	 * successful connection, not here.
	 */
	public void showOffer() {
		showOfferOnConnect = true;

		Logger.d(TAG, "Offer starting...");
		
		connect();
	}

	public boolean getOfferFlag() {
		return Noah.getOfferFlag();
	}

	/**
	 * When a banner is available, it goes into a bottom-centred LinearLayout inside a full-size
	 * RelativeLayout overlay that is added to parentView once. Otherwise the pending flag is set
	 * so that onConnect calls this method again.
	 */
	public void showBanner() {
		// バナー表示時のエフェクト設定
		Noah.setBannerEffect(401);
		View banner = Noah.getBanner(100);
		if (banner != null) {
			if (mBannerLayout == null) {
				FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
				                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
				RelativeLayout layout = new RelativeLayout(context);
				parentView.addView(layout, bannerParams);
		
				mBannerLayout = new LinearLayout(context);
				RelativeLayout.LayoutParams rel_params = new RelativeLayout.LayoutParams(
				                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);;
				rel_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rel_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mBannerLayout.setLayoutParams(rel_params);
				layout.addView(mBannerLayout);
			}
		    mBannerLayout.removeAllViews();
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    banner.setLayoutParams(params);
		    mBannerLayout.addView(banner);
		} else {
			showBanner = true;
			// Reconnects without resetting the retry count.
			connect(false);
		}
	}
	
	public void closeBanner() {
		Noah.closeBanner();
	}
	
	public void onPause() {
		Noah.onPause();
	}

	@Override
	public void onBannerView(int result, View view) {
		// Only logs; showBanner gets the banner view directly from Noah.getBanner.
		Logger.d(TAG,"method: banner view\nresult: " + getResultString(result));
	}
	
	@Override
	public void onBanner(int result) {
		Logger.d(TAG,"method: get banner\nresult: " + getResultString(result));
		// FAILURE calls showBanner again directly and UNCONNECTED reconnects, both spending the
		// shared budget.
		switch (result) {
			case 901: // FAILURE
				if (--retry_remain > 0) {
					showBanner();
					Logger.d(TAG,"showBanner retrying...");
				}
				break;
			case 800: // UNCONNECTED
				if (--retry_remain > 0) {
					connect(false);
					Logger.d(TAG, "Noah reconnect...(via onBanner)");
				}
				break;
		}
	}
}
