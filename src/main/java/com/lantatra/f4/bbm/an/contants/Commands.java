package com.lantatra.f4.bbm.an.contants;

/**
 * Commands a page sends as "game:NAME" or "game:NAME:arg". MainActivity takes the first constant
 * whose name begins the command, so a name stands before every shorter name it begins with
 * (SE_STOP before SE, BGM_PAUSE before BGM, FADE_DEFAULT before FADE).
 */
public enum Commands {
	/**
	 * When adding a name, put it before every shorter name it begins with. A new SE_X placed after
	 * SE would never be reached.
	 */
	SE_ENABLE,
	SE_DISABLE,
	SE_STOP,
	SE,
	BGM_ENABLE,
	BGM_DISABLE,
	BGM_PAUSE,
	BGM_RESUME,
	BGM_STOP,
	BGM,
	NOAH_BANNER_SHOW,
	NOAH_BANNER_CLOSE,
	NOAH_COMMIT,
	CROPRO_SEND,
	FADE_DEFAULT,
	FADE,
	INDICATOR_START,
	INDICATOR_STOP,
	DEVICE_START,
	DEVICE_END,
	NOTIFY_CAR,
	CLEAR_CACHE,
	SHOW_NATIVE_ERROR,
	SOUND_SETTING,
	DRAW_HF_ON,
	DRAW_HF_OFF,
	WEBVIEW_CLEAR_CACHE,
	LOG,
	NOTHING,
}
