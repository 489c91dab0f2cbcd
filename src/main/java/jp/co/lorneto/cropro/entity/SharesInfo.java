/*
 * Holds an immutable triple of advertising ID, pid and cpn. The triple is built either from the
 * device's advertising ID or from stored JSON, and it leaves either as JSON or as a form-encoded
 * body through RequestParams.getSharesInfoParams. Both factories return null rather than throwing.
 * toJson and createWithJson use the same keys (ad, pid, cpn), so a round trip rebuilds an equal
 * object.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SharesInfo {
	private final String ad;
	private final String pid;
	private final String cpn;
	
	private SharesInfo(String ad, String pid, String cpn) {
		this.ad = ad;
		this.pid = pid;
		this.cpn = cpn;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof SharesInfo) {
			SharesInfo other = (SharesInfo) o;
			// True only when all three fields are non-null and pairwise equal; arguments of other
			// types fall back to Object identity.
			return (ad != null && ad.equals(other.ad) &&
					pid != null && pid.equals(other.pid) &&
					cpn != null && cpn.equals(other.cpn));
		}
		else {
			return super.equals(o);
		}
	}
	
	@Override
	public int hashCode() {
		StringBuffer sb = new StringBuffer();
		// Null fields append as the text "null", and equal objects give the same concatenation and
		// therefore the same hash.
		sb.append(ad).append(pid).append(cpn);
		return sb.toString().hashCode();
	}
	// ゲッタ
	public String getAd() {
		return ad;
	}
	public String getPid() {
		return pid;
	}
	public String getCpn() {
		return cpn;
	}
	// その他メソッド
	public boolean isValid() {
		return true;
	}
	
	public String toJson() {
		JSONObject json = new JSONObject();
		String jsonText = null;
		try {
			json.put("ad", ad);
			json.put("pid", pid);
			json.put("cpn", cpn);
			jsonText = json.toString();
		} catch (JSONException e) {
			
		}
		return jsonText;
	}
	
	public String createFormData(String consumerKey) {
		return RequestParams.getSharesInfoParams(consumerKey, ad, pid, cpn);
	}

	
	public static class Factory {
		public static SharesInfo createWithIds(Context context, String pid, String cpn) {
			SharesInfo sharesInfo = null;
			try {
				// Any exception from the Play services lookup, such as services being unavailable,
				// skips construction and leaves the result null.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				String ad = adInfo.getId();
				sharesInfo = new SharesInfo(ad, pid, cpn);
			} catch (Exception e) {
				// こけたらreturn null のまま
			}

			return sharesInfo;
		}
		
		public static SharesInfo createWithJson(String jsonString) {
			SharesInfo sharesInfo = null;
			if (jsonString != null) {
				try {
					JSONObject json = new JSONObject(jsonString);
					// getString throws JSONException for a missing key, which is caught below and
					// also yields null.
					String ad = json.getString("ad");
					String pid = json.getString("pid");
					String cpn = json.getString("cpn");
							
					if (ad != null && pid != null && cpn != null) {
						sharesInfo = new SharesInfo(ad, pid, cpn);
					}
				} catch (JSONException e) {
				}
			}
			return sharesInfo;
		}
	}
}
