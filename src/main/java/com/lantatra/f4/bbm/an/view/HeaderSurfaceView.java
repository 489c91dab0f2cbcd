/*
 * Builds the header from resources laid out in a logical space as wide as the header base bitmap
 * at baseline density. Each frame is scaled to the view's width. setProperties replaces the shown
 * values from a JSON string and resolves the clan icon. A cached file in the app's files directory
 * is used directly; otherwise a background download starts. The render loop later shows the
 * downloaded bitmap and stores it as that file, so later calls with the same URL read the file
 * instead.
 */
package com.lantatra.f4.bbm.an.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lantatra.f4.bbm.an.R;
import com.lantatra.f4.bbm.an.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header bar drawn on its own thread every 100 ms. It shows the clan icon, name, AP/BP/EX gauges
 * and the clan battle countdown. Fields are written by setProperties and read by the render thread
 * without synchronisation; only a downloaded icon and its file name are handed over under the
 * view's lock.
 */
public class HeaderSurfaceView extends SurfaceView implements SurfaceHolder.Callback,Runnable {
	/**
	 * Volatile so the render loop sees the change made in surfaceDestroyed or by a new surface's
	 * thread.
	 */
	private volatile Thread thread;
	private BitmapDrawable headerBase = (BitmapDrawable) getResources().getDrawable(R.drawable.header_base);
	private BitmapDrawable clanIcon;
	private BitmapDrawable gaugeBase = (BitmapDrawable) getResources().getDrawable(R.drawable.gauge_base);
	private ClipDrawable ap = (ClipDrawable) getResources().getDrawable(R.drawable.ap_clip);
	private ClipDrawable bp = (ClipDrawable) getResources().getDrawable(R.drawable.bp_clip);
	private ClipDrawable ex = (ClipDrawable) getResources().getDrawable(R.drawable.ex_clip);
	private BitmapDrawable abep = (BitmapDrawable) getResources().getDrawable(R.drawable.abep);
	private LevelListDrawable fontS = (LevelListDrawable) getResources().getDrawable(R.drawable.font_s);
	private BitmapDrawable back = (BitmapDrawable) getResources().getDrawable(R.drawable.back);
	private LevelListDrawable clanbattle = (LevelListDrawable) getResources().getDrawable(R.drawable.clanbattle);
	private LevelListDrawable fontG = (LevelListDrawable) getResources().getDrawable(R.drawable.font_g);
	private LevelListDrawable fontR = (LevelListDrawable) getResources().getDrawable(R.drawable.font_r);
	/**
	 * Indexed by clanbattleStatus - 1: status 1 uses fontG and status 2 uses fontR.
	 */
	private LevelListDrawable[] fonts = new LevelListDrawable[]{fontG, fontR};
	/**
	 * Header base width at the 160 dpi baseline; every x coordinate below is in this space, and
	 * the canvas is scaled by getWidth() / drawableWidth.
	 */
	private int drawableWidth;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String clanName = "";
	private boolean backable;
	private int currentAP;
	/**
	 * Maximums start at 1, the same default setProperties uses when a key is missing.
	 */
	private int maxAP = 1;
	private int currentBP;
	private int maxBP = 1;
	private int currentEX;
	private int maxEX = 1;
	private int clanbattleStatus = 1;
	/**
	 * Absolute end time in epoch milliseconds, compared against System.currentTimeMillis() for the
	 * countdown.
	 */
	private long clanbattleMillis;
	private	Bitmap clanBitmap = null; // クラン画像
	private String clanBitmapName = null; // クラン画像キャッシュファイル名
	
