/*
 * Broadcast receiver for connectivity changes that calls the listener only when the active network
 * is connected; disconnects are not reported. FILTER is the matching intent filter to register it
 * with.
 */
package jp.co.lorneto.cropro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {
    public static final IntentFilter FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    public interface NetworkStateListener {
        void onConnected();
    }

    private final NetworkStateListener mListener;

    public NetworkStateReceiver(NetworkStateListener listener) {
        if (listener == null) {
            // Fails at construction, so onReceive can call the listener without a null check.
            throw new IllegalArgumentException("listener is not set");
        }
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which is treated as
        // not connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            mListener.onConnected();
        }
    }

}
