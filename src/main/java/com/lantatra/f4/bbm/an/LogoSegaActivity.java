/*
 * First logo screen; before handing over to the opening movie, it also does startup work. onCreate
 * registers the device with GCM, or sends an already stored ID to the server again. It reports a
 * session and a "default" conversion to the F.O.X SDK, and sets a one-shot alarm that broadcasts
 * to ClaconBroadcastReceiver at the time ClaconUtl gives. Finally it clears the saved last-access
 * URL.
 */
package com.lantatra.f4.bbm.an;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.gcm.ServerUtils;
import com.lantatra.f4.bbm.an.receiver.ClaconBroadcastReceiver;
import com.lantatra.f4.bbm.an.receiver.ClaconUtl;
import com.lantatra.f4.bbm.an.util.Logger;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import java.util.Calendar;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;

public class LogoSegaActivity extends AbstractLogoActivity {
	public LogoSegaActivity() {
		super(R.layout.activity_logo_sega, OpeningMovieActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GCMRegistrar.checkDevice(this); // 端末のAndroidバージョンがGCMに対応しているかどうか
		GCMRegistrar.checkManifest(this); // AndroidManifest.xmlの設定が正しいかどうか

		// 登録IDとっておく
		String registrationId = GCMRegistrar.getRegistrationId(getApplicationContext());
		// Not registered yet: register completes later through GCMIntentService.onRegistered,
		// which forwards the new ID to the server.
		if (registrationId == null || registrationId.isEmpty()) {
			// うちのサーバにGCMの登録ID保存しておく
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			Logger.i("GCM", "registrationId already have. id=" + registrationId);
			// Already registered: the stored ID is sent again on each launch.
			ServerUtils.register(this, registrationId);
		}
		
		//F.O.X
		Logger.d("FOX", "start calling F.O.X. time=" + Long.toString(System.currentTimeMillis()));
		AdManager.updateFrom2_10_4g();
		AdManager ad = new AdManager(this);
		Intent foxintent = getIntent(); // インテントを取得する
		ad.setUrlScheme(foxintent); // AdForceへURLスキーマを連携する
		// セッション計測
		AnalyticsManager.sendStartSession(this);
		// コンバージョン計測
		ad.sendConversion("default");
		Logger.d("FOX", "end calling F.O.X. time=" + Long.toString(System.currentTimeMillis()));
		
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent intent = PendingIntent.getBroadcast(
		    this, 0, new Intent(this, ClaconBroadcastReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar claconTime = ClaconUtl.getNextClaconTime();
		// RTC uses wall-clock time and does not wake the device, so the broadcast is delivered
		// once the device is next awake.
		manager.set(AlarmManager.RTC, claconTime.getTimeInMillis(), intent);
		
		SettingUtils su = new SettingUtils(getApplicationContext());
		// Storing null clears the URL saved by an earlier session.
		su.setString(Settings.LAST_ACCESS_URL, null);
	}
}
