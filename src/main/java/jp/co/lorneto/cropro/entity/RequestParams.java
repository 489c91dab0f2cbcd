package jp.co.lorneto.cropro.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.lorneto.cropro.util.Tools;

/**
 * Static builders for application/x-www-form-urlencoded request bodies. Each pair is joined as
 * key=value, pairs by '&', and every method returns null when UTF-8 encoding is reported
 * unsupported.
 */
public class RequestParams {

	/**
	 * Creates event parameters for request body.
	 * @param consumerKey
	 * @param adid
	 * @param tracking
	 * @param uuid	
	 * @param created_at
	 * @return encoded parameter string, or null if encoding fails.
	 */
	public static String getEventParams(String consumerKey, String adid, Boolean tracking, String uuid, long created_at){
		// A null String argument makes URLEncoder.encode throw NullPointerException, which the
		// UnsupportedEncodingException catch does not handle, so callers must pass non-null
		// values.
		StringBuilder sbResult = new StringBuilder();
		// Pair order is fixed here, and Tools.calcCnonce() is called once per body, so each call
		// may get a different cnonce.
		try {
			// adid
			sbResult.append(URLEncoder.encode("adid", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(adid, "UTF-8"));
			// tracking
			sbResult.append("&")
					.append(URLEncoder.encode("tracking", "UTF-8"))
					.append("=")
					.append(tracking ? 1 : 0);
			// uuid
			sbResult.append("&")
					.append(URLEncoder.encode("uuid", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(uuid, "UTF-8"));
			// created_at
			sbResult.append("&")
					.append(URLEncoder.encode("created_at", "UTF-8"))
					.append("=")
					.append(created_at);
			// platform
			sbResult.append("&")
					.append(URLEncoder.encode("platform", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode("android", "UTF-8"));
			// cnonce
			sbResult.append("&")
					.append(URLEncoder.encode("cnonce", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));
			// consumer_key
			sbResult.append("&")
					.append(URLEncoder.encode("consumer_key", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(consumerKey, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// A partly built body is discarded rather than returned, so callers must check for
			// null.
			return null;
		}
		// Example: adid "a b", tracking true, uuid "u", created_at 5 gives
		// "adid=a+b&tracking=1&uuid=u&created_at=5&platform=android&cnonce=...&consumer_key=...".
		return sbResult.toString();
	}
	
	/**
	 * Creates getconfiginfo parameters for request body.
	 * @param consumerKey
	 * @param adid
	 * @param fingerPrint
	 * @param country
	 * @param pid
	 * @return encoded parameter string, or null if encoding fails.
	 */
	public static String getConfigInfoParams(String consumerKey, String adid, String fingerPrint, String country, String pid){

		// Unlike the event body, fingerprint comes first and sdk_version is sent as a literal
		// "3.0.0".
		StringBuilder sbResult = new StringBuilder();
		try {
			// fingerprint
			sbResult.append(URLEncoder.encode("fingerprint", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(fingerPrint, "UTF-8"));
			// adid
			sbResult.append("&")
					.append(URLEncoder.encode("adid", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(adid, "UTF-8"));
			// platform
			sbResult.append("&")
					.append(URLEncoder.encode("platform", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode("android", "UTF-8"));
			// country
			sbResult.append("&")
					.append(URLEncoder.encode("country", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(country, "UTF-8"));
			// sdk_version
			sbResult.append("&")
					.append(URLEncoder.encode("sdk_version", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode("3.0.0", "UTF-8"));
			// cnonce
			sbResult.append("&")
					.append(URLEncoder.encode("cnonce", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));
			// pid
			sbResult.append("&")
					.append(URLEncoder.encode("pid", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(pid, "UTF-8"));
			// consumer_key
			sbResult.append("&")
					.append(URLEncoder.encode("consumer_key", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(consumerKey, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return sbResult.toString();
	}
	
	/**
	 * Creates purchase parameters for request body.
	 * @param consumerKey
	 * @param fingerPrint
	 * @param purchase
	 * @param currency
	 * @return encoded parameter string, or null if encoding fails.
	 */
	public static String getPurchaseInfoParams(String consumerKey, String fingerPrint, Double purchase, String currency){
		// No consumer_key goes last in this body; a null purchase is sent as the text "null" by
		// String.valueOf.
		StringBuilder sbResult = new StringBuilder();
		try {
			// fingerprint
			sbResult.append(URLEncoder.encode("fingerprint", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(fingerPrint, "UTF-8"));
			// consumer_key
			sbResult.append("&")
					.append(URLEncoder.encode("consumer_key", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(consumerKey, "UTF-8"));
			// purchase
			sbResult.append("&")
					.append(URLEncoder.encode("purchase", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(String.valueOf(purchase), "UTF-8"));
			// currency
			sbResult.append("&")
					.append(URLEncoder.encode("currency", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(currency, "UTF-8"));
			// cnonce
			sbResult.append("&")
					.append(URLEncoder.encode("cnonce", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return sbResult.toString();
	}
	
	/**
	 * Creates create shares data parameters for request body.
	 * @param consumerKey
	 * @param ad
	 * @param pid
	 * @param cpn
	 * @return encoded parameter string, or null if encoding fails.
	 */
	public static String getSharesInfoParams(String consumerKey, String ad, String pid, String cpn){
		
		// Same layout as the event body; the ad, pid and cpn values come from
		// SharesInfo.createFormData.
		StringBuilder sbResult = new StringBuilder();
		try {
			// ad
			sbResult.append(URLEncoder.encode("ad", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(ad, "UTF-8"));
			// pid
			sbResult.append("&")
					.append(URLEncoder.encode("pid", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(pid, "UTF-8"));
			// cpn
			sbResult.append("&")
					.append(URLEncoder.encode("cpn", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(cpn, "UTF-8"));
			// cnonce
			sbResult.append("&")
					.append(URLEncoder.encode("cnonce", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));
			// consumer_key
			sbResult.append("&")
					.append(URLEncoder.encode("consumer_key", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(consumerKey, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return sbResult.toString();
	}
	
}
