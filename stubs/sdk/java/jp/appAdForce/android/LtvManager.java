// Stand-in for F.O.X ad measurement (LtvManager): keeps each LTV conversion id with its params in a
// static list so a run can show what the app reported; nothing is sent anywhere.
package jp.appAdForce.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LtvManager {
	/** One entry per sendLtvConversion. */
	public static final List<Conversion> SENT = new CopyOnWriteArrayList<Conversion>();

	/** A sent LTV conversion: its id and the params added before it was sent. */
	public static final class Conversion {
		public final int id;
		public final Map<String, String> params;

		Conversion(int id, Map<String, String> params) {
			this.id = id;
			this.params = params;
		}

		@Override
		public String toString() {
			return id + " " + params;
		}
	}

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public LtvManager(AdManager adManager) {
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public void addParam(String key, int value) {
		params.put(key, String.valueOf(value));
	}

	/** Records the conversion with the params added so far, then starts a fresh set of params. */
	public void sendLtvConversion(int id) {
		SENT.add(new Conversion(id, Collections.unmodifiableMap(new LinkedHashMap<String, String>(params))));
		params.clear();
	}
}
