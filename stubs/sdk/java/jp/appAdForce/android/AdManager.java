// Stand-in for F.O.X ad measurement (AdManager): keeps the conversion names the app
// reports in a static list so a run can show them; nothing is sent anywhere.
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdManager {
	/** Conversion names sent with sendConversion, in order. */
	public static final List<String> SENT_CONVERSIONS = new CopyOnWriteArrayList<String>();

	public AdManager(Context context) {
	}

	/** Moves data of an older SDK version; the stand-in has none to move. */
	public static void updateFrom2_10_4g() {
	}

	public void setUrlScheme(Intent intent) {
	}

	public void sendConversion(String name) {
		SENT_CONVERSIONS.add(name);
	}
}