	public HeaderSurfaceView(final Context context, AttributeSet attrs) throws IOException {
		super(context, attrs);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		// Measuring at DENSITY_DEFAULT gives the same logical size on every device, because the
		// scale applied in run does the fitting.
		drawableWidth = headerBase.getBitmap().getScaledWidth(DisplayMetrics.DENSITY_DEFAULT);
		headerBase.setBounds(0,0,drawableWidth,headerBase.getBitmap().getScaledHeight(DisplayMetrics.DENSITY_DEFAULT));

		// A missing asset makes the constructor throw IOException; the stream is closed whether or
		// not decoding succeeds.
		InputStream asset = context.getAssets().open("clan_icon.png");
		try {
			clanIcon = new BitmapDrawable(getResources(), asset);
		} finally {
			asset.close();
		}
		// Centers the icon at the top; for example, a width of 640 and an icon 106 wide give left
		// 267 and right 373.
		clanIcon.setBounds((drawableWidth - clanIcon.getBitmap().getWidth()) / 2, 0,
				(drawableWidth + clanIcon.getBitmap().getWidth()) / 2, clanIcon.getBitmap().getHeight());

		paint.setColor(Color.WHITE);
		paint.setTextSize(20);
		paint.setTextAlign(Align.CENTER);

		gaugeBase.setBounds(2,5,gaugeBase.getBitmap().getScaledWidth(DisplayMetrics.DENSITY_DEFAULT)+2,gaugeBase.getBitmap().getScaledHeight(DisplayMetrics.DENSITY_DEFAULT)+5);
		// Gauges sit 25 pixels apart (AP at y 7, BP at 32, EX at 57), two pixels inside the gauge
		// base that starts at (2, 5).
		ap.setBounds(4,7,ap.getIntrinsicWidth()+4,ap.getIntrinsicHeight()+7);
		bp.setBounds(4,32,bp.getIntrinsicWidth()+4,bp.getIntrinsicHeight()+32);
		ex.setBounds(4,57,ex.getIntrinsicWidth()+4,ex.getIntrinsicHeight()+57);
		abep.setBounds(2,5,gaugeBase.getBitmap().getScaledWidth(DisplayMetrics.DENSITY_DEFAULT)+2,gaugeBase.getBitmap().getScaledHeight(DisplayMetrics.DENSITY_DEFAULT)+5);
		back.setBounds(0,7,back.getBitmap().getScaledWidth(DisplayMetrics.DENSITY_DEFAULT),back.getBitmap().getScaledHeight(DisplayMetrics.DENSITY_DEFAULT)+7);

		// The clan battle panel is 198 by 85 and aligned to the right edge.
		clanbattle.setBounds(drawableWidth - 198, 0, drawableWidth, 85);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread = null;
	}

