// Stand-in for Noah (ads and rewards service): connecting always succeeds, answers go to the
// listeners on the main thread, the banner is a plain coloured view, and there are no rewards
// and no offers. Committed action ids are kept in a static list so a run can show them.
package jp.noahapps.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Noah {
	private static final int SUCCESS = 900;
	private static final int FAILURE = 901;
	private static final int UNCONNECTED = 800;

	public interface OnBannerListener {
		void onBanner(int result);
	}

	public interface OnBannerViewListener {
		void onBannerView(int result, View view);
	}

	public interface OnCommittedListener {
		void onCommit(int result, String actionId);
	}

	public interface OnConnectedListener {
		void onConnect(int result);
	}

	public interface OnRewardViewListener {
		void onRewardView(int result, View view);
	}

	public interface OnGUIDListener {
		void onGUID(int result);
	}

	/** Action ids committed while connected, in order. */
	public static final List<String> COMMITTED = new CopyOnWriteArrayList<String>();

	private static final String NOAH_ID = UUID.randomUUID().toString();

	private static volatile OnBannerListener bannerListener;
	private static volatile OnBannerViewListener bannerViewListener;
	private static volatile OnCommittedListener committedListener;
	private static volatile OnConnectedListener connectedListener;
	private static volatile OnRewardViewListener rewardViewListener;
	private static volatile OnGUIDListener guidListener;

	private static volatile boolean connected;
	private static volatile Context context;
	private static volatile View banner;

	private Noah() {
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static void setOnBannerListener(OnBannerListener listener) {
		bannerListener = listener;
	}

	public static void setOnBannerViewListener(OnBannerViewListener listener) {
		bannerViewListener = listener;
	}

	public static void setOnCommittedListener(OnCommittedListener listener) {
		committedListener = listener;
	}

	public static void setOnConnectedListener(OnConnectedListener listener) {
		connectedListener = listener;
	}

	public static void setOnRewardViewListener(OnRewardViewListener listener) {
		rewardViewListener = listener;
	}

	public static void setOnGUIDListener(OnGUIDListener listener) {
		guidListener = listener;
	}

	public static boolean isConnect() {
		return connected;
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void connect(Context ctx, String appId, String secretKey, int mode, String offerId) {
		connect(ctx, appId, secretKey, mode);
	}

	public static void connect(Context ctx, String appId, String secretKey, int mode) {
		context = ctx;
		connected = true;
		post(new Runnable() {
			public void run() {
				OnConnectedListener l = connectedListener;
				if (l != null) {
					l.onConnect(SUCCESS);
				}
			}
		});
	}

	public static void setGUID(String guid) {
		final int result = connected ? SUCCESS : UNCONNECTED;
		post(new Runnable() {
			public void run() {
				OnGUIDListener l = guidListener;
				if (l != null) {
					l.onGUID(result);
				}
			}
		});
	}

	public static void commit(final String actionId) {
		final int result = connected ? SUCCESS : UNCONNECTED;
		if (result == SUCCESS) {
			COMMITTED.add(String.valueOf(actionId));
		}
		post(new Runnable() {
			public void run() {
				OnCommittedListener l = committedListener;
				if (l != null) {
					l.onCommit(result, actionId);
				}
			}
		});
	}

	/** There is no offer screen here, so nothing is shown. */
	public static void startOfferActivity(String guid, int mode) {
	}

	public static int getRewardNum() {
		return 0;
	}

	public static void setRewardEffect(int effect) {
	}

	/** With no rewards there is no reward view: the listener is told FAILURE. */
	public static void getRewardView() {
		post(new Runnable() {
			public void run() {
				OnRewardViewListener l = rewardViewListener;
				if (l != null) {
					l.onRewardView(FAILURE, null);
				}
			}
		});
	}

	public static boolean getOfferFlag() {
		return false;
	}

	public static boolean hasNewOffer() {
		return false;
	}

	public static void setBannerEffect(int effect) {
	}

	/** A plain banner view once connected, null before. */
	public static View getBanner(int size) {
		Context ctx = context;
		if (!connected || ctx == null) {
			return null;
		}
		TextView view = new TextView(ctx);
		view.setText("Noah");
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(0x20, 0x60, 0xa0));
		view.setGravity(Gravity.CENTER);
		banner = view;
		return view;
	}

	public static void closeBanner() {
		View view = banner;
		banner = null;
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public static void onPause() {
	}

	public static String getNoahID() {
		return NOAH_ID;
	}

	/** Back to unconnected, with no banner and no kept commits (for tests). */
	public static void reset() {
		connected = false;
		context = null;
		banner = null;
		COMMITTED.clear();
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
