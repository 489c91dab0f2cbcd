/*
 * Carries a purchase record for the purchase API: device fingerprint, amount and currency code.
 * Factory.createWithIds reads the fingerprint from FingerPrint and keeps the caller's amount and
 * currency. createWithJson restores a record from JSON that toJson produced under the same
 * CommonParams keys. createFormData forwards the fields to RequestParams, and equals and hashCode
 * compare by value.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import jp.co.lorneto.cropro.util.FingerPrint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PurchaseInfoAPIのFormデータ
 *
 */
public class PurchaseInfo {
    /** 端末識別子 */
    private final String fingerPrint;
    /** 財産額 */
    private final Double purchase;
    /** 財産額の通貨コード */
    private final String currency;
    
    /**
     * コンストラクタ
     * @param fingerPrint 端末識別子パラメータ
     * @param purchase 財産額
     * @param currency 通貨コード
     */
    private PurchaseInfo(String fingerPrint, Double purchase, String currency) {
        this.fingerPrint = fingerPrint;
        this.purchase = purchase;
        this.currency = currency;
    }
    
    /**
     * 比較メソッド 上書きしないとequalsメソッドじゃなく==比較となる
     */
    @Override
    public boolean equals(Object purchaseInfoObj) {
        boolean ret = false;
        if (null != purchaseInfoObj) {
            if (purchaseInfoObj instanceof PurchaseInfo) {
                PurchaseInfo purchaseInfo =  (PurchaseInfo)purchaseInfoObj;
                // fingerPrint and currency must be non-null and equal. purchase is a boxed Double,
                // so two null amounts count as equal, and non-null ones use Double.equals, under
                // which 0.0 and -0.0 differ.
                if (null != fingerPrint && fingerPrint.equals(purchaseInfo.fingerPrint)
                    && (null == purchase ? null == purchaseInfo.purchase : purchase.equals(purchaseInfo.purchase))
                    && null != currency && currency.equals(purchaseInfo.currency)) {
                    ret = true;
                }
            } else {
                ret = super.equals(purchaseInfoObj);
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
        // A null purchase appends "null", and an amount such as 1.5 appends "1.5", so equal
        // records hash alike.
        sb.append(fingerPrint).append(purchase).append(currency);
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
     * 財産額取得
     * @return 財産額
     */
    public Double getPurchase() {
        return purchase;
    }
    
    /**
     * 通貨コード取得
     * @return 通貨コード
     */
    public String getCurrency() {
        return currency;
    }
    
    /**
     * key=value,key=value JSONフォーマット文字列として出力
     * @return JSONフォーマット文字列 エラーの場合はnull
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        String result = null;
        try {
            json.put(CommonParams.KEY_CPFP, fingerPrint);
            json.put(CommonParams.KEY_PURCHASE, purchase);
            json.put(CommonParams.KEY_CURRENCY, currency);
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
    public String createFormData(String consumerKey) {
        // The amount is passed on as the boxed Double and may be null.
        return RequestParams.getPurchaseInfoParams(consumerKey, fingerPrint, purchase, currency);
    }
    
    /**
     * PurchaseInfoファクトリークラス
     */
    public static class Factory {
        
        /**
         * 色々調べて自分でパラメータ生成する
         * @param context アプリケーションコンテキスト
         * @return 自身のオブジェクト エラースローの場合はnullを返却する
         */
        public static PurchaseInfo createWithIds(Context context, Double purchase, String currency) {
            PurchaseInfo purchaseInfo = null;
            try {
                // The fingerprint lookup is the call here that can throw, and any exception from
                // it makes the method return null.
                String cpfp = FingerPrint.getFingerPrint(context);
                purchaseInfo = new PurchaseInfo(cpfp, purchase, currency);
            } catch (Exception e) {
                purchaseInfo = null;
            }
            return purchaseInfo;
        }
        
        /**
         * 前回保存したJSONからの復元
         * @param json JSON文字列
         * @return JSONを展開した購入情報
         */
        public static PurchaseInfo createWithJson(String json) {
            PurchaseInfo purchaseInfo = null;
            if (null == json) {
                purchaseInfo = null;
            } else {
                try {
                    JSONObject jobj = new JSONObject(json);
                    String cpfp = jobj.getString(CommonParams.KEY_CPFP);
                    // Read as a primitive, so a restored record never has a null amount; a missing
                    // key throws, and the catch returns null.
                    double purchase = jobj.getDouble(CommonParams.KEY_PURCHASE);
                    String currency = jobj.getString(CommonParams.KEY_CURRENCY);
                    // 無効チェック
                    if (null != cpfp && 0 <= purchase && null != currency) {
                        purchaseInfo = new PurchaseInfo(cpfp, purchase, currency);
                    }
                } catch (JSONException e) {
                    purchaseInfo = null;
                }
            }
            return purchaseInfo;
        }
    }
}
