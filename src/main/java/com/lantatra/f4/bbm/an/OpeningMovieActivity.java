/*
 * Plays the opening video, then moves to WaitActivity.
 */
package com.lantatra.f4.bbm.an;

import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.Logger;
import com.lantatra.f4.bbm.an.util.SettingUtils;

public class OpeningMovieActivity extends AbstractMovieActivity {
	
	public OpeningMovieActivity() {
		super(WaitActivity.class); // 動画終了後にWaitActivityに遷移
	}
	
	@Override
	protected Integer getMovieResourceId() {
		SettingUtils settings = new SettingUtils(getApplicationContext());
		boolean isFirstMovie = settings.getBoolean(Settings.IS_FIRST_MOVIE, true);
		// The flag is cleared on every call, so only the very first launch logs "first launch";
		// the same video plays either way.
		settings.setBoolean(Settings.IS_FIRST_MOVIE, false);
		Logger.d("OpeningMovie", "this is " + (isFirstMovie ? "first launch." : "not first launch."));
		return R.raw.opening;
	}
}
