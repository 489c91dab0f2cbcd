/*
 * Models one advertising-ID snapshot: the Play services advertising ID, whether ad tracking is
 * allowed, a random UUID and the creation time in Unix seconds. Factory builds an instance in
 * three ways: from Play services, from stored JSON, or from raw values. toJson writes the same
 * four keys that createWithJson reads back, so an event survives a round trip through storage.
 * createFormData turns the event into the URL-encoded POST body, adding the platform, a fresh
 * cnonce and the consumer key.
 */
package jp.co.lorneto.cropro;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import jp.co.lorneto.cropro.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
  public static class Factory {
    /**
     * Returns null if the Play services lookup throws anything, so callers must null-check.
     * created_at is truncated to seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
     */
    public static Event createWithIds(Context context) {
      Event data = null;

      try {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

        String adid = info.getId();
        boolean tracking = !info.isLimitAdTrackingEnabled();
        String uuid = UUID.randomUUID().toString();
        long created_at = System.currentTimeMillis() / 1000L;
        data = new Event(adid, tracking, uuid, created_at);
      } catch (Exception ignored) {
      }
      return data;
    }

    /**
     * Returns null for null input, malformed JSON or any missing key, because getString,
     * getBoolean and getLong throw JSONException, which is caught below.
     */
    public static Event createWithJson(String jsonString) {
      if (jsonString == null) {
        return null;
      }

      try {
        JSONObject json = new JSONObject(jsonString);
        if (json == null) {
          return null;
        }

        String adid = json.getString(KEY_ADVERTISE_IDENTIFIER);
        boolean tracking = json.getBoolean(KEY_TRACKING_ENABLED);
        String uuid = json.getString(KEY_UUID);
        long created_at = json.getLong(KEY_CREATED_AT);
        if (adid != null && uuid != null) {
          return new Event(adid, tracking, uuid, created_at);
        }
      } catch (JSONException ignored) {
      }
      return null;
    }

    public static Event create(String adid, boolean tracking, String uuid, long created_at) {
      return new Event(adid, tracking, uuid, created_at);
    }
  }

  private static final int TRUE = 1;
  private static final int FALSE = 0;
  private static final String ENCODING = "UTF-8";

  private static final String KEY_ADVERTISE_IDENTIFIER = "adid";
  private static final String KEY_TRACKING_ENABLED = "tracking";
  private static final String KEY_UUID = "uuid";
  private static final String KEY_CREATED_AT = "created_at";
  private static final String KEY_PLATFORM = "platform";
  private static final String KEY_CNONCE = "cnonce";
  private static final String KEY_CONSUMER_KEY = "consumer_key";

  private static final String PLATFORM_ANDROID = "android";

  private final String adid;
  private final boolean tracking;
  private final String uuid;
  private final long created_at;

  private Event(String adid, boolean tracking, String uuid, long created_at) {
    this.adid = adid;
    this.tracking = tracking;
    this.uuid = uuid;
    this.created_at = created_at;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (o instanceof Event) {
      Event event = (Event)o;
      return (adid != null && adid.equals(event.adid)
          && uuid != null && uuid.equals(event.uuid)
          && tracking == event.tracking
          && created_at == event.created_at);
    } else {
      return super.equals(o);
    }
  }

  @Override
  public int hashCode() {
    // Hashes the concatenation of all four fields; equal events have identical fields and
    // therefore produce the same string and hash.
    StringBuffer sb = new StringBuffer();

    sb.append(tracking).append(adid).append(uuid).append(created_at);

    return sb.toString().hashCode();
  }

  public String getAdid() {
    return adid;
  }

  public boolean isTracking() {
    return tracking;
  }

  public String getUuid() {
    return uuid;
  }

  public long getCreated_at() {
    return created_at;
  }

  /**
   * Always true, so EventManager.hasUnsentEvents depends only on whether the queue head parses.
   */
  public boolean isValid() {
    return true;
  }

  /**
   * Returns null if any put throws JSONException.
   */
  public String toJson() {
    JSONObject json = new JSONObject();
    String result = null;

    try {
      json.put(KEY_ADVERTISE_IDENTIFIER, adid);
      json.put(KEY_TRACKING_ENABLED, tracking);
      json.put(KEY_UUID, uuid);
      json.put(KEY_CREATED_AT, created_at);
      result = json.toString();
    } catch (JSONException ignored) {
    }

    return result;
  }

  /**
   * Produces, in fixed key order, a body like
   * adid=X&tracking=1&uuid=Y&created_at=N&platform=android&cnonce=Z&consumer_key=K. EventManager
   * signs this exact string. Each call draws a new cnonce, so two calls never return the same
   * text. Returns null if UTF-8 encoding is unsupported.
   */
  public String createFormData(String consumerKey) {
    StringBuilder result = new StringBuilder();
    String s = null;

    try {
      result.append(URLEncoder.encode(KEY_ADVERTISE_IDENTIFIER, ENCODING)).append("=").append(URLEncoder.encode(adid, ENCODING));
      // The tracking flag is sent as 1 or 0 rather than as true or false.
      result.append("&").append(URLEncoder.encode(KEY_TRACKING_ENABLED, ENCODING)).append("=").append(tracking ? TRUE : FALSE);
      result.append("&").append(URLEncoder.encode(KEY_UUID, ENCODING)).append("=").append(URLEncoder.encode(uuid, ENCODING));
      result.append("&").append(URLEncoder.encode(KEY_CREATED_AT, ENCODING)).append("=").append(created_at);
      result.append("&").append(URLEncoder.encode(KEY_PLATFORM, ENCODING)).append("=").append(URLEncoder.encode(PLATFORM_ANDROID, ENCODING));
      result.append("&").append(URLEncoder.encode(KEY_CNONCE, ENCODING)).append("=").append(URLEncoder.encode(calcCnonce(), ENCODING));
      result.append("&").append(URLEncoder.encode(KEY_CONSUMER_KEY, ENCODING)).append("=").append(URLEncoder.encode(consumerKey, ENCODING));
    } catch (UnsupportedEncodingException ignored) {
      return s;
    }

    return result.toString();
  }

  public String calcCnonce() {
    return Tools.calcCnonce();
  }

  public String calcSignature(byte[] consumerSecret, String body) throws Exception {
    return Tools.calcSignature(consumerSecret, body);
  }
}
