/*
 * Handles Google Cloud Messaging callbacks. Registration and unregistration IDs are passed to
 * ServerUtils, and each incoming message is shown as a status-bar notification. Tapping it opens
 * MainActivity with the text in the "GCM_MESSAGE" extra. Errors are ignored.
 */
package com.lantatra.f4.bbm.an;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.lantatra.f4.bbm.an.gcm.ServerUtils;
import com.lantatra.f4.bbm.an.util.Logger;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService(){
		// This sender ID must match the one LogoSegaActivity passes to GCMRegistrar.register.
		super("YOUR_GCM_SENDER_ID");
	}	
	
	@Override
	public void onRegistered(Context context, String registration_id) {
		Logger.i("GCM", "registered! id=" + registration_id);
		ServerUtils.register(context, registration_id);
	}

	@Override
	protected void onUnregistered(Context context, String registration_id) {
		Logger.i("GCM", "unregistered! id=" + registration_id);
		ServerUtils.unregister(context, registration_id);
	}
	
	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message"); // プッシュのmessageフィールドの値
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon, message, System.currentTimeMillis());

		Intent intentResumeMain = new Intent(this, MainActivity.class);
		intentResumeMain.putExtra("GCM_MESSAGE", message);
		
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extra carries the newest
		// message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentResumeMain, PendingIntent.FLAG_CANCEL_CURRENT);
		n.setLatestEventInfo(getApplicationContext(), context.getText(R.string.app_name), message, pendingIntent);
		// Reusing the app_name ID as the notification ID makes each message replace the previous
		// notification instead of adding another.
		nm.notify(R.string.app_name, n);
	}
}
