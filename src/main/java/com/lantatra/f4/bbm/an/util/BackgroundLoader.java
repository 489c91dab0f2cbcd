/*
 * Reads the response of a caller-prepared HttpURLConnection on an AsyncTask worker thread and
 * optionally rewrites the text with a Decorator. It then hands a LoadedInfo to the Handler in
 * onPostExecute on the UI thread. The result passes between the two phases through the _info
 * field. onPostExecute clears the handler and decorator, so an instance serves a single execution.
 */
package com.lantatra.f4.bbm.an.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/** 非同期ローダー. */
public class BackgroundLoader extends AsyncTask<HttpURLConnection, Void, Void> {
  /**
   * 読み込み結果を扱うハンドラー.
   */
  public interface Handler {
    /**
     * 読み込み結果を扱う.
     * @param info 読み込み結果
     */
    void handle(LoadedInfo info);
  }

  /**
   * 読み込み結果に対して加工を行うデコレータークラス.
   */
  public interface Decorator {
    /**
     * 与えられたインプットに対して加工を行う.
     * @param in インプット
     * @return 加工後のデータ
     */
    String decorate(String in);
  }

  /** 読み込み結果. */
  public static class LoadedInfo {
    /** 読み込んだデータ. */
    public final String data;
    /** 読み込み元URL. */
    public final URL url;
    /** レスポンスステータスコード. */
    public final int statusCode;

    /**
     * コンストラクタ.
     * @param data データ
     * @param url 元URL
     * @param statusCode ステータスコード
     */
    public LoadedInfo(final String data, final URL url, final int statusCode) {
      this.data = data;
      this.url = url;
      this.    statusCode = statusCode;
    }

    @Override
    public String toString() {
      return "{ statusCode: " + Integer.toString(statusCode)
              + ", data: \"" + data + "\""
              + ", url: \"" + url + "\""
              + " }";
    }
  }

  /** ハンドラー. */
  private Handler handler;
  /** デコレータ. */
  private Decorator decorator;
  /** 読み込み結果. */
  private LoadedInfo _info = null;

  /**
   * コンストラクタ.
   * @param handler ハンドラー
   * @param decorator デコレータ
   */
  public BackgroundLoader(final Handler handler, final Decorator decorator) {
    this.handler = handler;
    this.decorator = decorator;
  }

  /**
   * コンストラクタ.
   * @param handler ハンドラー
   */
  public BackgroundLoader(final Handler handler) {
    this(handler, null);
  }

  @Override
  protected Void doInBackground(final HttpURLConnection... params) {
    HttpURLConnection con = null;
    BufferedReader reader = null;
    try {
      // Only the first connection passed to execute is used; connecting and reading each get a
      // 25-second limit.
      con = params[0];
      con.setConnectTimeout(25000);
      con.setReadTimeout(25000);
      com.lantatra.f4.bbm.an.util.Logger.d("BackgroundLoader", "start loading time=" + Long.toString(System.currentTimeMillis()) + ", url=" + con.getURL().toString());
      con.connect();
      com.lantatra.f4.bbm.an.util.Logger.d("BackgroundLoader", "connected time=" + Long.toString(System.currentTimeMillis()) + ", url=" + con.getURL().toString());

      int responseCode = con.getResponseCode();

      // Codes below 400 count as success; any higher code is turned into an IllegalStateException
      // so the catch below reports it.
      if (responseCode < 400) {
        // Success
        reader = new BufferedReader(new InputStreamReader(con
                .getInputStream()));
        StringBuilder buf = new StringBuilder();
        String text;
        while ((text = reader.readLine()) != null) {
          // readLine strips line terminators, so every line gets "\n" back; the text therefore
          // ends in a newline and CRLF becomes LF.
          buf.append(text).append("\n");
        }
        String in = buf.toString();
        if (decorator != null) {
          in = decorator.decorate(in);
        }
        Logger.d("BackgroundLoader", "end loading time="
                + Long.toString(System.currentTimeMillis()) + ", url="
                + con.getURL().toString());
        _info = new LoadedInfo(in, con.getURL(), con.getResponseCode());
      } else {
        throw new IllegalStateException("status code error. code = "
                + con.getResponseCode());
      }
    } catch (IllegalStateException e) {
      Logger.e("ERROR", "status code error. url=" + params[0], e);
      // Any IllegalStateException, including the status error above, is reported as status 401
      // with null data, whatever the server actually sent.
      _info = new LoadedInfo(null, con.getURL(), 401);
    } catch (SocketTimeoutException e) {
      Logger.e("ERROR", "loading timed out. url=" + params[0], e);
      // A connect or read time-out is reported as status 408 with null data.
      _info = new LoadedInfo(null, con.getURL(), 408);
    } catch (Exception e) {
      Logger.e("ERROR", "loadUrl failed. url=" + params[0], e);
      // Any other failure leaves _info null, so the handler receives null rather than a LoadedInfo
      // and must check for it.
      _info = null;
    } finally {
      // The reader is closed and the connection disconnected on every path, including failures.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignore) {
        }
      }
      if (con != null) {
        con.disconnect();
      }
    }

    return null;
  }

  @Override
  protected void onPostExecute(final Void arg) {
    // Runs on the UI thread after doInBackground, so the handler may update views here.
    handler.handle(_info);
    _info = null;
    decorator = null;
    handler = null;
  }
}
