/*
 * Shows a looping wait animation while it authenticates against the login API, moves on once the
 * login reply arrives, and can also sync image resources into the app's private files directory.
 * onCreate starts the token request, whose callback stores a short non-HTML body as the auth token
 * and calls moveNext; touching the screen also moves on once a token exists. The image path starts
 * at downloadImages, which fires two independent background requests: one checks numbered zip
 * parts, then downloads and unpacks the missing ones one at a time through the threadList queue;
 * the other reads a path/timestamp list and fetches single images that are missing or older than
 * listed. onResume starts the Timer that swaps animation frames, and onPause and moveNext stop it.
 */
package com.lantatra.f4.bbm.an;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatra.f4.bbm.an.contants.AppUrl;
import com.lantatra.f4.bbm.an.util.AuthUtils;
import com.lantatra.f4.bbm.an.util.BackgroundLoader;
import com.lantatra.f4.bbm.an.util.Logger;
import com.lantatra.f4.bbm.an.util.Misc;
import com.lantatra.f4.bbm.an.util.NoahUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

public class WaitActivity extends AbstractMoveNextActivity {

	/**
	 * Number of numbered zip parts (_00 to _09) checked per download, and the denominator of the
	 * "(done/total)" counter text.
	 */
	private static int DOWNLOAD_FILES = 10;

	private Timer timer = null;
	/**
	 * Index into the frame table of setAnimation; kept across pause and resume, so the animation
	 * restarts at the frame where it stopped.
	 */
	private int current_index = 0;
	/**
	 * Step added to current_index on each tick; with 1 the frames play forward and wrap to the
	 * start.
	 */
	private int diff = 1;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it touch the views on that
	 * thread.
	 */
	private Handler handler;
	/**
	 * Progress count shown in textViewFiles; bumped once when the part list is known and once each
	 * time a queued zip download is started.
	 */
	private int downloadFiles = 0;
	/**
	 * Set when the first zip download starts and never cleared, so every later getImageFiles call
	 * queues its task instead of running it.
	 */
	private boolean isNetworking = false;
	/**
	 * Zip download tasks waiting their turn; each finishing task removes and starts the head, so
	 * parts download one at a time in request order.
	 */
	private List<AsyncTask<Uri.Builder, Integer, String>> threadList = new LinkedList<>();


	// コンストラクタ
	public WaitActivity() {
		super(R.layout.activity_wait, MainActivity.class);
	}


	/**
	 * 画面生成時に呼ばれるメソッド
	 * タッチイベント登録/ノア初期化/トークン取得を行う
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面をロックしない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		handler = new Handler();

		// 画面タッチイベントの登録
		// タッチすると次の画面に遷移する
		View view_imgbutton1 = findViewById(R.id.imageView1);
		// Returning false leaves the touch unconsumed; moveNext runs only once the token request
		// below has stored a token.
		view_imgbutton1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// APIで認証が通っている場合は次の画面に遷移する
				if (AuthUtils.getAuthToken() != null) {
					moveNext();
				}
				return false;
			}
		});

		// ノアの初期化
		NoahUtils noahUtils = NoahUtils.get();
		noahUtils.initialize(getApplicationContext(), null);

		// トークン取得
		getToken();
	}

	/**
	 * 認証を行い、トークンを取得するメソッド
	 */
	private void getToken() {
		try {
			// 認証用url取得・コネクション生成
			URL url = new URL(Misc.sslUrl(AppUrl.LoginPage));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			// onCreate initializes NoahUtils before calling getToken, so the game user id sent in
			// this header is read after that initialization.
			conn.addRequestProperty("USER_ID_FBA9X88MAE", NoahUtils.get().getGameUserId());

			// ロードタスク生成・実行
			BackgroundLoader loader = new BackgroundLoader(new BackgroundLoader.Handler() {
				@Override
				public void handle(BackgroundLoader.LoadedInfo result) {
					// A null result or any non-200 status does nothing here, so the screen stays
					// and a touch cannot move on either, as no token was stored.
					if (result != null && result.statusCode == HttpURLConnection.HTTP_OK) {
						// moveNext still runs when the body is rejected as a token, leaving
						// AuthUtils without one.
						String result_code = result.data;

						// トークン部分の処理
						if (result_code.length() <= 200 && !result_code.contains("<!DOCTYPE")) {
							// 200以下でDOCTYPE文字列を含んでいない場合、トークン文字列とみなす
							// AuthUtilsにトークンを格納する
							AuthUtils.setAuthToken(result_code);
						}

						// 次画面に遷移する
						moveNext();
					}
				}
			});

			// 生成したコネクションでトークン取得処理を行う
			loader.execute(conn);
		} catch (Exception e) {
			// Exceptions from building the URL or opening the connection end here, so no request
			// is made and the screen never moves on by itself.
			Logger.e("ERROR", "getToken failed.", e);
		}
	}

