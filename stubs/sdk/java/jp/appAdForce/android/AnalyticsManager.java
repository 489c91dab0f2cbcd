// Stand-in for F.O.X ad measurement (AnalyticsManager): keeps session starts and events the app
// reports in static lists so a run can show them; nothing is sent anywhere.
package jp.appAdForce.android;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsManager {
	/** One entry per sendStartSession: the class name of the context that started it. */
	public static final List<String> SESSIONS = new CopyOnWriteArrayList<String>();
	/** One map per sendEvent: name, orderId, sku, itemName, price, quantity. */
	public static final List<Map<String, Object>> EVENTS = new CopyOnWriteArrayList<Map<String, Object>>();

	private AnalyticsManager() {
	}

	public static void sendStartSession(Context context) {
		SESSIONS.add(context.getClass().getName());
	}

	public static void sendEvent(Context context, String name, String orderId, String sku, String itemName,
			double price, int quantity) {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("name", name);
		event.put("orderId", orderId);
		event.put("sku", sku);
		event.put("itemName", itemName);
		event.put("price", price);
		event.put("quantity", quantity);
		EVENTS.add(Collections.unmodifiableMap(event));
	}
}
