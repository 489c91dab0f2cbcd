package com.lantatra.f4.bbm.an.contants;

/**
 * Keys of the app's preferences; SettingUtils stores each value under the constant's name().
 */
public enum Settings {
	/**
	 * The stored key is name(), so renaming a constant loses its saved value.
	 */
	IS_FIRST_MOVIE,
	BGM_ENABLE,
	SE_ENABLE,
	LAST_ACCESS_URL,
	REWARD_QUERY,
	BOUGHT_BUT_NOT_NOTIFY_LIST,
	NOFITIED_BUT_NOT_CONSUME_LIST,
	GAME_USER_ID,
}
