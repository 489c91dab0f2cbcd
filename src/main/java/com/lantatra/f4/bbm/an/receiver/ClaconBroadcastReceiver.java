/*
 * On each broadcast, asks the server whether a clan-conflict notification is due, and if the reply
 * is exactly "OK", posts a notification and schedules the next broadcast to this same receiver.
 * onReceive runs the check on an AsyncTask. Its background step initializes the Noah SDK, sends a
 * GET with identifying headers, then reads and trims the whole body. onPostExecute then calls
 * notifyClacon on the main thread. notifyClacon takes its text and the next alarm time from
 * ClaconUtl, so only a delivered notification re-arms the alarm here; a failed or non-OK check
 * posts nothing and sets no new alarm.
 */
package com.lantatra.f4.bbm.an.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantatra.f4.bbm.an.LogoSegaActivity;
import com.lantatra.f4.bbm.an.R;
import com.lantatra.f4.bbm.an.contants.AppUrl;
import com.lantatra.f4.bbm.an.util.Logger;
import com.lantatra.f4.bbm.an.util.Misc;
import com.lantatra.f4.bbm.an.util.NoahUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import jp.noahapps.sdk.Noah;

import org.apache.commons.lang3.StringUtils;

public class ClaconBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.i(TAG, "ClaconBroadcastReceiver#onReceive called");

        /************************************
         * ClanConflict Notification Check
         ************************************/
        AsyncTask<Uri.Builder, Void, String> httpTask = new AsyncTask<Uri.Builder, Void, String>() {
            @Override
            protected String doInBackground(Uri.Builder... params) {
                String result = null;
                HttpURLConnection urlConnection = null;
                InputStream in = null;

                try {
                    /******************************
                     * CLAN CONFLICT CHECK PARAM
                     ******************************/
                    // Noah SDKの用意
                    NoahUtils.get().initialize(context, null);

                    URL url = new URL(Misc.url(AppUrl.ClanConflictNotificationCheckPage));
                    Logger.i(Misc.url(AppUrl.ClanConflictNotificationCheckPage));

                    // Caching is turned off both for this connection and as the default, so every
                    // check goes to the server instead of reusing a stored reply.
                    urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDefaultUseCaches(false);
                    // reqired header : game user id
                    urlConnection.addRequestProperty("USER_ID_FBA9X88MAE", NoahUtils.get().getGameUserId());
                    // reqired header : mac address
                    urlConnection.addRequestProperty("F4S_IOS_ADDRESS", NoahUtils.getMacAddressString());
                    // reqired header : model name
                    urlConnection.addRequestProperty("F4S_IOS_PLATFORM", Build.HARDWARE);
                    // reqired header : noah id
                    urlConnection.addRequestProperty("F4S_IOS_NOAHID", Noah.getNoahID());
                    urlConnection.connect();

                    in = urlConnection.getInputStream();
                    StringBuilder string_buffer = new StringBuilder();
                    byte[] line = new byte[1024];
                    // Reads up to 1024 bytes at a time until read returns -1 at end of stream, and
                    // a zero return also ends the loop. Each chunk is decoded on its own with the
                    // platform default charset.
                    for(;;){
                        int size = in.read(line);
                        if(size<=0){
                            break;
                        }
                        string_buffer.append(new String(line, 0, size));
                    }
                    // Trimming drops surrounding whitespace, so a body of "OK\n" becomes "OK" and
                    // still matches the check in onPostExecute.
                    result = StringUtils.trim(string_buffer.toString());
                } catch (MalformedURLException e) {
                    Logger.e("HTTP", "error occured", e);
                } catch (IOException e) {
                    Logger.e("HTTP", "error occured", e);
                }
                finally {
                    if (urlConnection != null) urlConnection.disconnect();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // Do nothing
                        }
                    }
                }

                if (result != null) Logger.i(result);
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Only an exact, case-sensitive match counts, so bodies such as "ok" or "OK." post
                // nothing.
                if (result != null && "OK".equals(result)) notifyClacon(context);
            }
        };
        // doInBackground never reads its parameters, so the single null builder passed here has no
        // effect on the request.
        httpTask.execute(new Uri.Builder[]{ null });
    }

    private void notifyClacon(Context context) {
        // Notificationを作成
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("BBガンフロ");
        String mes = ClaconUtl.getNotificationMessage();
        builder.setContentText(mes);
        builder.setTicker(mes);
        // Tapping the notification opens LogoSegaActivity, and setAutoCancel below removes the
        // notification once it is tapped.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, LogoSegaActivity.class), 1048576));
        builder.setSmallIcon(R.drawable.icon);
        builder.setAutoCancel(true);
        // The fixed id R.string.app_name means a new notification replaces any earlier one still
        // on screen, rather than stacking.
        notificationManager.notify(R.string.app_name, builder.build());

        // 次のクラコンタイミングでAlarmManagerから起動するようブロードキャストする
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels the previous PendingIntent for this receiver before making a
        // new one, so an alarm still holding the old one will not fire.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, ClaconBroadcastReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = ClaconUtl.getNextClaconTime();
        // RTC uses wall-clock time and does not wake the device, so a sleeping device gets the
        // broadcast when it next wakes.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), broadcast);
    }

    private static final String TAG = "ClaconBroadcastReceiver";
}
