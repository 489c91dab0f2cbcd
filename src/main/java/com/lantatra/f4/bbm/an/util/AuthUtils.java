/*
 * Holds a single authentication token in one static field shared by the whole process; the getter
 * returns it trimmed, or null when it was never set.
 */
package com.lantatra.f4.bbm.an.util;

public class AuthUtils {
	private static String authToken;

	/**
	 * 認証トークンを返す.
	 * 
	 * @return 認証トークン
	 */
	public static String getAuthToken() {
		if (authToken == null) {
			return authToken;
		}

		return authToken.trim();
	}

	/**
	 * 認証トークンを設定する.
	 * 
	 * @param authToken
	 *            認証トークン
	 */
	public static void setAuthToken(String authToken) {
		AuthUtils.authToken = authToken;
	}
}
