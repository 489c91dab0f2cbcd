/*
 * Represents one record for the event API: the advertising ID, whether ad tracking is allowed, a
 * random per-event UUID and a creation time in Unix seconds. Factory.createWithIds fills these
 * from Google Play services and the clock, createWithJson rebuilds an event from JSON produced by
 * toJson, and create assembles one from given values without checks. createFormData passes the
 * same four fields to RequestParams, and equals and hashCode compare all four.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventAPIのFormデータ
 *
 */
public class Event {
    /** 広告識別子 */
    private final String adid;
    /** 広告識別子の利用可否フラグ true=利用可能 false=利用制限 */
    private final boolean tracking;
    /** アプリケーションを識別・管理するためのユニークな識別子 */
    private final String uuid;
    /** リクエスト発行した日付（タイムスタンプ） */
    private final long created_at;
    
    /**
     * コンストラクタ
     * @param adid 広告識別子
     * @param tracking 利用可否フラグ
     * @param uuid ユニークな識別子
     * @param created_at イベント生成時刻
     */
    private Event(String adid, boolean tracking, String uuid, long created_at) {
        this.adid = adid;
        this.tracking = tracking;
        this.uuid = uuid;
        this.created_at = created_at;
    }
    
    /**
     * 比較メソッド 上書きしないとequalsメソッドじゃなく==比較となる
     */
    @Override
    public boolean equals(Object eventObj) {
        boolean ret = false;
        if (null != eventObj) {
            if (eventObj instanceof Event) {
                Event event =  (Event)eventObj;
                // Equal only when adid and uuid are non-null and match and both tracking and
                // created_at are identical; since each createWithIds call draws a new random uuid,
                // two separately created events effectively never compare equal.
                if (null != adid && adid.equals(event.adid)
                    && null != uuid && uuid.equals(event.uuid)
                    && tracking == event.tracking
                    && created_at == event.created_at) {
                    ret = true;
                }
            } else {
                ret = super.equals(eventObj);
            }
        }
        return ret;
    }
    
    /**
     * ハッシュコード 上書きしないとequals比較時に正常に動作しないので上書き
     */
    @Override
    public int hashCode(){
        StringBuffer sb = new StringBuffer();
        // The order differs from equals, which is harmless: equal events still build the same
        // string, e.g. "true" followed by adid, uuid and the seconds value.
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
            json.put(CommonParams.KEY_ADVERTISE_IDENTIFIER, adid);
            // tracking is stored as a JSON boolean and created_at as a number, matching the
            // getBoolean and getLong calls in createWithJson.
            json.put(CommonParams.KEY_TRACKING_ENABLED, tracking);
            json.put(CommonParams.KEY_UUID, uuid);
            json.put(CommonParams.KEY_CREATED_AT, created_at);
            result = json.toString();
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
    
    /**
     * フォームデータ取得
     * @param consumerKey サーバで発行されたコンシューマーキー
     * @return フォームデータ
     */
    public String createFormData(String consumerKey){
        return RequestParams.getEventParams(consumerKey, adid, tracking, uuid, created_at);
    }
    
    /**
     * Eventファクトリークラス
     */
    public static class Factory {
        
        /**
         * 色々調べて自分でパラメータ生成する
         * @param context アプリケーションコンテキスト
         * @return 自身のオブジェクト エラーの場合はnullを返却する
         */
        public static Event createWithIds(Context context) {
            Event event = null;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adid = adInfo.getId();
                // The flag is inverted: a user who has limited ad tracking yields tracking false,
                // otherwise true.
                boolean tracking = !adInfo.isLimitAdTrackingEnabled();
                String uuid = UUID.randomUUID().toString();
                // Integer division truncates to whole seconds: 12345 ms becomes 12.
                long created_at = System.currentTimeMillis()/1000L;
                event = new Event(adid, tracking, uuid, created_at);
            } catch (Exception e) {
                event = null;
            }
            return event;
        }
        
        /**
         * 前回保存したJSONからの復元
         * @param json JSON文字列
         * @return JSONを展開したイベント
         */
        public static Event createWithJson(String json) {
            Event event = null;
            if (null == json) {
                event = null;
            } else {
                try {
                    JSONObject jobj = new JSONObject(json);
                    String adid = jobj.getString(CommonParams.KEY_ADVERTISE_IDENTIFIER);
                    // A missing key or a value of the wrong type throws JSONException, and the
                    // catch below returns null.
                    boolean tracking = jobj.getBoolean(CommonParams.KEY_TRACKING_ENABLED);
                    String uuid = jobj.getString(CommonParams.KEY_UUID);
                    long created_at = jobj.getLong(CommonParams.KEY_CREATED_AT);
                    // 無効チェック
                    if (null != adid && null != uuid) {
                        event = new Event(adid, tracking, uuid, created_at);
                    }
                } catch (JSONException e) {
                    event = null;
                }
            }
            return event;
        }
        
        /**
         * イベント生成
         * @param adid 広告識別子
         * @param tracking 広告識別子の利用可否
         * @param uuid アプリケーションごとのユニークなID
         * @param created_at Unix時間
         */
        public static Event create(String adid, boolean tracking, String uuid, long created_at) {
            // Applies none of the null checks that createWithJson does, so a null adid or uuid is
            // accepted here.
            return new Event(adid, tracking, uuid, created_at);
        }
    }
}
