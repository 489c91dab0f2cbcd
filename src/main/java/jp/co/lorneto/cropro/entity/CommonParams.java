package jp.co.lorneto.cropro.entity;

/**
 * 通信といった共通的なパラメータクラス
 *
 */
public final class CommonParams {
    /** タイムアウト設定(秒) */
    public static final int TIMEOUT = 30;
    /** プラットフォーム：ANDROID */
    public static final String PLATFORM_ANDROID = "android";
    /** trueを意味する整数 */
    public static final int TRUE = 1;
    /** falseを意味する整数 */
    public static final int FALSE = 0;
    /** エンコーディング */
    public static final String ENCODING = "UTF-8";
    /** HTTP Header SIGNATURE */
    public static final String HTTP_REQUEST_HEADER_SIGNATURE = "X-Auth-Signature";
    /** 共通キー文字列定義:consumer_key*/
    public static final String KEY_CONSUMER_KEY = "consumer_key";
    /** 共通キー文字列定義:adid */
    public static final String KEY_ADVERTISE_IDENTIFIER = "adid";
    /** 共通キー文字列定義:country */
    public static final String KEY_COUNTRY = "country";
    /** 共通キー文字列定義:fingerprint */
    public static final String KEY_CPFP = "fingerprint";
    /** 共通キー文字列定義:pid */
    public static final String KEY_USERID = "pid";
    /** 共通キー文字列定義:uuid */
    public static final String KEY_UUID = "uuid";
    /** 共通キー文字列定義:tracking */
    public static final String KEY_TRACKING_ENABLED = "tracking";
    /** 共通キー文字列定義:created_at */
    public static final String KEY_CREATED_AT = "created_at";
    /** 共通キー文字列定義:cpn */
    public static final String KEY_CAMPAIGN = "cpn";
    /** 共通キー文字列定義:purchase */
    public static final String KEY_PURCHASE = "purchase";
    /** 共通キー文字列定義:currency */
    public static final String KEY_CURRENCY = "currency";
    /** 共通キー文字列定義:sdk_version */
    public static final String KEY_SDKVER = "sdk_version";
    /** 共通キー文字列定義:platform */
    public static final String KEY_PLATFORM = "platform";
    /** 共通キー文字列定義:ad */
    public static final String KEY_AD = "ad";
    /** 共通キー文字列定義:cnonce */
    public static final String KEY_CNONCE = "cnonce";
}