	@Override
	public void run() {
		while (thread == Thread.currentThread()) {
			// アニメーション用のフレーム間隔(ミリ秒)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Canvas canvas = getHolder().lockCanvas();
			// A null canvas means the surface is not available; the frame is skipped and retried
			// after the next sleep.
			if (canvas == null) continue;
			float magnification = (float)getWidth() / drawableWidth;
			canvas.scale(magnification, magnification);
			// Clearing to transparent first keeps earlier frames from showing through the
			// translucent surface.
			canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// 背景
			headerBase.draw(canvas);
			// A downloaded icon is used once, written to the files directory as a JPEG under its
			// URL's last path segment, and then dropped. Later loads read that file in
			// setProperties.
			// The icon and its file name are taken together under the view's lock; the file is
			// written outside it.
			Bitmap bitmap;
			String bitmapName;
			synchronized (this) {
				bitmap = clanBitmap;
				bitmapName = clanBitmapName;
				//　クランアイコンキャッシュしたら一旦nullにする
				//　それ以後はキャッシュを使う
				clanBitmap = null;
			}
			if(bitmap != null) {
				clanIcon = new BitmapDrawable(bitmap);
				setBoundsClanIcon(clanIcon);
				
				File file = new File(getContext().getFilesDir(), bitmapName);
				// An existing cache file is never overwritten.
				if(!file.exists()) {
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(file);
						// A failed compress removes the file so no unreadable cache is left;
						// FileNotFoundException means the file could not be opened, so there is
						// nothing to remove.
						if (!bitmap.compress(CompressFormat.JPEG, 100, output)) {
							file.delete();
						}
						output.flush();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
						file.delete();
					} finally {
						if (output != null) {
							try {
								output.close();
							} catch (IOException e) {}
						}
					}
				}
			}
			// クランアイコン
			clanIcon.draw(canvas);
			// クラン名
			canvas.drawText(clanName, drawableWidth / 2, 68, paint);
			// ゲージ
			if (backable) {
				back.draw(canvas);
			} else {
				gaugeBase.draw(canvas);
				// ClipDrawable levels run 0 to 10000: currentAP 30 of maxAP 50 gives 6000, showing
				// 60 percent of the bar; a zero maximum shows an empty bar.
				ap.setLevel(maxAP != 0 ? currentAP * 10000 / maxAP : 0);
				ap.draw(canvas);
				bp.setLevel(maxBP != 0 ? currentBP * 10000 / maxBP : 0);
				bp.draw(canvas);
				// EX multiplies in long, so large EX values do not overflow before the division.
				ex.setLevel(maxEX != 0 ? (int)((long)currentEX * 10000 / maxEX) : 0);
				ex.draw(canvas);
				abep.draw(canvas);
				// Three digits are drawn right to left with leading zeros, 15 pixels apart: 45
				// draws 0, 4, 5 at x 60, 75, 90, and from 1000 up only the last three digits show.
				for (int i = 0, n = currentAP; i < 3; ++i, n /= 10) {
					fontS.setLevel(n % 10);
					fontS.setBounds(90 - i * 15, 7, 105 - i * 15, 25);
					fontS.draw(canvas);
				}
				// Maximum values use the same three-digit layout ending at x 150.
				for (int i = 0, n = maxAP; i < 3; ++i, n /= 10) {
					fontS.setLevel(n % 10);
					fontS.setBounds(150 - i * 15, 7, 165 - i * 15, 25);
					fontS.draw(canvas);
				}
				for (int i = 0, n = currentBP; i < 3; ++i, n /= 10) {
					fontS.setLevel(n % 10);
					fontS.setBounds(90 - i * 15, 32, 105 - i * 15, 50);
					fontS.draw(canvas);
				}
				for (int i = 0, n = maxBP; i < 3; ++i, n /= 10) {
					fontS.setLevel(n % 10);
					fontS.setBounds(150 - i * 15, 32, 165 - i * 15, 50);
					fontS.draw(canvas);
				}
				// Remaining EX is drawn without leading zeros and with as many digits as it has:
				// 1234 puts 4 at x 150 down to 1 at x 105, and 0 draws nothing.
				for (int i = 0, n = maxEX - currentEX; n != 0; ++i, n /= 10) {
					fontS.setLevel(n % 10);
					fontS.setBounds(150 - i * 15, 57, 165 - i * 15, 75);
					fontS.draw(canvas);
				}
			}
			// クランバトル
			clanbattle.setLevel(clanbattleStatus);
			clanbattle.draw(canvas);
			// Only statuses 1 and 2 show a countdown; other values just select the panel's level.
			if (clanbattleStatus >= 1 && clanbattleStatus < 3) {
				// Minutes left, rounded down and never negative. With 125 the digits come out as
				// 5, then 2 (125 / 10 = 12, 12 % 6), then 2 hours (12 / 6), then 0, drawn as
				// 02:05.
				int minutes = Math.max(0, (int)((clanbattleMillis - System.currentTimeMillis()) / 60000));
				// 分の１の位
				LevelListDrawable font = fonts[clanbattleStatus - 1];
				font.setLevel(minutes % 10);
				font.setBounds(611, 50, 630, 68);
				font.draw(canvas);
				// 分の10の位
				minutes /= 10;
				font.setLevel(minutes % 6);
				font.setBounds(591, 50, 610, 68);
				font.draw(canvas);
				// 時間の１の位
				minutes /= 6;
				font.setLevel(minutes % 10);
				font.setBounds(563, 50, 582, 68);
				font.draw(canvas);
				// 時間の10の位
				minutes /= 10;
				font.setLevel(minutes);
				font.setBounds(543, 50, 562, 68);
				font.draw(canvas);
			}
			getHolder().unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * ヘッダーの設定値を読み取ります。
	 * @param str ヘッダーの設定値（JSON形式）
	 * @throws JSONException JSON解析時に例外
	 */
	public void setProperties(String str) throws JSONException {
		// Each call replaces every value field, and a missing key resets it to its default: an
		// empty name, zero current values, maximums of 1 and status 1. backable is true only for
		// 1.
		JSONObject json = new JSONObject(str);
		clanName = json.optString("clanName");
		backable = json.optInt("backable") == 1;
		currentAP = json.optInt("currentAP");
		maxAP = json.optInt("maxAP", 1);
		currentBP = json.optInt("currentBP");
		maxBP = json.optInt("maxBP", 1);
		currentEX = json.optInt("currentEX");
		maxEX = json.optInt("maxEX", 1);
		clanbattleStatus = json.optInt("clanbattleStatus", 1);
		clanbattleMillis = json.optLong("clanbattleMillis");
		///// クランアイコン ////////
		String icon = json.optString("clanIcon");
		Logger.i("clanIconStr: " + icon);
		String fileName = StringUtils.substringAfterLast(icon, "/");
		File file = new File(getContext().getFilesDir(), fileName);
		Logger.i("clanIcon file.getAbsolutePath(): " + file.getAbsolutePath());
		// A cached file is loaded at once; if it cannot be decoded, the bitmap is null and
		// setBoundsClanIcon falls back to its fixed box.
		if(file.exists()) {
			clanIcon = new BitmapDrawable(getResources(), file.getAbsolutePath());
			setBoundsClanIcon(clanIcon);
		} else {
			//　クランアイコンを別スレッドで取ってくる
			downloadClanIcon(icon);
		}
	}
	/**
	 * Centers a decoded bitmap as the constructor does, or uses a fixed 106 by 82 box at x 10 when
	 * there is no bitmap.
	 */
	private void setBoundsClanIcon(BitmapDrawable drawable) {
		Bitmap bitmap = drawable.getBitmap(); 
		if(bitmap == null) {
			drawable.setBounds(10, 0, 116, 82);
		} else {
			drawable.setBounds((drawableWidth - bitmap.getWidth()) / 2, 0,
					(drawableWidth + bitmap.getWidth()) / 2, bitmap.getHeight());
		}
	}
	private void downloadClanIcon(final String iconUrl) {
		// The download runs off the UI thread. onPostExecute hands the bitmap and the file name of
		// its URL to the render thread through the clanBitmap and clanBitmapName fields.
		AsyncTask<Builder, Void, Bitmap> httpTask = new AsyncTask<Builder, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Builder... uri) {
				return getBitmap(iconUrl);
			}
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed download leaves the shown icon as it is; since no file was written, the
				// next setProperties with the same URL tries again.
				if(bitmap != null) {
					// onPostExecute runs on the main thread, so both fields are set together under
					// the same lock that run takes.
					synchronized (HeaderSurfaceView.this) {
						clanBitmapName = StringUtils.substringAfterLast(iconUrl, "/");
						clanBitmap =  bitmap;
					}
				}
			}
		};
		httpTask.execute((Uri.Builder)null);
	}
	/**
	 * Reads the whole response into memory in 1024-byte chunks and decodes it. Any failure,
	 * including an error status that makes getInputStream throw, is printed and yields null.
	 */
	private Bitmap getBitmap(String strUrl) {
		byte[] data = null;
		URL url = null;
		byte[] byteBuffer = new byte[1024];
		int size = -1;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		HttpURLConnection con = null;
		Bitmap bitmap = null;
		try {
			url = new URL(strUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			is = con.getInputStream();
			bos = new ByteArrayOutputStream();
			while ((size = is.read(byteBuffer)) != -1) {
				bos.write(byteBuffer, 0, size);
			}
			data = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null)
					con.disconnect();
				if (is != null)
					is.close();
				if (bos != null)
					bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// decodeByteArray returns null for bytes it cannot decode as an image, which the caller
		// treats like a failed download.
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}

}
