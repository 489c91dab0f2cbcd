/*
 * Holds the four values sent to the config API as an immutable object: device fingerprint,
 * advertising ID, a time zone ID stored as country, and the caller's user ID. Factory builds one
 * either by querying the device (advertising ID client, FingerPrint, default time zone) or by
 * restoring JSON written earlier by toJson, using the same CommonParams keys both ways.
 * createFormData hands the fields to RequestParams for the request body, and equals and hashCode
 * let instances be compared by value.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.TimeZone;

import jp.co.lorneto.cropro.util.FingerPrint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConfigAPIのFormデータ
 *
 */
public class ConfigInfo {
    /** 端末識別子 */
    private final String fingerPrint;
    /** 広告識別子 */
    private final String adid;
    /** 国コード */
    private final String country;
    /** プラットフォーム（ＯＳ、端末）に固有のユーザーID */
    private final String pid;
    
    /**
     * コンストラクタ
     * @param fingerPrint 端末識別子パラメータ
     * @param adid 広告識別子パラメータ
     * @param country 国コード
     * @param pid ユーザID
     */
    private ConfigInfo(String fingerPrint, String adid, String country, String pid) {
        this.fingerPrint = fingerPrint;
        this.adid = adid;
        this.country = country;
        this.pid = pid;
    }
    
    /**
     * 比較メソッド 上書きしないとequalsメソッドじゃなく==比較となる
     */
    @Override
    public boolean equals(Object configInfoObj) {
        boolean ret = false;
        if (null != configInfoObj) {
            if (configInfoObj instanceof ConfigInfo) {
                ConfigInfo configInfo =  (ConfigInfo)configInfoObj;
                // Equal only when all four fields are non-null and match pairwise; a null field in
                // this object makes the result false.
                if (null != fingerPrint && fingerPrint.equals(configInfo.fingerPrint)
                    && null != adid && adid.equals(configInfo.adid)
                    && null != country && country.equals(configInfo.country)
                    && null != pid && pid.equals(configInfo.pid)) {
                    ret = true;
                }
            } else {
                ret = super.equals(configInfoObj);
            }
        }
        return ret;
    }
    
    /**
     * ハッシュコード 上書きしないとequals比較時に正常に動作しないので上書き
     */
    @Override
    public int hashCode(){
        // Concatenates the fields, with null written as "null", so objects that are equal under
        // equals always produce the same hash; different splits such as "ab"+"c" and "a"+"bc" can
        // collide, which hashCode permits.
        StringBuffer sb = new StringBuffer();
        sb.append(fingerPrint).append(adid).append(country).append(pid);
        return sb.toString().hashCode();
    }
    
    /**
     * 端末識別子取得
     * @return 端末識別子
     */
    public String getFingerPrint() {
        return fingerPrint;
    }
    
    /**
     * 広告識別子取得
     * @return 広告識別子
     */
    public String getAdid() {
        return adid;
    }
    
    /**
     * 国コード取得
     * @return 国コード
     */
    public String getCountry() {
        return country;
    }
    
    /**
     * ユーザID取得
     * @return ユーザID
     */
    public String getPid() {
        return pid;
    }
    
    /**
     * 有効検証
     * @return 有効か無効か
     */
    public boolean isValid() {
        return true;
    }
    
    /**
     * key=value,key=value JSONフォーマット文字列として出力
     * @return JSONフォーマット文字列 エラーの場合はnull
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        String result = null;
        try {
            // These keys are the ones createWithJson reads back, so a non-null result can be
            // passed to it to rebuild the object.
            json.put(CommonParams.KEY_CPFP, fingerPrint);
            json.put(CommonParams.KEY_ADVERTISE_IDENTIFIER, adid);
            json.put(CommonParams.KEY_COUNTRY, country);
            json.put(CommonParams.KEY_USERID, pid);
            result = json.toString();
        } catch (JSONException e) {
            // A JSONException is mapped to null, so callers must check the result before storing
            // it.
            result = null;
        }
        return result;
    }
    
    /**
     * フォームデータ取得
     * @param consumerKey サーバで発行されたコンシューマーキー
     * @return フォームデータ
     */
    public String createFormData(String consumerKey) {
        // The argument order differs from the field order: adid comes before fingerPrint.
        return RequestParams.getConfigInfoParams(consumerKey, adid, fingerPrint, country, pid);
    }
    
    /**
     * ConfigInfoファクトリークラス
     */
    public static class Factory {
        
        /**
         * 色々調べて自分でパラメータ生成する
         * @param context アプリケーションコンテキスト
         * @param pid ユーザID
         * @return 自身のオブジェクト エラースローの場合はnullを返却する
         */
        public static ConfigInfo createWithIds(Context context, String pid) {
            ConfigInfo configInfo = null;
            try {
                // getAdvertisingIdInfo blocks on Google Play services and must not run on the main
                // thread; any failure here or in FingerPrint is caught below and yields null.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adid = adInfo.getId();
                String cpfp = FingerPrint.getFingerPrint(context);
                // The country field takes the default time zone ID, for example "Asia/Tokyo", not
                // an ISO country code.
                String country = TimeZone.getDefault().getID();
                configInfo = new ConfigInfo(cpfp, adid, country, pid);
            } catch (Exception e) {
                configInfo = null;
            }
            return configInfo;
        }
        
        /**
         * 前回保存したJSONからの復元
         * @param json JSON文字列
         * @return JSONを展開した設定情報
         */
        public static ConfigInfo createWithJson(String json) {
            ConfigInfo configInfo = null;
            if (null == json) {
                configInfo = null;
            } else {
                try {
                    JSONObject jobj = new JSONObject(json);
                    // getString throws JSONException when a key is missing, so a string lacking
                    // any of the four keys returns null through the catch.
                    String fingerPrint = jobj.getString(CommonParams.KEY_CPFP);
                    String adid = jobj.getString(CommonParams.KEY_ADVERTISE_IDENTIFIER);
                    String country = jobj.getString(CommonParams.KEY_COUNTRY);
                    String pid = jobj.getString(CommonParams.KEY_USERID);
                    // 無効チェック
                    if (null != fingerPrint
                        && null != country
                        && null != pid) {
                        configInfo = new ConfigInfo(fingerPrint, adid, country, pid);
                    }
                } catch (JSONException e) {
                    configInfo = null;
                }
            }
            return configInfo;
        }
    }
}
