/*
 * Generic movie screen whose video and next activity come entirely from intent extras.
 */
package com.lantatra.f4.bbm.an;

public class MovieActivity extends AbstractMovieActivity {
	
	public MovieActivity() {
		super(null); // 遷移先はインテントの"moveto"で決まる
	}
	
	@Override
	protected Integer getMovieResourceId() {
		return null;
	}
}
