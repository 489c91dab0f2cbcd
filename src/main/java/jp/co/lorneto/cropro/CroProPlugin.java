/*
 * Instance methods for Unity scripts that forward calls to the CroProCore singleton, using
 * UnityPlayer.currentActivity as the Context. When no activity is current, the event, config and
 * share calls are skipped without notice; the purchase call needs no Context. A sendShares result
 * reaches Unity in two parts: the code through UnitySendMessage, and the log text in a static
 * field that croproPluginGetMessage reads afterwards.
 */
package jp.co.lorneto.cropro;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class CroProPlugin {

    /**
     * Shared by all instances and holds only the most recent callback's log; each result
     * overwrites it.
     */
    private static String mResultMessage;

    public static final String SUCCESS = String.valueOf(0);
    public static final String INVAILID_SERVER = String.valueOf(1);
    public static final String INVAILID_PARAM = String.valueOf(2);
    public static final String INVAILID_SIGNATURE = String.valueOf(3);
    public static final String INVAILID_METHOD = String.valueOf(4);
    public static final String INVAILID_REQUESTNAME = String.valueOf(5);
    public static final String INVAILID_CPN = String.valueOf(6);
    public static final String INVAILID_NOTFOUND_CPN = String.valueOf(7);

    public void croproPluginSendEvent() {

        // Activity ⇛ Context
        Context context = UnityPlayer.currentActivity;

        if (context != null) {

            CroProCore.getInstance().sendEvent(context);
        }
    }


    public void croproPluginSendConfig(String pid) {

        // Activity ⇛ Context
        Context context = UnityPlayer.currentActivity;
        if (context != null) {

            CroProCore.getInstance().sendConfig(context, pid);
        }
    }


    public void croproPluginSendPurchase(double price, String currency) {

        CroProCore.getInstance().sendPurchase(price, currency);
    }

    public void croproPluginSendShares(String pid, String cpn, boolean visibleDialog, boolean enableCallback, String callbackHandlerName) {

        // Activity ⇛ Context
        Context context = UnityPlayer.currentActivity;
        if (context != null) {

            if(enableCallback){

                CroProCore.getInstance().sendShares(context, pid, cpn, visibleDialog, new CroProManager.CroProCallback() {

                    @Override
                    public void onResult(int result, String log) {

                        // Stored before the message is sent, so a Unity handler that calls
                        // croproPluginGetMessage on receipt sees this log.
                        mResultMessage = log;
                        // callbackHandlerName names the Unity object that receives
                        // onCroProCallBack; the code goes as a decimal string, for example 3
                        // becomes "3", matching INVAILID_SIGNATURE.
                        UnityPlayer.UnitySendMessage(callbackHandlerName,"onCroProCallBack", String.valueOf(result));
                    }
                });
            }else {

                // With callbacks turned off, a null callback is passed on.
                CroProCore.getInstance().sendShares(context, pid, cpn, visibleDialog, null);
            }
        }
    }


    public String croproPluginGetMessage() {

        return mResultMessage;
    }

}
