package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferencesの値の読み書きなどを担保したヘルパークラス
 */
public class CroProPreference {

    public final static String PREF_KEY_LAST_LOGIN_STAMP_CONFIG = "last_login_stamp_config";
    public final static String PREF_KEY_LAST_LOGIN_STAMP_EVENT = "last_login_stamp_event";
    public final static String PREF_KEY_PREVIOUS_CONFIGINFO = "previous_config";
    public final static String PREF_KEY_UNSENT_CONFIGINFO = "unsent_config";
    public final static String PREF_KEY_PREVIOUS_EVENT = "previous_event";
    public final static String PREF_KEY_UNSENT_EVENTS = "unsent_events";

    /**
     * Null until initPreferences runs. The getters then return defValue, but remove, clear and the
     * put methods need it set.
     */
    private static SharedPreferences sSharedPrefs; // SharedPreferencesのインスタンス保持用
    private static final String sSharedPreferencesKey = "cropro_prefs"; // SharedPreferencesのキー

    /**
     * SharedPreferencesの初期化
     *
     * @param context アプリケーションのコンテキスト
     */
    public static void initPreferences(Context context) {

        if (sSharedPrefs == null) {
            // Only the first call's context is used. Later calls keep the existing instance.
            sSharedPrefs = context.getSharedPreferences(sSharedPreferencesKey, Context.MODE_PRIVATE);
        }
    }


    /**
     * 指定したKeyのSharedPreferencesの値を削除する。
     *
     * @param key キー
     */
    public static void remove(String key) {

        // commit writes synchronously on the calling thread, and its success result is ignored.
        // The put methods below do the same.
        sSharedPrefs.edit().remove(key).commit();
    }

    /**
     * 全てのSharedPreferencesの値を削除する。
     */
    public static void clear() {

        sSharedPrefs.edit().clear().commit();
    }

    /**
     * 指定したkeyでBooleanの値を保管する。
     *
     * @param key   キー
     * @param value 値
     */
    public static void putBoolean(String key, boolean value) {

        sSharedPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * 指定したkeyでFloatの値を保管する。
     *
     * @param key   キー
     * @param value 値
     */
    public static void putfloat(String key, float value) {
        sSharedPrefs.edit().putFloat(key, value).commit();
    }

    /**
     * 指定したkeyでIntの値を保管する。
     *
     * @param key   キー
     * @param value 値
     */
    public static void putInt(String key, int value) {
        sSharedPrefs.edit().putInt(key, value).commit();
    }

    /**
     * 指定したkeyでLongの値を保管する。
     *
     * @param key   キー
     * @param value 値
     */
    public static void putLong(String key, long value) {
        sSharedPrefs.edit().putLong(key, value).commit();
    }

    /**
     * 指定したkeyでStringの値を保管する。
     *
     * @param key   キー
     * @param value 値
     */
    public static void putString(String key, String value) {
        sSharedPrefs.edit().putString(key, value).commit();
    }

    /**
     * 指定したkey,価でBooleanの値を取得する。取得できなかった場合は指定されたdefValueを返します。
     * @param key キー
     * @param defValue 取得できなかった場合のデフォルト値
     * @return 戻り値
     */
    public static boolean getBoolean(String key, boolean defValue) {
        // Returns defValue both before initPreferences and for a missing key.
        return sSharedPrefs != null ? sSharedPrefs.getBoolean(key, defValue) : defValue;
    }

    /**
     * 指定したkey,価でFloatの値を取得する。取得できなかった場合は指定されたdefValueを返します。
     * @param key キー
     * @param defValue 取得できなかった場合のデフォルト値
     * @return 戻り値
     */
    public static float getFloat(String key, float defValue) {
        return sSharedPrefs != null ? sSharedPrefs.getFloat(key, defValue) : defValue;
    }

    /**
     * 指定したkey,価でIntの値を取得する。取得できなかった場合は指定されたdefValueを返します。
     * @param key キー
     * @param defValue 取得できなかった場合のデフォルト値
     * @return 戻り値
     */
    public static int getInt(String key, int defValue) {
        return sSharedPrefs != null ? sSharedPrefs.getInt(key, defValue) : defValue;
    }

    /**
     * 指定したkey,価でLongの値を取得する。取得できなかった場合は指定されたdefValueを返します。
     * @param key キー
     * @param defValue 取得できなかった場合のデフォルト値
     * @return 戻り値
     */
    public static long getLong(String key, long defValue) {
        return sSharedPrefs != null ? sSharedPrefs.getLong(key, defValue) : defValue;
    }

    /**
     * 指定したkey,価でStringの値を取得する。取得できなかった場合は指定されたdefValueを返します。
     * @param key キー
     * @param defValue 取得できなかった場合のデフォルト値
     * @return 戻り値
     */
    public static String getString(String key, String defValue) {
        return sSharedPrefs != null ? sSharedPrefs.getString(key, defValue) : defValue;
    }


    /**
     * 値が存在するかチェック
     */
    public static Boolean isString(String key, String defValue) {

        if (sSharedPrefs == null) {
            return false;
        } else {

            if (TextUtils.isEmpty(sSharedPrefs.getString(key, defValue))) {
                return false;
            }
        }

        return true;
    }

}
