/*
 * Static entry points for host app code. Each method passes its arguments unchanged to the
 * singleton from CroProCore.getInstance(), so no state is kept here. The integer constants number
 * the result codes 0 to 7, and CroProPlugin defines the same codes as strings. CroProCallback
 * carries a result code and a log text back from sendShares.
 */
package jp.co.lorneto.cropro;

import android.content.Context;

    public class CroProManager {

        public static final int SUCCESS = 0;
        public static final int INVAILID_SERVER = 1;
        public static final int INVAILID_PARAM = 2;
        public static final int INVAILID_SIGNATURE = 3;
        public static final int INVAILID_METHOD = 4;
        public static final int INVAILID_REQUESTNAME = 5;
        public static final int INVAILID_CPN = 6;
        public static final int INVAILID_NOTFOUND_CPN = 7;

        public static void sendEvent(Context context) {

            CroProCore.getInstance().sendEvent(context);

        }

        public static void sendConfig(Context context, String pid) {

            CroProCore.getInstance().sendConfig(context, pid);

        }

        public static void sendPurchase(double price, String currency) {

            CroProCore.getInstance().sendPurchase(price, currency);

        }

        public static void sendShares(Context context, String pid, String cpn, Boolean visibleDialog, CroProCallback callback) {

            CroProCore.getInstance().sendShares(context, pid, cpn, visibleDialog, callback );
        }

    /**
     * Callback Methods
     */
    public interface CroProCallback {
        void onResult(int result, String log);
    }
}
