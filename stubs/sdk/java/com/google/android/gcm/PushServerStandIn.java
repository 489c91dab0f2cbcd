// Stand-in for Google's push (GCM) server: asked to register, it makes a new registration id and
// hands it to the app's GCMIntentService the way GCM does, with a REGISTRATION intent. The ids it
// gave out are kept in ISSUED.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServerStandIn {
	/** Registration ids given out, in order. */
	public static final List<String> ISSUED = new CopyOnWriteArrayList<String>();

	private PushServerStandIn() {
	}

	/**
	 * senderIds are ignored, and every call gets a fresh id.
	 */
	static void register(Context context, String... senderIds) {
		String id = "APA91-" + UUID.randomUUID();
		ISSUED.add(id);
		String pkg = context.getPackageName();
		context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.setClassName(pkg, pkg + ".GCMIntentService")
				.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id));
	}
}
