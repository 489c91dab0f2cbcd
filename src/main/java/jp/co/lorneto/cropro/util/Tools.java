/*
 * Builds HMAC-SHA256 request signatures and random nonces, both Base64-encoded, and checks for an
 * active network connection.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing, nonces and the network check shared by the senders.
 */
public class Tools {
	private static final String ENCODING = "UTF-8";

	/**
	 * Fills 65536 bytes from SecureRandom and returns their SHA-256 digest in Base64, or null when
	 * SHA-256 is unavailable. The result is not trimmed, so it keeps the line break that
	 * Base64.DEFAULT appends.
	 */
	public static String calcCnonce() {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ignored) {
			return null;
		}
		md.reset();

		SecureRandom random = new SecureRandom();
		byte[] rand = new byte[65536];
		random.nextBytes(rand);

		return Base64.encodeToString(md.digest(rand), Base64.DEFAULT);
	}

	public static String calcSignature(byte[] consumerSecret, String body) throws Exception {
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		SecretKeySpec secret_key = new SecretKeySpec(consumerSecret, "HmacSHA256");
		sha256_HMAC.init(secret_key);

		// The body's UTF-8 bytes are signed, and trim removes the line break that Base64.DEFAULT
		// adds.
		return Base64.encodeToString(sha256_HMAC.doFinal(body.getBytes(ENCODING)), Base64.DEFAULT).trim();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// False when there is no active network at all.
		return (netInfo != null && netInfo.isConnected());
	}
}
