/*
 * Draws a five-slot footer bar on a translucent surface placed above other views, redrawn every
 * 100 ms by a thread started when the surface is created. Slots are laid out in a 640 by 88
 * logical space that is scaled to the view's width. setProperties decides which slot is
 * highlighted and which slots carry a large or small badge with text. The render thread reads
 * those fields on its next frame without locking.
 */
package com.lantatra.f4.bbm.an.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lantatra.f4.bbm.an.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FooterSurfaceView extends SurfaceView implements SurfaceHolder.Callback,Runnable {
	private volatile Thread thread;
	/**
	 * Ends as the total logical width of all slots (5 × 128 = 640) and sets the frame scale.
	 */
	private int offset;
	private int[] drawableIds = new int[]{
			R.drawable.mypage,R.drawable.quest,
			R.drawable.gacha,R.drawable.border,
			R.drawable.menu
	};
	private LevelListDrawable[] drawables = new LevelListDrawable[drawableIds.length];
	private int touchedIndex = -1;
	private BitmapDrawable infoM = (BitmapDrawable) getResources().getDrawable(R.drawable.info_m);
	private BitmapDrawable infoS = (BitmapDrawable) getResources().getDrawable(R.drawable.info_s);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] infoTypes = new int[drawableIds.length];
	private String[] infoTexts = new String[drawableIds.length];

	public FooterSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		for (int i = 0; i < drawables.length; ++i) {
			drawables[i] = (LevelListDrawable)getResources().getDrawable(drawableIds[i]);
			drawables[i].setLevel(0);
			// Arguments are evaluated left to right, so slot 0 gets 0 to 128, slot 1 gets 128 to
			// 256, and offset finishes at 640.
			drawables[i].setBounds(offset, 0, offset += 128, 88);
		}
		paint.setColor(Color.WHITE);
		paint.setTextSize(20);
		paint.setTextAlign(Align.CENTER);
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
		// Clearing the thread field is what ends the render loop (as does a new surface's thread
		// replacing it); the loop may still draw one more frame.
		thread = null;
	}

	@Override
	public void run() {
		while (thread == Thread.currentThread()) {
			// アニメーション用のフレーム間隔(ミリ秒)
			try {
				// An interrupt is only printed; the loop ends only when the thread field changes.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Canvas canvas = getHolder().lockCanvas();
			if (canvas == null) continue;
			// Example: a view 1080 pixels wide gives 1080 / 640 = 1.6875.
			float magnification = (float)getWidth() / offset;
			canvas.scale(magnification, magnification);
			
			for (int i = 0; i < drawables.length; ++i) {
				// Level 1 is the touched look and level 0 the normal one.
				drawables[i].setLevel(i == touchedIndex ? 1 : 0);
				drawables[i].draw(canvas);
				if (infoTypes[i] == 1) {	// 大きい
					// Type 1 is a 116-pixel badge at the slot's left with text centered at +58;
					// type 2 is a 50-pixel badge at its right (+78) with text centered at +103;
					// any other type draws no badge.
					infoM.setBounds(i * 128, 0, i * 128 + 116, 50);
					infoM.draw(canvas);
					canvas.drawText(infoTexts[i], i * 128 + 58, 32, paint);
				} else if (infoTypes[i] == 2) {	// 小さい
					infoS.setBounds(i * 128 + 78, 0, i * 128 + 128, 50);
					infoS.draw(canvas);
					canvas.drawText(infoTexts[i], i * 128 + 103, 32, paint);
				}
			}
			getHolder().unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * フッターの設定値を読み取ります。
	 * @param str フッターの設定値（JSON形式）
	 * @throws JSONException JSON解析時に例外
	 */
	public void setProperties(String str) throws JSONException {
		JSONObject json   = new JSONObject(str);
		// Without touchedIndex no slot is highlighted.
		touchedIndex = json.optInt("touchedIndex", -1);
		JSONArray info = json.optJSONArray("info");
		if (info != null) {
			// Entries past the fifth are ignored and slots without an entry keep their earlier
			// badge; a missing text or type becomes an empty string or 0, which hides the badge.
			int count = Math.min(info.length(), infoTexts.length);
			for (int i = 0; i < count; ++i) {
				// A non-object entry throws here, after the earlier slots have already been
				// updated.
				JSONObject infoEntry = info.getJSONObject(i);
				infoTexts[i] = infoEntry.optString("text");
				infoTypes[i] = infoEntry.optInt("type");
			}
		}
	}
}
