/*
 * Builds per-endpoint API settings from the app manifest's meta-data. loadWithHost reads the
 * consumer key or app id and the consumer secret, plus two flags: one switches the shared host to
 * the debug host, the other turns on the shared DEBUG flag. Each Config joins the scheme, the host
 * current at load time and an API path into one URL. Because API_HOST and DEBUG are static, a load
 * that sets them affects every later Config and every getApiUrl(String) call.
 */
package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.co.lorneto.cropro.util.Logger;

public class Config {

    /**
     * Set to true by loadWithHost when the log meta-data flag is true; nothing here sets it back
     * to false.
     */
    public static boolean DEBUG = false;

    private final String mConsumerKey;
    private final String mConsumerSecret;

    private final String mApiUrl;
    /**
     * Starts as the production host and is switched to API_DEBUG_HOST by loadWithHost when the
     * debug flag is true.
     */
    private static String API_HOST = "api.cropro.jp";

    private static final String API_PRODUCTION_HOST = "api.cropro.jp";
    private static final String API_DEBUG_HOST = "stg-api-01.cropro.jp";

    public static final String API_CONFIGINFO = "/config/receive";
    public static final String API_EVENT = "/attendance/receive";
    public static final String API_SCHEME = "https://";

    public static final String API_PURCHASE = "/purchase/receive";

    public static final String API_SHARES = "/shares/create/cropro";

    public static final String SDK_VERSION = "3.0.0";

    public static final String SEND_DATE_PATTERN = "yyyyMMdd";

    public static final String THREAD_NAME = "jp.cropro.handler";

    private static final String META_APP_ID = "jp.cropro.app.id";
    private static final String META_CONSUMER_KEY = "jp.cropro.consumer.key";
    private static final String META_CONSUMER_SECRET = "jp.cropro.consumer.secret";
    private static final String META_CONSUMER_LOG = "jp.cropro.consumer.log";
    private static final String META_CONSUMER_DEBUG = "jp.cropro.consumer.debug";

    private Config(String consumerKey, String consumerSecret, String host, String api) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        // Fixed at construction; for example, with API_EVENT the URL is the scheme, then the host,
        // then "/attendance/receive".
        mApiUrl = API_SCHEME + host + api;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    /**
     * Reads the current static API_HOST, not the host this instance was built with, so it can
     * differ from getApiUrl() if a later load changed the host.
     */
    public String getApiUrl(String api) {
        return API_SCHEME + API_HOST + api;
    }

    public static Config load(Context context, String api) {
        return loadWithHost(context, api);
    }

    /**
     * Does exactly what load does; it reads the same meta-data and host.
     */
    public static Config testConfig(Context context, String api) {
        return loadWithHost(context, api);
    }


    private static Config loadWithHost(Context context, String api) {

        ApplicationInfo appInfo = null;
        try {
            // On NameNotFoundException appInfo stays null, which leads to the "not set" fallback
            // below.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // no-op
        }

        // stg-api-01.cropro.jp
        if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey(META_CONSUMER_DEBUG)) {

            // Bundle.getBoolean gives false when the value is missing or not a boolean.
            Boolean isDebug = appInfo.metaData.getBoolean(META_CONSUMER_DEBUG);

            if (isDebug == true) {

                API_HOST = API_DEBUG_HOST;
            }
        }

        if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey(META_CONSUMER_LOG)) {

            Boolean isDebug = appInfo.metaData.getBoolean(META_CONSUMER_LOG);

            if (isDebug == true) {

                DEBUG = true;
            }
        }


        Config config;
        // Falls back when the secret is missing, or when both the consumer key and the app id are
        // missing; either one of those two is enough.
        if (appInfo == null || appInfo.metaData == null || !appInfo.metaData.containsKey(META_CONSUMER_SECRET) || (!appInfo.metaData.containsKey(META_CONSUMER_KEY) && !appInfo.metaData.containsKey(META_APP_ID))) {
            // meta-dataが未定義の場合
           Logger.w("meta-data is not defined");
            // Placeholder credentials; the URL still uses whatever host is current.
            config = new Config("not set", "not set", API_HOST, api);
        } else {

            String appId;
            // The consumer key takes precedence over the app id when both are present.
            if (appInfo.metaData.containsKey(META_CONSUMER_KEY)) {

                // Read as an int, so a meta-data value of 123 gives "123"; Bundle.getInt gives 0
                // for a non-integer value, making the id "0".
                appId = String.valueOf(appInfo.metaData.getInt(META_CONSUMER_KEY));

            } else {
                appId = Integer.toString(appInfo.metaData.getInt(META_APP_ID));
            }

            // Bundle.getString gives null if the secret was stored as another type.
            String consumerSecret = appInfo.metaData.getString(META_CONSUMER_SECRET);
            config = new Config(appId, consumerSecret, API_HOST, api);
        }

        return config;
    }

}