	// 最新画像取得
	private void downloadImages() {
		// APIで最新画像のURLを取得する
		getDownloadUrl();

		// APIで差分画像リストを取得し、差分画像のみダウンロード
		checkDiffImageList();
	}

	// 差分画像のみダウンロード
	private void checkDiffImageList() {
		// Network work runs on the background thread; parsing the list, the file checks and the
		// start of each per-image task happen in onPostExecute on the main thread.
		AsyncTask<Uri.Builder, Void, String> task = new AsyncTask<Uri.Builder, Void, String>() {
			@Override
			protected String doInBackground(Uri.Builder... params) {
				StringBuilder sb = null;
				HttpURLConnection urlCon = null;
				InputStream is = null;
				String ret = null;
				try {
					// 差分画像リストを取得
					URL url = new URL("http://dev-images.example/bb/resource/images.txt");
					urlCon = (HttpURLConnection)url.openConnection();
					// 取得方法を指定
					urlCon.setRequestMethod("GET");

					// キャッシュを利用しない
					urlCon.setUseCaches(false);

					// デフォルトでキャッシュを利用しない
					urlCon.setDefaultUseCaches(false);

					// 接続
					urlCon.connect();

					// レスポンスを取得
					is = urlCon.getInputStream();
					sb = new StringBuilder();
					byte[] b = new byte[1024];
					// read returns -1 at end of stream, ending the loop; each 1024-byte chunk is
					// decoded separately with the platform default charset.
					for (int readSize = 0; (readSize = is.read(b)) > 0; ) {
						sb.append(new String(b, 0, readSize));
					}
					ret = sb.toString();
				} catch (MalformedURLException e) {
					Logger.e("HTTP", "error occured", e);
				} catch (IOException e) {
					Logger.e("HTTP", "error occured", e);
				} finally {
					if (urlCon != null) {
						urlCon.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				// Any exception above leaves ret null, which onPostExecute treats as nothing to
				// do.
				if (null != ret) {
					Logger.i(ret);
				}
				return ret;
			}
			@Override
			protected void onPostExecute(String result) {
				//コンソール上の結果表示
				Logger.i("onPostExecute" + result);
				if (null != result) {
					// パスとタイムスタンプが交互に並んだリスト
					String[] listArray = result.split(",");
					// Steps by two and needs a partner element: five fields give the pairs (0,1)
					// and (2,3) and the fifth is ignored; an empty body splits into one element
					// and yields no pair.
					for (int i = 0; i + 1 < listArray.length; i = i + 2) {
						getDiffImage(listArray[i], listArray[i+1]);
					}
				}
			}

			// The timestamp must have at least 19 characters with digits at positions 0-3, 5-6,
			// 8-9, 11-12, 14-15 and 17-18, as in a yyyy-MM-dd HH:mm:ss layout; a shorter string
			// throws StringIndexOutOfBoundsException and non-digits throw NumberFormatException,
			// neither caught here. The deprecated Date constructor takes years since 1900 and a
			// zero-based month, hence the subtractions, and reads the fields in the device time
			// zone.
			private void getDiffImage(String filePath, String imageTimeStamp) {
				Logger.i(filePath);
				// Parse timestamp
				Date updatedAt = new Date(
						Integer.valueOf(imageTimeStamp.substring(0, 4)) - 1900,		//year
						Integer.valueOf(imageTimeStamp.substring(5, 7)) - 1,		//month
						Integer.valueOf(imageTimeStamp.substring(8, 10)),				//date
						Integer.valueOf(imageTimeStamp.substring(11, 13)),			//hrs
						Integer.valueOf(imageTimeStamp.substring(14, 16)),			//min
						Integer.valueOf(imageTimeStamp.substring(17, 19)));			//sec

				Logger.i("timestamp: " + imageTimeStamp + ", updatedAt: " + updatedAt.toString());
				// The walk below turns each "dir/" prefix into a nested File; the leading slash
				// resolves to the files directory itself, so "img/a.png" ends at
				// filesDir/bb/resource/img/a.png.
				String fileName = "/bb/resource/" + filePath;

				// fileDir = /data/user/0/com.lantatra.f4.bbm.an/files
				File fileDir = getFilesDir();
				// resolve dir
				while(fileName.contains("/")) {
					String tempDir = fileName.substring(0, fileName.indexOf("/") + 1);

					File file = new File(fileDir, tempDir);
					fileDir = file;
					fileName = fileName.substring(fileName.indexOf("/") + 1);
				}
				File file = new File(fileDir, fileName);
				// Canonical check rejects listed paths that climb out with "..", e.g. "../../x"
				// resolves above filesDir and is skipped without downloading.
				if (!isWithinDir(getFilesDir(), file)) {
					Logger.i("skip file outside files dir: " + filePath);
					return;
				}

				Logger.i("local file.getAbsolutePath(): " + file.getAbsolutePath());
				if (!file.exists()) {
					downloadImage("/bb/resource/" + filePath, file);		//ディレクトリも考慮してロケーションの設定をしっかり考えて
					Logger.i("new image");
				} else {
					Logger.i("current lastModified: " + file.lastModified() + ", toDate" + new Date(file.lastModified()).toString());
					// A completed download stamps the file with the time of writing, so a later
					// pass treats it as current unless the list carries a newer timestamp.
					if (file.lastModified() < updatedAt.getTime()) {
						downloadImage("/bb/resource/" + filePath, file);	//ディレクトリも考慮してロケーションの設定をしっかり考えて
						Logger.i("update image");
					} else {
						Logger.i("already updated");
					}
				}
			}

			private void downloadImage(String filePath, File file) {
				if (filePath.contains("bunner_test")) {
					Logger.i("lastModified: " + file.lastModified());
					Logger.i("AbsolutePath: " + file.getAbsolutePath());
				}
				// filePath keeps its leading slash, so it joins the host directly into the
				// download URL.
				final String downloadUrl = "http://ios-images.example" + filePath;
				// Each image gets its own task; execute uses AsyncTask's default serial executor,
				// so these downloads run one after another.
				AsyncTask<Uri.Builder, Void, String> subTask = new AsyncTask<Uri.Builder, Void, String>() {
					@Override
					protected String doInBackground(Uri.Builder... params) {
						DataInputStream dis = null;
						BufferedOutputStream dos = null;
						try {
							URL url = new URL(downloadUrl);
							HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
							urlCon.setRequestMethod("GET");
							// キャッシュを利用しない
							urlCon.setUseCaches(false);
							// デフォルトでキャッシュを利用しない
							urlCon.setDefaultUseCaches(false);
							// 接続
							urlCon.connect();
							Logger.i("responseCode:" + urlCon.getResponseCode());
							// A non-200 response writes nothing, leaving any existing file and its
							// old timestamp as they were, so the next pass tries again.
							if(HttpURLConnection.HTTP_OK == urlCon.getResponseCode()) {
								dis = new DataInputStream(urlCon.getInputStream());
								// Creates bb/resource and any subfolders of the listed path before
								// the file is opened.
								file.getParentFile().mkdirs();
								dos = new BufferedOutputStream(new FileOutputStream(file));

								byte bytes[] = new byte[4096];
								int totalByte = 0;
								int loopCount = 0;
								for(int readByte; -1 != (readByte = dis.read(bytes)); totalByte += readByte, loopCount++) {
									dos.write(bytes, 0, readByte);
								}
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if(null != dis) {
								try {
									dis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(null != dos) {
								try {
									dos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						return null;
					}
					@Override
					protected void onPostExecute(String result) {
						//画像の場合特に画面変化は不要・別途コンソール上のログ表示とする
						Logger.i("onPostExecute lastModified: " + file.lastModified());
					}
				};
				subTask.execute((Uri.Builder)null);
			}
		};
		// downloadImages starts getDownloadUrl's task just before this one, and both go through
		// the same serial executor.
		task.execute((Uri.Builder)null);
	}

	// APIで最新画像のURLを取得する
	private void getDownloadUrl() {

		AsyncTask<Uri.Builder, Void, String> task = new AsyncTask<Uri.Builder, Void, String>() {

			@Override
			protected String doInBackground(Uri.Builder... params) {

				StringBuilder sb = null;
				HttpURLConnection urlCon = null;
				InputStream is = null;
				String ret_result = null;

				try {

					// APIコール(GET)で最新画像のURLを取得する
					URL url_api = new URL("http://img.example/bbm/bb/" + AppUrl.CheckAdditionalImageFilePage.path);
					Logger.i("http://img.example/bbm/bb/" + AppUrl.CheckAdditionalImageFilePage.path);
					urlCon = (HttpURLConnection)url_api.openConnection();
					urlCon.setRequestMethod("GET");				// 取得方法を指定
					urlCon.setUseCaches(false);					// キャッシュを利用しない
					urlCon.setDefaultUseCaches(false);			// デフォルトでキャッシュを利用しない
					urlCon.connect();							// 接続

					is = urlCon.getInputStream();
					sb = new StringBuilder();
					byte[] b = new byte[1024];
					for (int readSize = 0; (readSize = is.read(b)) > 0; ) {
						sb.append(new String(b, 0, readSize));
					}

					// レスポンスの最初のカンマ以降をダウンロードパスとして取り出す
					ret_result = sb.toString().substring(sb.toString().indexOf(",") + 1);

				} catch (MalformedURLException e) {
					Logger.e("HTTP", "error occured", e);
				} catch (IOException e) {
					Logger.e("HTTP", "error occured", e);
				} finally {
					if (urlCon != null) {
						urlCon.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				// ret_result is the text after the first comma: "v1,base/pack.zip" gives
				// "base/pack.zip", and a body with no comma is kept whole because indexOf returns
				// -1. It stays null after any exception.
				if (null != ret_result) {
					Logger.i(ret_result);
				}

				return ret_result;

			}

			@Override
			protected void onPostExecute(String result) {

				if (result != null) {

					// Posting defers the count bump until this callback returns, after the missing
					// parts below have already been handed to getImageFiles.
					handler.post(new Runnable() {
						public void run() {
							// 現在のダウンロード数 + 1
							downloadFiles++;
							TextView textViewFiles = (TextView)findViewById(R.id.textViewFiles);
							textViewFiles.setText(String.format("(%s/%s)", downloadFiles, DOWNLOAD_FILES));
						}
					});

					List<Integer> indexList = new LinkedList<Integer>();
					// 画像リソースがダウンロード済みか？チェックする
					// 存在しない場合のみダウンロードする
					File fileDir = getFilesDir();
					// Local names come from the last URL segment: a result ending in "pack.zip"
					// checks pack_00.zip through pack_09.zip directly under filesDir, the names
					// getImageFiles saves each part under.
					for (int i = 0; i < DOWNLOAD_FILES; i++) {

						String download_path = StringUtils.trim(StringUtils.substringAfterLast(result, "/"));	// substringAfterLast/trim
						String download_file_path = StringUtils.substringBeforeLast(download_path, ".zip") + "_0" + i + ".zip";

						File outputFile = new File(fileDir, download_file_path);

						// Only absence counts; an existing file of that name is skipped regardless
						// of its contents.
						if (!outputFile.exists()) {
							Logger.i("not exist file: " + outputFile.getAbsolutePath());
							indexList.add(i);
						} else {
							Logger.i("exist file: " + outputFile.getAbsolutePath());
						}

					}
					int i = 0;
					// With every part present the screen moves on at once; otherwise moving on is
					// left to the last queued download.
					if (indexList.size() == 0) {
						moveNext();
					} else {
						for (int index: indexList) {
							i++;
							Logger.i("index: " + i);

							// The remote URL is result with ".zip" replaced by "_0<index>.zip",
							// matching the local names checked above; the second argument is true
							// only for the last missing part.
							String downloadFile = StringUtils.substringBeforeLast(result, ".zip") + "_0" + index + ".zip";
							getImageFiles(downloadFile, indexList.size() == i);
						}
					}

				} else {
					Logger.i("result is null.");
					moveNext();
				}

			}

		};
		task.execute((Uri.Builder)null);

	}

	// ファイルダウンロード処理(zipファイル)
	protected void getImageFiles(final String downloadUrl, final boolean canMoveNext) {
		// Example with three missing parts: the count reaches 1 from getDownloadUrl, then 2 and 3
		// as the second and third tasks start, and the third's completion calls moveNext, so the
		// text ends at "(3/10)".
		Logger.i("getImageFiles(). downloadUrl: " + downloadUrl + ", canMoveNext: " + canMoveNext);
		AsyncTask<Uri.Builder, Integer, String> task = new AsyncTask<Uri.Builder, Integer, String>() {

			@Override
			protected String doInBackground(Uri.Builder... params) {

				Logger.i("getImageFiles#doInBackground():" + downloadUrl);
				DataInputStream dis = null;
				DataOutputStream dos = null;
				HttpURLConnection urlCon = null;
				ZipInputStream zis = null;
				BufferedOutputStream fos = null;
				try {

					URL url = new URL(downloadUrl);
					urlCon = (HttpURLConnection)url.openConnection();
					urlCon.setRequestMethod("GET");				// 取得方法を指定
					urlCon.setUseCaches(false);					// キャッシュを利用しない
					urlCon.setDefaultUseCaches(false);			// デフォルトでキャッシュを利用しない
					urlCon.connect();							// 接続

					if(HttpURLConnection.HTTP_OK == urlCon.getResponseCode()) {
						int totalLength = urlCon.getContentLength();
						Logger.i("totalLength:" + totalLength);
						dis = new DataInputStream(urlCon.getInputStream());
						// DLしたファイルをルートディレクトリ(files)に保存する
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(StringUtils.substringAfterLast(downloadUrl, "/"), Context.MODE_PRIVATE)));
						byte bytes[] = new byte[4096];
						int totalByte = 0;
						int loopCount = 0;
						// ダウンロードしたデータをファイルに書き込む
						for(int readByte; -1 != (readByte = dis.read(bytes)); totalByte += readByte, loopCount++) {
							dos.write(bytes, 0, readByte);
							onProgressUpdate(loopCount + 1, totalLength);
						}
						// 解凍前に書き込み内容をファイルへ反映する
						dos.flush();
					}

					// 保存済みのzipファイルを解凍する
					zis = new ZipInputStream(openFileInput(StringUtils.substringAfterLast(downloadUrl, "/")));
					// Runs whether or not the response was 200: the saved file of that name is
					// opened, and if none exists the FileNotFoundException lands in the
					// IOException handler below.
					ZipEntry zipEntry = null;
					while((zipEntry = zis.getNextEntry()) != null) {
						if (!zipEntry.isDirectory()) {
							// Entries whose names climb out of filesDir, such as "../x", are
							// skipped before any directory or file is created.
							if (!isWithinDir(getFilesDir(), new File(getFilesDir(), zipEntry.getName()))) {
								Logger.i("skip entry outside files dir: " + zipEntry.getName());
								continue;
							}
							// getAbsolutePath prefixes the process working directory, and the loop
							// below recreates each directory segment of that path under filesDir
							// with mkdir, parent before child; the first "/" segment resolves to
							// filesDir itself.
							String fileName = new File(zipEntry.getName()).getAbsolutePath();	// if file name exists upper directory
				            // fileDir = /data/user/0/com.lantatra.f4.bbm.an/files
				            File fileDir = getFilesDir();
				    		// create dir
				    		while(fileName.contains("/")) {
				    			String tempDir = fileName.substring(0, fileName.indexOf("/") + 1);

				    			File file = new File(fileDir, tempDir);
				    			if (!file.exists()) {
				    				file.mkdir();
				    			}
				    			fileDir = file;
				    			fileName = fileName.substring(fileName.indexOf("/") + 1);
				    		}

							final File outputFile = new File(fileDir, fileName);
							// fos is reassigned per entry and closed at the end of each, so the
							// finally block only sees the last one.
							fos = new BufferedOutputStream(new FileOutputStream(outputFile));
							byte[] buffer = new byte[1024];
							for (int len = 0; (len = zis.read(buffer)) != -1; ){
								fos.write(buffer, 0, len);
							}
							Logger.i("file: " + outputFile.getAbsolutePath() + ", getTime(): " + zipEntry.getTime());
							zis.closeEntry();
							fos.close();
							// Stamping the entry's own time, not the extraction time, lets the
							// timestamp comparison in getDiffImage tell whether a listed image is
							// newer than the copy from the zip.
							outputFile.setLastModified(zipEntry.getTime());
							Logger.i("file: " + outputFile.getAbsolutePath() + ", lastModified: " + outputFile.lastModified());
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Each close error is swallowed so the remaining streams still close and the
					// connection is released.
					if(null != dis) {
						try {
							dis.close();
						} catch (IOException e) {
						}
					}
					if(null != dos) {
						try {
							dos.close();
						} catch (IOException e) {
						}
					}
					if(null != fos) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
					if(null != zis) {
						try {
							zis.close();
						} catch (IOException e) {
						}
					}
					if(null != urlCon) {
						urlCon.disconnect();
					}
				}

				return null;

			}

			@Override
			protected void onPostExecute(String result) {

				// An empty queue means this was the last requested part, so the screen moves on;
				// otherwise the next part starts only after this one has been written and
				// unpacked.
				if (threadList.size() == 0) {
					moveNext();
				} else {
					// 現在のダウンロード数 + 1
					downloadFiles++;
					TextView textViewFiles = (TextView)findViewById(R.id.textViewFiles);
					textViewFiles.setText(String.format("(%s/%s)", downloadFiles, DOWNLOAD_FILES));

					(threadList.remove(0)).execute((Uri.Builder)null);
				}

			}

		};
		// 現在処理中の場合は後でやる
		if (!isNetworking) {
			// getDownloadUrl's onPostExecute calls this on the main thread, so the check and the
			// flag change cannot interleave and only the first task starts directly.
			task.execute((Uri.Builder)null);
			isNetworking = true;
		} else {
			threadList.add(task);
		}

	}

	/**
	 * 次画面に遷移するメソッド
	 */
	@Override
	protected void moveNext() {

		// アニメーション処理のクリア
		clearTimer();

		// 次画面に遷移する
		super.moveNext();

	}


	/**
	 * 画面が一時停止された場合のメソッド
	 */
	@Override
	protected void onPause() {

		// アニメーション処理のクリア
		clearTimer();

		// 親クラスのポーズ処理を呼び出す
		super.onPause();

	}


	/**
	 * ポーズからの復帰のメソッド
	 */
	@Override
	protected void onResume() {

		// アニメーション処理を設定する
		setAnimation();

		// 親クラスの復帰処理を呼び出す
		super.onResume();

	}


	/**
	 * 指定ファイルがベースディレクトリ配下にあるか判定するメソッド
	 */
	private static boolean isWithinDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links; appending the separator stops a
			// sibling such as ".../files2" from passing as inside ".../files". A path that cannot
			// be resolved counts as outside.
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * アニメーション処理をクリアするメソッド
	 */
	private void clearTimer() {

		// Nulling the field makes repeat calls from onPause, moveNext and setAnimation do nothing;
		// cancel stops future runs and purge drops the cancelled task from the timer's queue.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

	}


	/**
	 * アニメーション処理を設定するメソッド
	 */
	private void setAnimation() {

		// アニメーション処理をクリア
		clearTimer();

		// 表示対象のImageViewオブジェクト取得
		final ImageView view_imgview2 = (ImageView)findViewById(R.id.imageView2);

		// タイマーを設定
		this.timer = new Timer();

		// 画像リソースをリストに設定
		final int[] image_ids = {   R.drawable.wait_01, R.drawable.wait_01,
				R.drawable.wait_02, R.drawable.wait_02,
				R.drawable.wait_03, R.drawable.wait_03,
				R.drawable.wait_04, R.drawable.wait_04,
				R.drawable.wait_03,
				R.drawable.wait_02,
				R.drawable.wait_01 };

		// 2秒後にスケジューラ開始、0.25秒毎に画像を変更
		timer.schedule(new TimerTask() {
			// Eleven frames at 250 ms make one 2750 ms cycle; frames shown twice in the table stay
			// up for 500 ms.
			@Override
			public void run() {
				// The Timer runs on its own thread, so the frame swap is posted to the view's UI
				// thread.
				view_imgview2.post(new Runnable() {
					public void run() {
						// 画像セット
						view_imgview2.setImageResource(image_ids[current_index]);
						// 次参照インデックスを加算、終端に達したら先頭に戻す
						current_index = current_index + diff;
						// Wraps after the eleventh frame; as the table ends and starts with
						// wait_01, that frame stays up for three straight ticks, 750 ms, around
						// each wrap.
						if (current_index == image_ids.length) {
							current_index = 0;
						}
					}
				});
			}
		}, 2000, 250);

	}

}
