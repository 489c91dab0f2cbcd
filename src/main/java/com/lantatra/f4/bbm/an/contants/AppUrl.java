package com.lantatra.f4.bbm.an.contants;

/**
 * Pages of the game server; Misc.url and Misc.sslUrl put each path under the server base.
 */
public enum AppUrl {
	/**
	 * Paths sit under the server base. PushNotificationRegisterPage is requested as
	 * /bb/push_register.
	 */
	INIT_URL("top"),
	LoginPage("login"),
	RewardNotificationPage("reward"),
	PurchaseFinishedPage("purchase_finished"),
	PushNotificationRegisterPage("push_register"),
	ClanConflictNotificationCheckPage("clacon_check"),
	CheckAdditionalImageFilePage("image_check");

	public final String path;

	private AppUrl(String path) {
		this.path = path;
	}
}
