/*
 * Groups unrelated static helpers: server URLs built from AppUrl paths, opening a browser, reading
 * the APK version, and fitting a 640×960 reference layout to the screen as a dpi value and
 * centring margins. Other helpers push script calls into a WebView. sendMotionUpdate keeps the
 * latest gravity, magnetic-field and rotation-vector readings in one static MotionParams shared
 * across calls. It calls mediaDeviceCallBack only once all three readings are present.
 */
package com.lantatra.f4.bbm.an.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.contants.AppUrl;
import com.lantatra.f4.bbm.an.contants.Settings;

import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * その他のユーティリティ.<br>
 * (感じとしては、クラスに収めるほど関連してないメソッドのクラス)
 */
@SuppressLint("SetJavaScriptEnabled")
public class Misc {

	/**
	 * The readings are never reset, so once all three sensor types have reported, every later
	 * event of any of them triggers a callback.
	 */
	private static MotionParams last_value = new MotionParams();

	/**
	 * UUIDの生成..
	 * 
	 * @return UUID
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 引数に指定されたURLをブラウザで開く
	 * 
	 * @param context
	 *            context
	 * @param url
	 *            URL
	 */
	public static void openBrowser(Context context, String url) {
		Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(bi);
	}

	/**
	 * 定数化したurlから接続に正しいURLを生成する
	 * 
	 * @param url
	 *            対象となるurl
	 * @return 正常判定付きurl
	 */
	public static String url(AppUrl url) {
		return "http://web2.app.example/bb/" + url.path;
	}

	/**
	 * 定数化したurlから接続に正しいURLを生成する (SSL ver)
	 * 
	 * @param url
	 *            対象となるurl
	 * @return 正常判定付きurl
	 */
	public static String sslUrl(AppUrl url) {
		// Only the scheme is swapped on the same base, so url and sslUrl differ only in http
		// versus https.
		return StringUtils.replace("http://web2.app.example/bb/", "http://", "https://")
				+ url.path;
	}

	/**
	 * 画面サイズを縦横で調べ、基準となる1px=1dp=1dpiが成り立つようにscaleを設定する。
	 * 適用した結果、どのサイズでも縦横比がキープされるようにdpiを求める。
	 * 基準としている画面サイズは横640px=縦960px WebView上で表示されるDefault
	 * scaleを取得し、WebViewに設定して使う事を想定。
	 * 
	 * @param activity
	 *            activity
	 * @return dpi
	 */
	public static int calcDPI(Activity activity) {
		// DPIの計算
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// デバイス画面サイズ
		int height_pix = metrics.heightPixels;
		// When 960/height exceeds 640/width, the height is the tighter fit and dpi scales
		// densityDpi by 960/height; otherwise it scales by 640/width. The products are ints, so
		// the division truncates before floor. For example, 1280×2560 at 640 dpi: 0.375 is not
		// above 0.5, so dpi = 640*640/1280 = 320.
		int width_pix = metrics.widthPixels;

		// 縦と横でどっちを基準にするか決める
		int dpi = 0;
		// 値の小さい方(縦or横が画面内に収まりきる方)を基準にDPIを決める
		if ((960 / (double) height_pix) > (640 / (double) width_pix)) {
			// dpi = 縦=960;
			dpi = Double.valueOf(Math.floor((metrics.densityDpi * 960)
					/ height_pix)).intValue();
		} else {
			// dpi = 横=640;
			dpi = Double.valueOf(Math.floor((metrics.densityDpi * 640)
					/ width_pix)).intValue();
		}
		Logger.i("INFO", "dpi = " + Integer.toString(dpi)
				+ ",metrics.densityDpi=" + Integer.toString(metrics.densityDpi)
				+ ",width=" + Integer.toString(width_pix) + ",height="
				+ Integer.toString(height_pix));
		return dpi;
	}

