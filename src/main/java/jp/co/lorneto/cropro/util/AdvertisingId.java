/*
 * Answers two questions about the advertising ID: whether the Play services client class can be
 * loaded, and whether the ID may be used, meaning it was fetched and limit-ad-tracking is off.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Support Advertising ID
 *
 */
public class AdvertisingId {
	
	private static final String GOOGLE_PLAY_SERVICE_CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
	
	/**
	 * Is Support Advertising ID ?
	 * 
	 * @return Available Google Play Service
	 */
	public static boolean isSupportedEnv() {
		boolean supported = false;
		try {
			// Loading by name turns a missing library into a caught exception here instead of a
			// class-loading failure elsewhere.
			Class.forName(GOOGLE_PLAY_SERVICE_CLASS_NAME);
			supported = true;
		} catch (Exception e) {
			supported = false;
		}
		return supported;
	}
	
	/**
	 * Could get Advertising Id ?
	 * 
	 * @param context
	 * @return true: Success, false: Failed
	 */
	public static Boolean isAvailableADID(Context context) {
		boolean isSuccess = true;
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			// A user who has limited ad tracking gets false even though the ID itself was fetched.
			isSuccess = !adInfo.isLimitAdTrackingEnabled();
		} catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
			// 来たときは常にfalse
			isSuccess = false;
		}
		return isSuccess;
	}
}
