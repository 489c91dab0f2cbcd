package jp.co.lorneto.cropro.entity;

/**
 * サーバからのレスポンス共通
 *
 */
public class CommonResponse {
    // ERROR CODE
    /** エラーコード CPN取得エラー */
    public static final int ERROR_CODE_CPN = 6;
    /** エラーコード 指定されたリクエスト実行エラー */
    public static final int ERROR_CODE_REQUEST_NAME = 5;
    /** エラーコード 指定されたmethodが存在せず、実行し実行エラー */
    public static final int ERROR_CODE_METHOD = 4;
    /** エラーコード 署名エラー */
    public static final int ERROR_CODE_SIGNATURE = 3;
    /** エラーコード パラメータエラー */
    public static final int ERROR_CODE_PARAM = 2;
    /** エラーコード 内部エラー発生時 */
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 1;
    /** エラーコード 正常に処理を終了した場合 */
    public static final int ERROR_CODE_SUCCESS = 0;
    /** エラーコード キャンペーン無し */
    public static final int ERROR_CODE_NO_CAMPAIGN = 7;
    // KEY
    /** 正常に処理を終了した場合のキー文字列 */
    public static final String SUCCEED = "succeed";
    /** メッセージのキー文字列 */
    public static final String MESSAGE = "message";
    /** エラーコードのキー文字列 */
    public static final String ERROR_CODE = "error_code";
    /** TRUE の文字列 */
    public static final String TRUE = "true";
    /** FALSE の文字列 */
    public static final String FALSE = "false";
}