	/**
	 * calcDPIメソッドの解説で"Default scale"を計算していた、この値をセンター合わせするためのマージンも同時にだす。
	 *
	 * @param activity
	 *            呼び出し元activity
	 * @return 余白の設定
	 */
	public static Rect calcMargin(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		(activity).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// デバイス画面全体サイズ
		int height_pix = metrics.heightPixels;
		int width_pix = metrics.widthPixels;

		// Both ratio variables hold the 640×960 reference size; margin_x and margin_y are
		// overwritten in either branch.
		double max_margin_x_ratio = 640;
		double max_margin_y_ratio = 960;

		double margin_x = 640;
		double margin_y = 960;
		// 値の大きい方の比率(縦or横が画面内に収まりきる方)を基準に決める
		if ((max_margin_y_ratio / (double) height_pix) > (max_margin_x_ratio / (double) width_pix)) {
			// Height is the tighter fit here, so the content is scaled to fill the full height and
			// the width keeps the 640:960 aspect.
			margin_x = max_margin_x_ratio / (max_margin_y_ratio / (double) height_pix);
			margin_y = max_margin_y_ratio / (max_margin_y_ratio / (double) height_pix);
		} else {
			// Width is the tighter fit, so the content fills the full width; for example,
			// 1280×2560 gives a content size of 1280×1920.
			margin_x = max_margin_x_ratio / (max_margin_x_ratio / (double) width_pix);
			margin_y = max_margin_y_ratio / (max_margin_x_ratio / (double) width_pix);
		}
		// The margins are the screen minus the scaled content size, so for 1280×2560 they are 0
		// horizontally and 640 vertically.
		margin_x = width_pix - Double.valueOf(Math.floor(margin_x)).intValue();
		margin_y = height_pix - Double.valueOf(Math.floor(margin_y)).intValue();
		// 各余白を設定して返す
		int margin_x_harf = (int) margin_x / 2;
		// Each margin is split in half and any odd pixel goes to the right or bottom; for example,
		// 5 becomes 2 left and 3 right.
		int margin_y_harf = (int) margin_y / 2;

		// The Rect carries four margin widths rather than a rectangle: for 1280×2560, left 0, top
		// 320, right 0, bottom 320.
		Rect rect = new Rect();

		// 上下左右に余白の半分ずつ設定
		rect.set(
				Double.valueOf(margin_x_harf).intValue(),
				Double.valueOf(margin_y_harf).intValue(),
				Double.valueOf(margin_x - margin_x_harf).intValue(),
				Double.valueOf(margin_y - margin_y_harf).intValue()
				);

		Logger.i("margin", String.format(
						"margin:\ntop=%d\nbottom=%d\nleft=%d\nright=%d",
						rect.top,
						rect.bottom,
						rect.left,
						rect.right)
				);

		return rect;
	}

	// ------------------------------------------------------
	// 以下 JavaScript呼び出し
	// ------------------------------------------------------

	/**
	 * WebViewに対してJavaScriptを評価させる
	 * 
	 * @param target
	 *            JavaScriptを実行させるWebView
	 * @param script
	 *            実行したいコード
	 */
	public static void sendJavascript(WebView target, String script) {
		// JS実行
		target.loadUrl("javascript:(function(){" + script + "})()");
	}

	/**
	 * SE / BGM で有効無効の切り替えを送る
	 * 
	 * @param target
	 *            JavaScriptを実行させるWebView
	 * @param setting
	 *            SettingUtils の使用
	 */
	public static void sendMediaSetting(WebView target, SettingUtils setting) {
		// SE
		String script = String.format("mediaSESetting(%s);",
				(setting.getBoolean(Settings.SE_ENABLE, true) ? "true" : "false"));
		// SE is sent before BGM, and each setting defaults to true when it was never stored.
		Logger.d("soundSetting", "fire => " + script);
		sendJavascript(target, script);
		// BGM
		script = String.format("mediaBGMSetting(%s);",
				(setting.getBoolean(Settings.BGM_ENABLE, true) ? "true" : "false"));
		Logger.d("soundSetting", "fire => " + script);
		sendJavascript(target, script);
	}

	@SuppressLint("DefaultLocale")
	public static void sendMotionUpdate(WebView target, SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_GRAVITY:
			// The arrays are copied so the stored readings stay fixed after the event is handed
			// back.
			last_value.gravity = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			last_value.magneticField = event.values.clone();
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
			last_value.rotationRate = event.values.clone();
			break;
		default:
			break;
		}

		if ((last_value.magneticField != null)
				&& (last_value.gravity != null)
				&& (last_value.rotationRate != null)) {
			// The callback receives the event timestamp, the magnetic, gravity and first three
			// rotation-vector values, then the azimuth, pitch and roll that getOrientation writes
			// into result, in radians.
			float[] roll = new float[9];
			float[] result = new float[3];
			// The rotation matrix comes from gravity and magnetic field only; the rotation vector
			// is passed through untouched.
			SensorManager.getRotationMatrix(roll, null, last_value.gravity, last_value.magneticField);
			SensorManager.getOrientation(roll, result);

			// The format uses Locale.US, so %f always prints a decimal point, whatever the
			// device's locale.
			String script = String.format(Locale.US,
					"mediaDeviceCallBack(%d,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f)",
					event.timestamp,
					last_value.magneticField[0],
					last_value.magneticField[1],
					last_value.magneticField[2],
					last_value.gravity[0],
					last_value.gravity[1],
					last_value.gravity[2],
					last_value.rotationRate[0],
					last_value.rotationRate[1],
					last_value.rotationRate[2],
					result[0],
					result[1],
					result[2]
					);
			sendJavascript(target, script);
		}
	}

	/**
	 * APKファイルからクライアントヴァージョン取得
	 * @param context	コンテキスト
	 * @return			バージョン文字列
	 */
	public static String getClientVersion(Context context) {
		// Returns "android" when the package lookup fails, otherwise the manifest versionName.
		String versionStr = "android";

		PackageManager pm = context.getPackageManager();
		String packageName = context.getApplicationContext().getPackageName();

		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			versionStr = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionStr;
	}

	/**
	 * Holds the latest copy of each sensor's values; each array stays null until that sensor first
	 * reports.
	 */
	private static class MotionParams {
		/** 磁気センサの値配列. */
		public float[] magneticField = null;
		/** 重力センサの値配列. */
		public float[] gravity = null;
		/** 回転ベクトルセンサの値配列. */
		public float[] rotationRate = null;
	}

}
