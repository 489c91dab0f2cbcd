/*
 * Base activity for screens that show one layout and then hand over to a set next activity. The
 * subclass passes the layout and target class to the constructor. onCreate makes the window full
 * screen with no title, inflates the layout and starts SmartBeat, tagging it with the NoahUtils
 * game user ID when one exists. onResume reports a session to the F.O.X SDK. moveNext starts the
 * target and finishes this screen, and onStop finishes it too, so a screen that goes to the
 * background is closed rather than returned to.
 */
package com.lantatra.f4.bbm.an;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.lantatra.f4.bbm.an.util.Logger;
import com.lantatra.f4.bbm.an.util.NoahUtils;
import com.smrtbeat.SmartBeat;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;

public abstract class AbstractMoveNextActivity extends Activity {
	private final int layoutId;
	/**
	 * Not final because setMoveTo can replace it after construction, for example with a target
	 * read from an intent.
	 */
	private Class<? extends Activity> moveTo;
	
	public AbstractMoveNextActivity(int layoutResId, Class<? extends Activity> moveToClass) {
		layoutId = layoutResId;
		moveTo = moveToClass;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// タイトルを非表示に
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layoutId);
		
		SmartBeat.initAndStartSession(getApplication(), "YOUR_SMARTBEAT_API_KEY");
		SmartBeat.enableAutoScreenCapture();
		SmartBeat.enableLogCat();
		NoahUtils noahUtil = NoahUtils.get();
		noahUtil.initialize(getApplicationContext(), null);
		String gameUserId = noahUtil.getGameUserId();
		if (gameUserId != null) {
			SmartBeat.setUserId(gameUserId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override
	protected void onResume() {
		// F.O.X
		AdManager.updateFrom2_10_4g();
		AdManager ad = new AdManager(this);
		Intent intent = getIntent(); // インテントを取得する
		ad.setUrlScheme(intent); // AdForceへURLスキーマを連携する
		AnalyticsManager.sendStartSession(this);
        super.onResume();
    }
	
	@Override
	protected void onStop(){
		super.onStop();
		finish();
	}
	
	protected void moveNext() {
		// moveTo must be set by now; a null target fails here, before any activity is started.
		Logger.d("move next activity. next=" + moveTo.getSimpleName());
		startActivity(new Intent(getApplicationContext(), moveTo));
		finish();
	}

	protected void setMoveTo(Class<? extends Activity> moveToClass) {
		moveTo = moveToClass;
	}
}
