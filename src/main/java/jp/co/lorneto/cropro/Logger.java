/*
 * Sends warnings and errors to android.util.Log under the tag CroPro, while v, i and d discard
 * their messages.
 */
package jp.co.lorneto.cropro;

import android.util.Log;

public class Logger {
  private static final String TAG = "CroPro";
  
  public static final void v(String msg) {
  }
  
  public static final void i(String msg) {
  }
  
  public static final void d(String msg) {
  }
  
  public static final void w(String msg) {
    Log.w(TAG, msg);
  }
  
  public static final void e(String msg) {
    Log.e(TAG, msg);
  }
}
