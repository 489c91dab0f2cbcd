/*
 * Draws a busy spinner of twelve rounded grey bars around the view's centre and rotates it in 30°
 * steps, one full turn per second. Each onDraw posts a Runnable that calls invalidate about 33 ms
 * later, so the view keeps redrawing itself at roughly 30 frames a second.
 */
package com.lantatra.f4.bbm.an.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Busy状態インジケータView.
 */
public class ActivityIndicatorView extends View {
	final long duration = 1000;
	final int lineWidth = 8;
	final float offsetRatio = 0.5f; // x軸方向の始点
	final int most_dark_color = 0x3C; // 表示色の最も暗い値を決める。
	final int corner = lineWidth / 2; // 丸み
	final int interval = 1 * 1000 / 30; // 描画間隔 30fpsで動かす
	private RectF rect;
	private long moviestart = 0;
	private Paint paint = new Paint();
	private Runnable invalidator = new Runnable() {
		public void run() {
			invalidate();
		}
	};

	public ActivityIndicatorView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);// clear lines
		super.onDraw(canvas);
		long now = android.os.SystemClock.uptimeMillis();
		if (moviestart == 0) { // 開始書き込み時間設定
			moviestart = now;
		}
		// 描画開始を設定
		int relTime = (int) ((now - moviestart) % duration);
		// The time within the current second maps to 0–359°, and start_rad snaps down to a
		// multiple of 30, so the spinner jumps one bar at a time; for example, relTime 450 gives
		// rad 162 and start_rad 150.
		int rad = (int) (relTime * 360 / duration);
		int start_rad = rad - (rad % 30);

		// 描画座標のセンター
		int center_x = getWidth() / 2;
		int center_y = getHeight() / 2;

		if (rect == null) {
			// The bar rectangle is built only on the first draw, so it keeps that first size. With
			// width 200 it runs from x=150 (centre plus a quarter of the width) to the right edge,
			// 8 px tall.
			rect = new RectF(center_x + (getWidth() / 2 * offsetRatio), center_y - (lineWidth / 2), getWidth(), center_y + (lineWidth / 2));
		}

		// ラインの描画
		canvas.rotate(start_rad, center_x, center_y); // 最初にまとめて回転を行う。
		for (int r = 0; r < 360; r = r + 30) {
			// r=0 gives c=195 (grey 255) and r=330 gives c=16 (grey 76).
			int c = (360 - r) * (255 - most_dark_color) / 360;// 初回が一番dark、最終が一番light。
			// The rotation is applied before each bar, so the first bar is drawn 30°
			// counter-clockwise of start_rad.
			canvas.rotate(-360 / 12, center_x, center_y);
			paint.setColor(Color.rgb(c + most_dark_color, c + most_dark_color, c + most_dark_color));
			paint.setStrokeWidth(lineWidth);
			canvas.drawRoundRect(rect, corner, corner, paint);
		}
		// もう一回。
		postDelayed(invalidator, interval);
	}

}
