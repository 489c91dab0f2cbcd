package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.view.FooterSurfaceView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.StandInServers;

/** Job 11: the page's header and footer JSON drawn by the overlay views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h960dp-mdpi", shadows = HeaderFooterTest.Display.class)
public class HeaderFooterTest {
	/** The display's part: a surface whose posted frames can be read back. */
	@Implements(SurfaceView.class)
	public static class Display extends ShadowSurfaceView {
		/**
		 * Every frame is 640x100, so pixel and shows may only read coordinates inside that size.
		 */
		private final Bitmap back = Bitmap.createBitmap(640, 100, Bitmap.Config.ARGB_8888);
		private Bitmap shown;
		/**
		 * Volatile because the render thread writes it while the test thread polls it.
		 */
		volatile Thread drawer;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				drawer = Thread.currentThread();
				return new Canvas(back);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// The copy is taken before publishing, so the test reads a finished frame while
				// the render thread draws the next one into back.
				Bitmap frame = back.copy(Bitmap.Config.ARGB_8888, false);
				// Uses the same monitor as the synchronized pixel method, so a reader sees either
				// the old frame or the new one.
				synchronized (Display.this) {
					shown = frame;
				}
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		/**
		 * Gives 0 until the first frame is posted, so a wait for a colour keeps polling instead of
		 * failing.
		 */
		synchronized int pixel(int x, int y) {
			return shown == null ? 0 : shown.getPixel(x, y);
		}

		void create() {
			// Calls each registered callback on the calling thread, as if the surface had been
			// created.
			holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
		}

		void destroy() {
			holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
		}
	}

	/** Whether the last frame shows each opaque pixel of the image, its top left at (left, top). */
	private static boolean shows(Display display, int drawableId, int left, int top) {
		// Only fully opaque pixels of the drawable are compared, so transparent or soft edges are
		// ignored; the first mismatch returns false.
		Bitmap image = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawableId);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int c = image.getPixel(x, y);
				if (Color.alpha(c) == 0xff && display.pixel(left + x, top + y) != c) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean red(int c) {
		// The loose thresholds accept any strongly red pixel, e.g. 0xffc02020 passes and
		// 0xffc08020 fails on green.
		return Color.red(c) > 0xa0 && Color.green(c) < 0x60 && Color.blue(c) < 0x60;
	}

	@Test
	public void pageJsonIsDrawnAndClanIconCachedOnce() throws Exception {
		StandInServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.webView1);
		// Waits until the web view has been given the top page data, so the activity is fully set
		// up.
		Device.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
		Display header = Shadow.extract(activity.findViewById(R.id.headerSurfaceView));
		Display footer = Shadow.extract(activity.findViewById(R.id.footerSurfaceView));
		// The surfaces must exist before the updates below, or the views have nothing to draw on.
		header.create();
		footer.create();

		MainActivity.JSObject android = (MainActivity.JSObject) shadowOf(web).getJavascriptInterface("android");
		// clan battle (status 1) in 125 minutes and some seconds
		long battle = System.currentTimeMillis() + 125 * 60000 + 45000;
		String json = "{\"currentAP\":30,\"maxAP\":60,\"clanbattleMillis\":" + battle
				+ ",\"clanIcon\":\"http://web2.app.example/bb/clan_icon/c1.png\"}";
		android.updateHeader(json);
		android.updateFooter("{\"touchedIndex\":1}");
		File icon = new File(activity.getFilesDir(), "c1.png");
		// Drawing and the icon download run on other threads, so the test waits until the icon
		// file is in the files directory and the header shows red at (320, 32).
		Device.runUntil(() -> icon.exists() && red(header.pixel(320, 32)), 20000);
		// AP 30 of 60: the gauge is green over its left half (x 4..84), dark beyond the digits
		assertEquals(0xff30c030, header.pixel(30, 16));
		// x 112 is past the gauge's end at 84 and past the digits.
		assertEquals(0xff141414, header.pixel(112, 16));
		// digits: the 3 of AP 030; countdown 02:05 in the green font: 5 minutes, 2 hours
		assertTrue(shows(header, R.drawable.font_s_3, 75, 7));
		assertTrue(shows(header, R.drawable.font_g_5, 611, 50));
		assertTrue(shows(header, R.drawable.font_g_2, 563, 50));
		// tab 1 (quest) touched, tab 0 (mypage) not
		Device.runUntil(() -> shows(footer, R.drawable.quest_touchstart, 128, 0), 10000);
		assertTrue(shows(footer, R.drawable.mypage_touchend, 0, 0));

		// The same icon URL a second time must be served from the saved file.
		android.updateHeader(json);
		CountDownLatch earlierTasksDone = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once this countDown runs, every
		// AsyncTask queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(earlierTasksDone::countDown);
		assertTrue(earlierTasksDone.await(20, TimeUnit.SECONDS));
		// One request in all means the second update did not download the icon again.
		assertEquals(1, StandInServers.requestsTo("/clan_icon/c1.png").size());
		header.destroy();
		footer.destroy();
	}

	@Test
	public void footerSurfaceRecreatedEndsTheOldRenderThread() throws Exception {
		// The view is built without an activity; the configured shadow makes Shadow.extract return
		// a Display.
		Display footer = Shadow.extract(new FooterSurfaceView(RuntimeEnvironment.getApplication(), null));
		footer.create();
		// drawer is set when the render thread first locks the canvas.
		Device.runUntil(() -> footer.drawer != null, 10000);
		Thread first = footer.drawer;
		// the surface goes and comes straight back, as when the footer is hidden and shown again
		footer.destroy();
		footer.create();
		// The old thread must end after its surface is destroyed, even though a new surface is
		// created straight away.
		first.join(5000);
		assertFalse(first.isAlive());
		footer.destroy();
	}
}
