/*
 * Logo screen using the F4 logo layout, followed by the opening movie.
 */
package com.lantatra.f4.bbm.an;

public class LogoF4Activity extends AbstractLogoActivity {

	public LogoF4Activity() {
		super(R.layout.activity_logo_f4, OpeningMovieActivity.class);
	}
}
