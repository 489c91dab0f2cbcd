/*
 * Shows one of two error dialogs, chosen by an int extra keyed by this class's simple name, and
 * closes itself when that extra is missing or zero. The chosen type goes into a static field that
 * the network dialog's retry button reads later. Both dialogs can't be cancelled, so only their
 * buttons end the activity. The ADID dialog can open the Google settings screen through
 * CroProCore's context, and the network dialog can ask CroProCore to retry.
 */
package jp.co.lorneto.cropro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;

import java.util.List;

import jp.co.lorneto.cropro.CroProCore;

/**
 * ダイアログ表示
 *
 */
public class DialogActivity extends Activity {
    /** ダイアログタイプ：なし */
    public static final int TYPE_NONE = 0;
    /** ダイアログタイプ：ADID取得失敗時 */
    public static final int TYPE_ADID_FAIL = 1;
    /** ダイアログタイプ：通信エラー */
    public static final int TYPE_NETWORK_FAIL = 2;
    /** 通信エラーメッセージ */
    private static final String MESSAGE_NETWORK_ERROR = "通信エラーが発生しました。\n電波環境の良い場所でリトライしてください。";
    /** ADID取得エラーメッセージ */
    private static final String MESSAGE_ADID_ERROR = "「インタレストベース広告をオプトアウト」の設定がONになっているため、コラボキャンペーンに参加することができません。\n下記の方法に従って「インタレストベース広告をオプトアウト」の設定をOFFにしてください。\n「Google設定アプリを起動＞広告」から「インタレストベース広告をオプトアウト」の設定をOFFにして、再度キャンペーンページを閲覧してください。";
    /** ADID取得エラーメッセージタイトル */
    private static final String TITLE_ADID_ERROR = "設定エラー";
    /** 通信エラーメッセージタイトル */
    private static final String TITLE_NETWORK_ERROR = "通信エラー";
    /** 通信エラー時のボタンテキスト */
    private static final String BUTTON_NETWORK_RETRY = "リトライ";
    /** 通信エラー時のキャンセルボタンテキスト */
    private static final String BUTTON_NETWORK_CANCEL = "閉じる";
    /** ADID取得エラー時の設定ボタンテキスト */
    private static final String BUTTON_ADID_SET = "設定する";
    /** ADID取得エラー時のキャンセルボタンテキスト */
    private static final String BUTTON_ADID_CANCEL = "閉じる";
    /** GoogleSettingパッケージ */
    private static final String GOOGLE_SETTING_PACKAGENAME = "com.google.android.gms";
    /** GoogleSettingクラス */
    private static final String GOOGLE_SETTING_CLASSNAME = "com.google.android.gms.app.settings.GoogleSettingsActivity";
    /** 現在のダイアログ種類 */
    private static int mCurrentDialogType;
    
    /**
     * 作成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content is set, since Android only accepts window features up to
        // that point; it hides the title area so only the alert is visible.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // タイプチェック
        Intent intent = getIntent();
        // The extra's key is the simple class name "DialogActivity", and a launch without it falls
        // back to TYPE_NONE. The value is stored in a static field, so it is shared by every
        // instance and overwritten by each new launch.
        mCurrentDialogType = intent.getIntExtra(getClass().getSimpleName(), TYPE_NONE);
        
        // タイプで画面表示変更
        switch (mCurrentDialogType) {
        // There is nothing to show, so the activity closes at once without building a dialog.
        case TYPE_NONE:
            finish();
            break;
            
        case TYPE_ADID_FAIL:
            showADIDErrorDialog();
            break;
            
        case TYPE_NETWORK_FAIL:
            showNetWorkErrorDialog();
            break;
            
        default:
            break;
        }
    }
    
    /**
     * ADIDダイアログ表示
     */
    private void showADIDErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(TITLE_ADID_ERROR);
        alertDialogBuilder.setMessage(MESSAGE_ADID_ERROR);
        
        // OKの場合
        Context context = CroProCore.getContext();
        // The settings button is only added when CroProCore has a context while the dialog is
        // built; otherwise the dialog offers just the close button.
        if (null != context) {
            alertDialogBuilder.setPositiveButton(BUTTON_ADID_SET, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    
                    //Googleのセッティング画面へインテントを作成
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // Targets the Google settings activity explicitly by package and class name
                    // rather than resolving it by action alone.
                    intent.setClassName(GOOGLE_SETTING_PACKAGENAME, GOOGLE_SETTING_CLASSNAME); 
                    
                    PackageManager packageManager = CroProCore.getContext().getPackageManager();
                    
                    // Checking for a matching activity first keeps startActivity from being called
                    // for a screen the device lacks; with an empty list nothing is launched and
                    // finish is not called from this handler.
                    List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);
                    
                    if (activityList.size() != 0) {
                        // 別アプリで起動
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // NEW_TASK is added above because the launch goes through CroProCore's
                        // context rather than this activity, and Android requires that flag when
                        // starting from a non-Activity context.
                        CroProCore.getContext().startActivity(intent);
                        finish();
                    }
                }
            });
        }
        // キャンセルの場合
        alertDialogBuilder.setNegativeButton(BUTTON_ADID_CANCEL, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // セット
        alertDialogBuilder.setCancelable(false);
        // Not cancelable, so the back key and outside touches do not dismiss it; the activity ends
        // through the finish calls in the button handlers.
        alertDialogBuilder.show();
    }
    
    /**
     * 通信エラーダイアログ表示
     */
    private void showNetWorkErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(TITLE_NETWORK_ERROR);
        alertDialogBuilder.setMessage(MESSAGE_NETWORK_ERROR);
        // OKの場合
        alertDialogBuilder.setPositiveButton(BUTTON_NETWORK_RETRY, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the static type at click time, so the retry runs only if the most recent
                // launch recorded a network failure.
                if (TYPE_NETWORK_FAIL == mCurrentDialogType) {
                    // リトライ
                    CroProCore.getInstance().reTryShares();
                }
                finish();
            }
        });
        // キャンセルの場合
        alertDialogBuilder.setNegativeButton(BUTTON_NETWORK_CANCEL, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // セット
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }
}
