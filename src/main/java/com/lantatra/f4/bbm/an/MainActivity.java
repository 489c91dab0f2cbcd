/*
 * Hosts the game in a full-screen WebView and acts as the native side of the page. URL loads,
 * JavaScript alerts and the JavaScript bridges carry commands from the page to sound, music,
 * indicator, sensor, ad-tracking and in-app billing handlers. Navigation to the game server's host
 * goes through WebViewLoader. Load errors, redirects, auth requests and a 25-second timer end in
 * popups whose buttons call the page's postNetworkError(). Billing runs as purchase, then server
 * notification, then consumption, and keeps two order lists in SettingUtils so that onResume can
 * replay any step that did not finish. onResume loads the first page once; on later resumes it
 * checks the reward endpoint, and motion sensors pass readings to the page while they are on.
 */
package com.lantatra.f4.bbm.an;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lantatra.f4.bbm.an.billing.DetachedPurchase;
import com.lantatra.f4.bbm.an.billing.IabHelper;
import com.lantatra.f4.bbm.an.billing.IabResult;
import com.lantatra.f4.bbm.an.billing.Inventory;
import com.lantatra.f4.bbm.an.billing.Purchase;
import com.lantatra.f4.bbm.an.contants.Api;
import com.lantatra.f4.bbm.an.contants.AppUrl;
import com.lantatra.f4.bbm.an.contants.Commands;
import com.lantatra.f4.bbm.an.contants.ResultCode;
import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.ActivityIndicatorView;
import com.lantatra.f4.bbm.an.util.AuthUtils;
import com.lantatra.f4.bbm.an.util.BackgroundLoader;
import com.lantatra.f4.bbm.an.util.BackgroundLoader.LoadedInfo;
import com.lantatra.f4.bbm.an.util.BgmUtils;
import com.lantatra.f4.bbm.an.util.Logger;
import com.lantatra.f4.bbm.an.util.Misc;
import com.lantatra.f4.bbm.an.util.NoahUtils;
import com.lantatra.f4.bbm.an.util.PostUtil;
import com.lantatra.f4.bbm.an.util.SettingUtils;
import com.lantatra.f4.bbm.an.util.SoundUtils;
import com.lantatra.f4.bbm.an.util.WebViewLoader;
import com.lantatra.f4.bbm.an.view.FooterSurfaceView;
import com.lantatra.f4.bbm.an.view.HeaderSurfaceView;
import com.lantatra.f4.bbm.an.websocket.SamuraiFactory;
import com.smrtbeat.SmartBeat;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.co.lorneto.cropro.CroProManager;
import jp.noahapps.sdk.Noah;

import org.json.JSONException;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class MainActivity extends Activity implements SensorEventListener {

    // Exposed to page JavaScript as "android" in onCreate. Each update method takes a JSON string
    // and hands it to the matching surface view, logging a JSONException instead of passing it
    // back to the page.
    class JSObject {
        @JavascriptInterface
        public void updateHeader(final String headerJson) {
    	    Logger.i("headerJson: " + headerJson);
    	    try {
    		headerSurfaceView.setProperties( headerJson );
    	    } catch (JSONException e) {
    		Logger.e("BB", e.getMessage(), e);
    	    }
        }
        @JavascriptInterface
        public void updateFooter(final String footerJson) {
    	    Logger.i("footerJson: " + footerJson);
    	    try {
    		footerSurfaceView.setProperties( footerJson );
    	    } catch (JSONException e) {
    		Logger.e("BB", e.getMessage(), e);
    	    }
        }
        @JavascriptInterface
        public String hasAsset(final String assetName) {
            return null;
        }
    }

    // Logs every path under the given directory. It recurses into each subdirectory right after
    // logging that subdirectory's path, and logs the plain files of the current level only after
    // all nested entries have been logged.
    protected void dumpFile(final File f) {
	for(final File c : f.listFiles()) {
	    if (c.isDirectory()) {
	        Logger.i("FILEDUMP", c.getAbsolutePath());
		dumpFile(c);
	    }
	}
	for(final File c : f.listFiles()) {
	    if (c.isFile()) {
	        Logger.i("FILEDUMP", c.getAbsolutePath());
	    }
	}
    }

    // Builds the screen in a fixed order: window flags, content view, resource id table, margins,
    // WebView settings and clients, JavaScript bridges, audio, header and footer views, sensor
    // manager, starting URL from the intent, then crash reporting and the user id. The first page
    // is not loaded here; onResume loads it while init_webview is still true.
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Build.HARDWARE value of "unknown" is treated as an emulator, and the process exits
        // before any setup.
        final boolean isEmu = "unknown".equals(Build.HARDWARE);
        if ( isEmu ) {
            System.exit(0);
        }
    	
    	//
        // NOAH setting
    	//
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, because Android rejects it once
        // content has been added.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup current_layout = (ViewGroup) findViewById(R.id.frameLayout1);
        noah.initialize(this, current_layout);
    	
        setContentView(R.layout.activity_main);

        try {
            // Builds the resource id table from the application context; any failure aborts
            // creation as an unchecked exception.
            ResourceIdConverter.get().build( getApplicationContext() );
        } catch ( final Exception e ) {
            throw new RuntimeException( e );
        }
        
        dpi = Misc.calcDPI(this);
        // The margins from Misc.calcMargin are applied both to the WebView and to the heights of
        // the top and bottom spacer views below.
        final Rect margin_rect = Misc.calcMargin(this);

        final File cache_dir = getCacheDir();
        if (!cache_dir.exists()) {
            cache_dir.mkdir();
        }
        
        Logger.i("INFO", "cache path = " + cache_dir.getAbsolutePath() );
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCacheMaxSize(0x10000000); // 0x10000000 = 256MB
        webView.getSettings().setAppCachePath(cache_dir.getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        // Cached copies are used whenever they exist, even if expired, and the network is used
        // only on a miss; the CLEAR_CACHE and WEBVIEW_CLEAR_CACHE commands are what empty the
        // cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        FrameLayout.LayoutParams params = ( FrameLayout.LayoutParams ) webView.getLayoutParams();
        params.topMargin = margin_rect.top;
        params.bottomMargin = margin_rect.bottom;
        params.leftMargin = margin_rect.left;
        params.rightMargin = margin_rect.right;
        webView.setLayoutParams( params );

        findViewById(R.id.topSpacer).getLayoutParams().height = margin_rect.top; 
        findViewById(R.id.bottomSpacer).getLayoutParams().height = margin_rect.bottom;

        // Every failure callback in this client stops the load, hides the indicator and shows a
        // popup; only shouldOverrideUrlLoading decides where navigation goes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                Logger.e("WebView", String.format("receive error. code=%d, message=%s, url=%s", errorCode, description, failingUrl));
                view.stopLoading();
                // Replaces the failed page with the bundled error page before the popup appears.
                view.loadUrl("file:///android_asset/error_page.html");
                stopIndicator();

                // A timeout shows a plain notice and a refused connection shows an error with no
                // reload. An authentication failure sends the user to WaitActivity, and any other
                // code offers to reload the top page after OK.
                switch (errorCode) {
                case ERROR_TIMEOUT:
                    onTimeout();
                    break;
                case ERROR_CONNECT:
                    onNetworkError();
                    break;
                case ERROR_AUTHENTICATION:
                    onSessionExpired();
                    break;
                default:
                    onNetworkError(true);
                    break;
                }
            }
            
	    // Too many redirects is handled like an unknown load error: the load stops, the indicator
	    // hides, and a popup offers to reload the top page.
	    @Override
	    public void onTooManyRedirects(final WebView view, final Message cancelMsg, final Message continueMsg) {
                view.stopLoading();
                stopIndicator();
                onNetworkError(true);
	    }

	    // HTTP auth and login requests are never answered; the load is stopped and the same
	    // top-page reload popup is shown.
	    @Override
	    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
            	Logger.w("WARN", "HttpAuthRequest is received");
                view.stopLoading();
                stopIndicator();
                onNetworkError(true);
	    }

	    @SuppressLint("NewApi")
	    @Override
	    public void onReceivedLoginRequest (WebView view, String realm, String account, String args) {
            	Logger.w("WARN", "LoginRequest is received");
                view.stopLoading();
                stopIndicator();
                onNetworkError(true);
	    }
	        
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                
        	// current_location is set through setCurrentLocation and reset to an empty string when
        	// a page finishes, so a page start that was not announced beforehand is only logged.
        	if ( !current_location.equals(url) ) {
        	    Logger.i("INFO", "unhandled url loading has been started. url=" + url);
        	}
        	
                // A WEBVIEW_CLEAR_CACHE command only raises the flag; the cache, history and find
                // matches are wiped here, once, at the next page start.
                if (is_webview_clear && view != null) {
                    view.clearCache(true);
                    view.clearHistory();
                    view.clearMatches();
                    is_webview_clear = false;
                }
                
                // The delayed check shares timeout and timeout_target. onPageFinished clears
                // timeout, and a later start replaces the target, so the check fires only if this
                // same URL is still loading 25 seconds later. For example, start A, then start B,
                // with no finish: after 25 s the check for A sees target B and does nothing, while
                // B's own check fires.
                timeout = true;
                timeout_target = url;
                view.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (timeout && timeout_target.equals(url)) {
                            Logger.d("PageLoading", "page loading timeout. url=" + url);
                            try {
                                view.stopLoading();
                            } catch (final Exception e) {
                            }
                            stopIndicator();
                            onTimeout();
                        }
                    }
                }, 25000);

                Logger.d("PageLoading", "page loading start. time=" + Long.toString(System.currentTimeMillis()) + ", url=" + url);
            }

            @SuppressLint("JavascriptInterface") @Override
            public void onPageFinished(final WebView view, final String url) {
                timeout = false;
                // The bridge is registered again after every finished page, on top of the
                // registration in onCreate.
                view.addJavascriptInterface( new JsModule(), "androidbb" );
                view.setVerticalScrollbarOverlay(true);
                stopIndicator();
                Logger.i("PageLoading", "page loading finished. time=" + Long.toString(System.currentTimeMillis()) + ", url=" + url);
                // Clears the expected location and records the finished URL twice: in memory, as
                // the page to return to after a purchase, and in settings as the last access URL.
                current_location = "";
                lastLoadedUrlString = url;
                settings.setString(Settings.LAST_ACCESS_URL, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Logger.i("shouldOverrideUrlLoading", "url=" + url);
                if (url.startsWith("game:")) {
                    executeGameCommand(view, url);
                }
                else {
                    // Any navigation other than a game: command turns the motion sensors off, so a
                    // page that needs them must send DEVICE_START again.
                    stopMotionSensor();
                    if ( url.startsWith("bb-api:") ) {
                        executeApiCommand(view, url);
                    }
                    // only the game server's pages load here, with the page's native interfaces; other pages open in a viewer
                    else if (url.startsWith("http") && Uri.parse(Misc.url(AppUrl.INIT_URL)).getHost().equals(Uri.parse(url).getHost())) {
                        executePageLoading(view, url);
                    }
                    else {
                        // Other schemes and hosts open in whatever app handles ACTION_VIEW; if no
                        // app handles it, the URL is dropped without notice.
                        final Uri uri = Uri.parse(url);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        try {
                            MainActivity.this.startActivity(intent);
                        } catch (final ActivityNotFoundException e) {
                        }
                    }
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                Logger.i("INFO", "switch page to " + message);
                if (message.startsWith("game:")) {
                    executeGameCommand(view, message);
                    result.cancel(); // not showing dialog
                } else if (message.startsWith("bb-api:")) {
                    executeApiCommand(view, message);
                    result.cancel(); // not showing dialog
                } else {
                    executePageLoading(view, message);
                    result.cancel(); // not showing dialog
                }
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface( new JsModule(), "androidbb" );
        
        // The page gets three bridges: androidbb (JsModule), WebSocketFactory (SamuraiFactory
        // bound to this WebView) and android (JSObject, added below).
        final SamuraiFactory wsFactory = new SamuraiFactory(webView);
        webView.addJavascriptInterface(wsFactory, "WebSocketFactory");
        
        webView.setVerticalScrollbarOverlay(true);

        // The fade overlay and spinner cover the page from the start until the first load ends.
        fadeIn();

        sound.initialize();
        bgm.initialize();
        
        headerSurfaceView = (HeaderSurfaceView)findViewById(R.id.headerSurfaceView);
        // The header and footer stay hidden until the page sends DRAW_HF_ON.
        headerSurfaceView.setVisibility(View.INVISIBLE);
        footerSurfaceView = (FooterSurfaceView)findViewById(R.id.footerSurfaceView);
        footerSurfaceView.setVisibility(View.INVISIBLE);

	sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        
        // An intent extra named webViewInitialUrl replaces the top page as the first URL loaded in
        // onResume.
        initialUrlString = null;
        final Intent intent = getIntent();
        if (intent != null) {
            initialUrlString = intent.getStringExtra("webViewInitialUrl");
        }
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface( new JSObject(), "android" );
        
        //
        // for purchase
        //
        mPriceList = new LinkedList<String>();
	// mPriceList and mSkuList are parallel lists filled in preparePurchase: the price at index i
	// belongs to the SKU at index i.
	mSkuList   = new LinkedList<String>();

        // garbage collection
        System.gc();

        //
        // smartBeat
        //
        String pid;
        SmartBeat.initAndStartSession(this.getApplication(), "YOUR_SMARTBEAT_API_KEY");
        SmartBeat.enableAutoScreenCapture();
        SmartBeat.enableLogCat();

        //
        // noah
        //
        final NoahUtils noahUtil = NoahUtils.get();
        noahUtil.initialize(getApplicationContext(), null);
	// When NoahUtils has a game user id, that id tags the crash reports.
	pid = noahUtil.getGameUserId();
        if ( pid  != null ) {
            SmartBeat.setUserId(pid);
        }
    }

    // Returns the value computed by Misc.calcDPI in onCreate; it is zero until onCreate runs.
    public int getDpi() {
        return dpi;
    }

    public SettingUtils getSettingUtils() {
        return settings;
    }
    
    // Silences audio and pauses the Noah session before calling the superclass, then pauses the
    // WebView's JavaScript timers, which applies to every WebView in the process.
    @Override
    protected void onPause() {
        bgm.pause();
        sound.stop();
        noah.onPause();
        super.onPause();
        if ( webView != null ) {
            webView.pauseTimers();
        }
    }

    // Runs on every return to the foreground, in this order: replays the billing queues,
    // reconnects Noah, reports a session start, then loads the first page (first call only) or
    // checks rewards. After that it restarts sensors if they were on, resumes WebView timers and
    // sends CroPro events.
    @Override
    protected void onResume() {
        super.onResume();
        
        //
        // purchase
        //
        preparePurchase();

	//
        // NOAH setting
	//
	final ViewGroup current_layout = (ViewGroup) findViewById(R.id.frameLayout1);
	// The layout is looked up again, so Noah is initialized on every resume before connect() runs.
	noah.initialize(this, current_layout);
        noah.connect();

        //
        // appAdForce
        //
        // ltv
        AdManager.updateFrom2_10_4g();
        AdManager ad = new AdManager(this);
        Intent it = getIntent();
        ad.setUrlScheme(it);        
        AnalyticsManager.sendStartSession(this);

        // init_webview is true only on the first resume. The loader's handler then runs
        // checkReward after the first page has loaded, so the reward check follows that load
        // rather than racing it.
        if (init_webview) {
            if (initialUrlString == null) {
                moveToToppage();
            } else {
                executePageLoading(webView, initialUrlString, new BackgroundLoader.Handler() {
                    @Override
                    public void handle(final LoadedInfo result) {
                        checkReward();
                    }
                });
                // Cleared once used, so the intent URL is loaded at most once.
                initialUrlString = null;
            }
            init_webview = false;
        } else {
            checkReward();
        }

        // motion_enable survives onStop, so sensors the page turned on are registered again after
        // a stop and resume.
        if (motion_enable == true) {
            startMotionSensor();
        }

        if ( webView != null ) {
            webView.resumeTimers();
        }
        
        //
        // CroPro
        //
        CroProManager.sendEvent(this);
        CroProManager.sendConfig(this, noah.getGameUserId());
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Music resumes when the window gains focus rather than in onResume.
        if (hasFocus) {
            bgm.resume();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        bgm.stop(true);
        // motion_enable stays as it is, so that onResume starts the sensors again
        sensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaches the touch listener that swallows input while the spinner is shown.
        webView.setOnTouchListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
	// Returning false means no options menu is shown.
	return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean aRet;
        // The back key asks for confirmation and consumes the event. The activity finishes only on
        // the positive button; the negative button just closes the dialog. All other keys keep the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            new AlertDialog.Builder(this).setTitle("BBガンフロの終了").setMessage("アプリケーションを終了してよろしいですか？").setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finish();
                }
            }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            }).show();
            aRet = true;
        } else {
            aRet = super.onKeyDown(keyCode, event);
        }
        return aRet;
    }
    
    // Loads with no completion handler.
    private void executePageLoading(final WebView view, final String url) {
        executePageLoading(view, url, null);
    }

    // Starts the indicator, which blocks touches, and loads the URL through WebViewLoader into the
    // activity's own webView; the view argument plays no part in loading. about:blank is ignored.
    // If execute throws, the error popup appears without a top-page reload.
    private void executePageLoading(final WebView view, final String url, final BackgroundLoader.Handler additional) {
        if ( ! url.equals("about:blank") ) {
            startIndicator();
            Logger.i("INFO", "request page loading. time=" + Long.toString(System.currentTimeMillis()) + ", url=" + url);
            try {
                new WebViewLoader(this, webView, additional).execute(url);
            } catch (final Exception e) {
                onNetworkError();
            }
        }
    }

    // True until the first onResume has started the initial load; moveToToppage reads it to decide
    // whether checkReward follows the load.
    private boolean init_webview = true;
    
    // Loads the page built from AppUrl.INIT_URL. When onResume calls it while init_webview is
    // true, the handler runs checkReward after the load. Later calls, such as from an error popup,
    // load the page without that check.
    private void moveToToppage() {
        final BackgroundLoader.Handler toppageHandler = new BackgroundLoader.Handler() {
            @Override
            public void handle(final LoadedInfo result) {
                checkReward();
            }
        };
        try {
            new WebViewLoader(this, webView, init_webview ? toppageHandler : null).execute(Misc.url(AppUrl.INIT_URL));
        } catch (final Exception e) {
            MainActivity.this.onNetworkError();
        }
    }

    // Stores the URL expected to start next; onPageStarted compares against it and onPageFinished
    // clears it.
    public void setCurrentLocation(final String url) {
        current_location = url;
    }

    // Handles URLs of the form game:, then a command name, then one separator and an argument. The
    // first Commands constant in declaration order whose name prefixes the text after game: wins.
    // Exactly one separator character of any kind is skipped after the name: game:FADE/0.5 gives
    // FADE with arg 0.5, while game:BGM_STOP gives a null arg. If nothing matches, the command
    // stays NOTHING and reaches the default branch.
    private void executeGameCommand(final WebView view, final String url) {
        Logger.d("executeGameCommand", "GameCommandURL=" + url);
        Commands comm = Commands.NOTHING;
        String command = url.substring(5);
        String arg = null;
        for (final Commands cmd : Commands.values()) {
            if (command.startsWith(cmd.name())) {
                Logger.i("INFO", String.format("command : %s, %s", cmd.name(), url));
                comm = cmd;
                arg = null;
                if (command.length() > cmd.name().length()) {
                    arg = command.substring(cmd.name().length() + 1);
                }
                break;
            }
        }
        switch (comm) {

        case SE_ENABLE:
            sound.setEnable(true);
            break;

        case SE_DISABLE:
            sound.setEnable(false);
            break;

        case SE:
            sound.play(arg);
            break;
        case SE_STOP:
            sound.stop();
            break;

        case BGM:
            bgm.start(arg);
            break;

        case BGM_ENABLE:
            bgm.setEnable(true);
            break;

        case BGM_DISABLE:
            bgm.setEnable(false);
            break;
            
        case BGM_PAUSE:
            bgm.pause();
            break;
            
        case BGM_RESUME:
            bgm.resume();
            break;

        case BGM_STOP:
            bgm.stop(false);
            break;

        case NOAH_BANNER_SHOW:
            noah.showBanner();
            break;

        case NOAH_BANNER_CLOSE:
            noah.closeBanner();
            break;

        case NOAH_COMMIT:
            commitNoah( arg );
            break;

        case CROPRO_SEND:
            sendCroProData( arg );
            break;

        case FADE:
            // FADE sets the overlay's peak alpha for later fadeIn and fadeOut calls; the argument
            // must parse as a float. FADE_DEFAULT below sets 0.1, while the field starts at 0.7.
            fadeViewMaxAlpha = Float.valueOf(arg);
            break;

        case FADE_DEFAULT:
            fadeViewMaxAlpha = 0.1f;
            break;

        case INDICATOR_START:
            startIndicator();
            break;

        case INDICATOR_STOP:
            stopIndicator();
            break;

        case DEVICE_START:
            startMotionSensor();
            break;

        case DEVICE_END:
            stopMotionSensor();
            break;

        case NOTIFY_CAR:
            // The argument must parse as an integer; it is sent as the LTV conversion id.
            sendConversion( Integer.valueOf(arg) );
            break;

        case CLEAR_CACHE:
            webView.clearCache(true);
            showPopup(null, getText(R.string.message_cache_cleared));
            break;

        case SHOW_NATIVE_ERROR:
            showPopup(null, getText(R.string.message_navigation_error));
            break;

        case SOUND_SETTING:
            Logger.i("INFO", "SE,BGM=" + settings);
            // Pushes the current sound settings to the page through Misc.sendMediaSetting.
            Misc.sendMediaSetting(view, settings);
            break;

        case DRAW_HF_ON:
            // The visibility change is posted to the UI thread, because view visibility must be
            // changed there.
            runOnUiThread(new Runnable() {
        	
                @Override
                public void run() {
                    headerSurfaceView.setVisibility(View.VISIBLE);
                    footerSurfaceView.setVisibility(View.VISIBLE);
                }
            });
            break;
        
        case DRAW_HF_OFF:
            runOnUiThread(new Runnable() {
        	
        	@Override
        	public void run() {
        	    headerSurfaceView.setVisibility(View.INVISIBLE);
        	    footerSurfaceView.setVisibility(View.INVISIBLE);
        	}
            });
            break;
        
        case WEBVIEW_CLEAR_CACHE:
            // Only marks the WebView for clearing; onPageStarted does the clearing at the next
            // load.
            is_webview_clear = true;
            break;
            
        case LOG:
            printTimestamp( arg );
            break;
        
	default:
    	    // Unmatched commands, including NOTHING, are logged with their argument, which is null
    	    // in that case because arg is set only on a match.
    	    printTimestamp( arg );
	    break;
        }
    }

    // Logs the message with the current local time prefixed at millisecond precision, using a new
    // formatter on each call.
    private void printTimestamp( final String message ) {
	final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.JAPAN);
	Logger.i(simpleDateFormat.format(new Date()) + " " + message);
    }

    private void executeApiCommand(final WebView view, final String url) {
        Logger.d("executeApiCommand", "APICommandURL=" + url);

        final Pattern pattern = Pattern.compile("bb-api://(.+)\\((.+)\\)");
        final Matcher matcher = pattern.matcher( url );
        if ( matcher.matches() ) {
    	    final String method = matcher.group(1);
    	    final String params = matcher.group(2);
    	    
    	    Api api = null;
    	    try {
        		api = Api.valueOf( method );
    	    } catch ( final IllegalArgumentException e ) {
        		// nothing todo
        		return;
    	    }

	    switch ( api ) {
	    case itemTransaction:
		purchaseItem( params );
		break;
	    case noahOffer:
        	noah.showOffer();
        	break;
	    // Opens the params text in an external browser through Misc.openBrowser.
	    case openUrl:
		Misc.openBrowser(this, params);
	    default:
		break;
	    }
        }
    }

    private int dpi;

    // Set by WEBVIEW_CLEAR_CACHE and cleared in onPageStarted after the wipe.
    private boolean is_webview_clear = false;
    // Reports an LTV conversion for the given id. Before that it refreshes ad-tracking state from
    // the launch intent and sends a session start, the same steps onResume takes.
    private void sendConversion(int Lp_id) {
	// ltv
        AdManager.updateFrom2_10_4g();
        AdManager ad = new AdManager(this);
        Intent it = getIntent();
        ad.setUrlScheme(it);        
        AnalyticsManager.sendStartSession(this);
        LtvManager ltv = new LtvManager(ad);
	ltv.sendLtvConversion(Lp_id);
	Logger.d("ltv.sendLtvConversion", "LTV_id="+Integer.toString(Lp_id));
    }

    // Reports a conversion with the SKU and price attached when they are known. The price string
    // loses its first character and its first comma before parsing, so a currency sign followed by
    // 1,200 becomes 1200.
    private void sendConversion(int Lp_id, String sku, String price ) {
	// ltv
        AdManager.updateFrom2_10_4g();
        AdManager ad = new AdManager(this);
        Intent it = getIntent();
        ad.setUrlScheme(it);        
        AnalyticsManager.sendStartSession(this);
        LtvManager ltv = new LtvManager(ad);
        if (sku != null)
            ltv.addParam("_sku", sku);
        if (price != null) {
            StringBuilder sb = new StringBuilder(price);
            sb.deleteCharAt(0);
            // コンマ消す
            int nIdx;
            nIdx = sb.indexOf( "," );
            if(-1 != nIdx) {
        	sb.deleteCharAt(nIdx);
            }
            String str = sb.toString();
            int nPrice = Integer.parseInt(str);
            ltv.addParam("_price", nPrice);
        }
        ltv.sendLtvConversion(Lp_id);
    }

    // Sends a purchase event. The price is parsed the same way as in sendConversion, as a whole
    // number widened to double; a null price is sent as 0.0.
    public void payment(String orderId, String sku, String itemName, String price, int quantity) {
        double dPrice = 0.0;
        // ltv
        if (price != null) {
            StringBuilder sb = new StringBuilder(price);
            sb.deleteCharAt(0);
            // コンマ消す
            int nIdx;
            nIdx = sb.indexOf( "," );
            if(-1 != nIdx) {
        	sb.deleteCharAt(nIdx);
            }
            String str = sb.toString();
            dPrice = Integer.parseInt(str);
        }
        AnalyticsManager.sendEvent(this, "purchase", orderId, sku, itemName, dPrice, quantity);
    }

    // The indicator is the fade overlay plus a spinner; starting it maps to fadeIn and stopping it
    // maps to fadeOut.
    private void startIndicator() {
        fadeIn();
    }

    private void stopIndicator() {
        fadeOut();
    }

    // Peak alpha of the fade overlay, read when each animation starts; the FADE commands change
    // it.
    private float fadeViewMaxAlpha = 0.7f;
    // Animates the overlay from the peak alpha down to transparent over 200 ms and keeps that end
    // state. It then removes the spinner and nulls indicatorView, which lets webViewTouchListener
    // pass touches through again.
    private void fadeOut() {
        final View view = findViewById(R.id.view1);
        view.post(new Runnable() {

            @Override
            public void run() {
                final AlphaAnimation anim = new AlphaAnimation(fadeViewMaxAlpha, 0.0f);
                anim.setDuration(200);
                anim.setFillAfter(true);
                view.startAnimation(anim);
            }
        });
        if (indicatorView != null) {
            ((ViewGroup) findViewById(R.id.maskLayout)).removeView(indicatorView);
            indicatorView = null;
        }
        if (webView != null) {
            webView.setOnTouchListener(webViewTouchListener);
        }
    }

    // Animates the overlay up to fadeViewMaxAlpha over 200 ms and adds a 75 by 75 spinner centered
    // in the mask layout if none is shown, so repeated calls still add only one spinner. It then
    // installs the touch listener that swallows touches while indicatorView is non-null.
    private void fadeIn() {
        final View view = findViewById(R.id.view1);
        view.post(new Runnable() {

            @Override
            public void run() {
                final AlphaAnimation anim = new AlphaAnimation(0.0f, fadeViewMaxAlpha);
                anim.setDuration(200);
                anim.setFillAfter(true);
                view.startAnimation(anim);
            }
        });

        if (indicatorView == null) {
            indicatorView = new ActivityIndicatorView(getApplicationContext());
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(75, 75, Gravity.CENTER);
            ((ViewGroup) findViewById(R.id.maskLayout)).addView(indicatorView, params);
        }
        webView.setOnTouchListener(webViewTouchListener);
    }

    // Returning true consumes the event, so the page gets no touches while the spinner exists.
    private OnTouchListener webViewTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            return (indicatorView != null);
        }
    };

    public void onNetworkError() {
        onNetworkError(false);
    }

    // Hides the indicator and shows the network error popup; when move_to_top is true, pressing OK
    // reloads the top page through moveToToppage.
    public void onNetworkError(final boolean move_to_top) {
        stopIndicator();
        showPopup(null, getText(R.string.message_network_error), new OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                if (move_to_top) {
                    moveToToppage();
                }
            }
        });
    }

    // Shows a timeout notice whose button only dismisses it; the popup wrapper still calls the
    // page's postNetworkError().
    public void onTimeout() {
        stopIndicator();
        showPopup(null, getText(R.string.message_timeout), new OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
    }

    // After OK, opens WaitActivity and finishes this activity.
    public void onSessionExpired() {
        stopIndicator();
        final MainActivity activity = this;
        showPopup(null, getText(R.string.message_session_expired), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, WaitActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    // 最後にロードされたURL保持用
    private String lastLoadedUrlString = null;
    
    // 受付開始時の遷移先
    private String initialUrlString = null;
    
    //
    // purchase
    //
    private IabHelper purchase_helper = null;
    // Nonce of the purchase in progress. purchaseItem sets it, and verifyDeveloperPayload compares
    // it with the developer payload that comes back.
    private String current_purchase;

    //
    // noah
    //
    private NoahUtils noah = NoahUtils.get();
    
    // HeaderView, FooterView
    private HeaderSurfaceView headerSurfaceView;
    private FooterSurfaceView footerSurfaceView;
    
    private WebView webView;
    // Non-null exactly while the spinner sits in the mask layout; the touch listener reads it.
    private ActivityIndicatorView indicatorView;

    // Created during field initialization, before onCreate, with the activity as context; sound
    // and bgm are initialized later in onCreate.
    private SoundUtils sound = new SoundUtils(this);
    private BgmUtils bgm = new BgmUtils(this);
    private SettingUtils settings = new SettingUtils(this);

    //
    // NotifyReward
    //
    private void checkReward() {
        // Asks the reward notification page whether a reward result is pending. It sends the auth
        // token, a flag when Noah reports a new offer, and any stored reward query as request
        // headers. On a 200 response the body's prefix selects a popup for a duplicate, invalid or
        // over-limit code, and the stored query is cleared whatever the body says; any other
        // response keeps the query for the next check.
        try {
            final URL url = new URL(Misc.url(AppUrl.RewardNotificationPage));
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("USER_TOKEN_JCRRJ98EBK", AuthUtils.getAuthToken());
            if (Noah.hasNewOffer()) {
                connection.addRequestProperty("F4S_IOS_HASOFFER", "true");
            } 
            final String query = settings.getString(Settings.REWARD_QUERY, null);
            Logger.d("debug", "checkReward:query=" + query);
            if (query != null && !query.isEmpty()) {
                connection.addRequestProperty("F4S_IOS_QUERY", query);
            } 

            new BackgroundLoader(new BackgroundLoader.Handler() {

                @Override
                public void handle(final LoadedInfo result) {
                    if (result == null || result.statusCode != HttpURLConnection.HTTP_OK) {
                        return;
                    }

                    // failed cause
                    final String result_code = result.data; // response body
                    Logger.d("debug", "checkReward:result_code=" + result_code);
                    if (result_code.startsWith(ResultCode.REWARD_DUPLICATE_CODE.code)) {
                        MainActivity.this.showPopup(null, MainActivity.this.getText(R.string.message_reward_duplicate_code));
                    }
                    else if (result_code.startsWith(ResultCode.REWARD_INVALID_CODE.code)) {
                        MainActivity.this.showPopup(null, MainActivity.this.getText(R.string.message_reward_invalid_code));
                    } 
                    else if (result_code.startsWith(ResultCode.REWARD_OVERLIMIT_CODE.code))
                    {
                        MainActivity.this.showPopup(null, MainActivity.this.getText(R.string.message_reward_overlimit_code));
                    }
                    MainActivity.this.settings.setString(Settings.REWARD_QUERY, null);
                }
            }).execute(connection);
        } catch (final Exception e) {
            Logger.e("ERROR", "checkReward failed.", e);
        }
    }

    // Registered as androidbb on the WebView in onCreate and again after each page finishes.
    public class JsModule {
        
        public void setHref(final String url) {

        }
    }

    //
    //  Motion Sensor
    //
    private void startMotionSensor() {
        // Misc.sendMotionUpdate reads these three sensors
        for (final int type : new int[] { Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR }) {
            // Only the first sensor of each type is registered, and a missing type is skipped, so
            // updates may come from fewer than three sensors.
            final List<Sensor> sensors = sensorManager.getSensorList(type);
            if (sensors.size() > 0) {
                final Sensor s = sensors.get(0);
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Records that the page wants sensors, so onResume can register them again.
        motion_enable = true;
    }

    private void stopMotionSensor() {
        // Unregisters every sensor this activity listens to and forgets that the page asked for
        // sensors.
        sensorManager.unregisterListener(this);
        motion_enable = false;
    }

    private SensorManager sensorManager;
    private boolean motion_enable = false;

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Passes each reading to the page; each registered sensor delivers readings at
        // SENSOR_DELAY_UI rate.
        Misc.sendMotionUpdate(webView, event);
    }

    //
    //  Billing
    //
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Pass on the activity result to the helper for handling
        if (purchase_helper.handleActivityResult(requestCode, resultCode, data)) {
            // The helper that launched the purchase flow is disposed once it has handled the
            // result; any other result goes to the superclass.
            Logger.d("PURCHASE", "handle activity result by iabHelper");
            purchase_helper.dispose();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Creates an IabHelper, starts its asynchronous setup and returns the helper before setup
    // finishes. The caller's listener runs only if setup succeeds; on failure a popup is shown
    // instead and the listener is never called.
    private IabHelper prepareIabHelper(final IabPreparedListener preparedListener) {
        // Create the helper, passing it our context and the public key to
        // verify signatures with
        Logger.d("PURCHASE", "Creating IAB helper.");
        final IabHelper helper = new IabHelper(MainActivity.this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Debug logging is on for every helper this method creates.
        helper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        final IabHelper.OnIabSetupFinishedListener listener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final IabResult result) {
                Logger.d("PURCHASE", "Setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem.
                    MainActivity.this.showPopup(null, getText(R.string.message_cannot_purchase));
                } else {
                    // IAB is set up; hand the helper to the caller.
                    Logger.d("PURCHASE", "Setup successful.");
                    preparedListener.onIabPrepared(helper);
                }
            }
        };

        Logger.d("PURCHASE", "Starting setup.");
        helper.startSetup(listener);

        return helper;
    }

    //
    // Examine owned item at starting Activity.
    //
    private void preparePurchase() {
        // Runs on every onResume. Once setup succeeds it queries the inventory and disposes the
        // helper. For each owned SKU it records the price and queues the purchase for
        // notification, unless an entry with the same order id is already queued. It then replays
        // both stored queues as retries, so their outcomes skip the conversion reports, the
        // success popup and the page reload.
        prepareIabHelper(new IabPreparedListener() {
            @Override
            public void onIabPrepared(final IabHelper helper) {

                Logger.d("PURCHASE", "Setup successful. Querying inventory.");
                helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                        // dispose helper
                        helper.dispose();

                        Logger.d("PURCHASE", "Query inventory finished.");
                        // Is it a failure?
                        if (result.isFailure()) {
                            MainActivity.this.showPopup(null, getText(R.string.message_cannot_purchase));
                            return;
                        }

                        Logger.d("PURCHASE", "Query inventory was successful.");

                        final List<String> skus = inventory.getAllOwnedSkus();
                        for (String sku : skus) {
                            final Purchase purchase = inventory.getPurchase(sku);
                            boolean bSet = false;
                            // Keeps the two lists parallel: a SKU is added once, together with its
                            // price, so index lookups in startConsumeFlow find the matching price.
                            for (String strSku : mSkuList) {
                        	if (strSku.equals(sku)) {
                                    bSet = true;
                                    break;
                        	}
                            }
                            if (bSet == false) {
                        	mSkuList.add(sku);
                        	mPriceList.add(inventory.getSkuDetails(sku).getPrice());
                            }

                            // check bought but not notify
                            final ArrayList<String> retry_list = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
                            if (!containsPurchaseList(retry_list, purchase)) {
                                retry_list.add((new DetachedPurchase(purchase)).toJson());
                                Logger.i("PURCHASE", "added notify retry queue.");
                            }
                            settings.setStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST, retry_list);
                        }

                        // Both loops below only start asynchronous work, so notification retries
                        // and consume retries may run at the same time.
                        final ArrayList<String> notify_data_list = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
                        final ArrayList<String> consume_data_list = settings.getStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST);

                        // notify failed data
                        for (String data : notify_data_list) {
                            // An entry that fails to parse is skipped and stays in the queue.
                            try {
                                final BillingInfo info = new BillingInfo();
                                info.purchase = (new DetachedPurchase(data)).toPurchase();
                                notifyServer(info, true);
                            } catch (final JSONException e) {
                            }
                        }
                        // check consume failed data
                        for (String data : consume_data_list) {
                            // As above, an unparsable entry is skipped and left in the consume
                            // queue.
                            try {
                                final BillingInfo info = new BillingInfo();
                                info.purchase = (new DetachedPurchase(data)).toPurchase();

                                startConsumeFlow(info, true);
                            } catch (final JSONException e) {
                            }
                        }
                    }
                });
            }
        });
    }

    // Worked example: a purchase launched with nonce n comes back with payload n and passes. A
    // payload other than n fails, and so does a new purchase checked while no nonce is set.
    private boolean verifyDeveloperPayload(final Purchase p, final boolean is_retry) {
        final String payload = p.getDeveloperPayload();

        // A new purchase must carry the nonce generated in purchaseItem();
        // a retry is only accepted while no purchase is in progress.
        boolean valid = true;
        if (is_retry) {
            if (current_purchase != null) {
                valid = false;
            }
        } else {
            if (current_purchase == null) {
                valid = false;
            } else if (!current_purchase.equals(payload)) {
                valid = false;
            }
        }
        return valid;
    }

    // Request code passed to launchPurchaseFlow; the helper matches it in handleActivityResult.
    private static final int RC_REQUEST = 1001;
    // URL expected at the next page start; it is empty when no start has been announced.
    private String current_location = "";

    // Page callbacks write these and the delayed timeout check reads them; volatile makes sure the
    // check sees the newest values.
    private volatile boolean timeout = false;
    private volatile String timeout_target = null;

    // Per-purchase state passed through notifyServer and startConsumeFlow. jsCode is the SKU given
    // to launchPurchaseFlow, returnUrlString is the page to show after success, purchase is the
    // completed order, and retryRemain counts the retries left for the current step.
    private class BillingInfo {

        public String jsCode;
        public String returnUrlString;
        public Purchase purchase;
        /**
         * Checked with retryRemain-- > 0, so 3 allows three retries, or four attempts in all: the
         * values 3, 2 and 1 pass and 0 stops.
         */
        public int retryRemain = 3;

        /**
         * Called after a successful notification, so consumption gets its own three retries.
         */
        public void resetRetryCount() {
            retryRemain = 3;
        }

    }

    private void purchaseItem(final String params) {
        final BillingInfo info = new BillingInfo();
        String[] tokens = params.split(",");
        info.jsCode = tokens[0].trim();
        if (tokens.length > 1) {
            info.returnUrlString = tokens[1];
        }

        Logger.i("PURCHASE",
            "purchase request received. target=" + info.jsCode + ", returnUrl=" + ((info.returnUrlString == null) ? "null" : info.returnUrlString));

        // On a verified success the order is queued for notification before the server is told, so
        // if the server never answers, preparePurchase retries later. Any other outcome, including
        // a failed verification, hides the indicator and shows a cancelled or failed popup.
        final IabHelper.OnIabPurchaseFinishedListener purchase_listener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                Logger.d("PURCHASE", "Purchase finished: " + result + ", purchase: " + purchase);

                boolean is_success = false;
                if (result.isSuccess()) {
                    if (!verifyDeveloperPayload(purchase, false)) {
                        Logger.w("PURCHASE", "Error purchasing. Authenticity verification failed.");
                    } else {
                        Logger.i("PURCHASE", "Purchase successful.");

                        // check bought but not notify
                        final ArrayList<String> retry_list = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
                        if (!containsPurchaseList(retry_list, purchase)) {
                            retry_list.add((new DetachedPurchase(purchase)).toJson());
                            Logger.i("PURCHASE", "added notify retry queue.");
                        }
                        settings.setStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST, retry_list);

                        is_success = true;

                        // notify to server
                        info.purchase = purchase;
                        notifyServer(info, false);
                    }
                }

                if (!is_success) {
                    stopIndicator();

                    if (result.getResponse() == IabHelper.HELPER_USER_CANCELLED) { // user cancelled
                        MainActivity.this.showPopup(null, MainActivity.this.getText(R.string.message_purchase_cancelled));
                    } else {
                        MainActivity.this.showPopup(null, MainActivity.this.getText(R.string.message_purchase_failed));
                    }
                }
            }
        };

        startIndicator();

        // generate a nonce for this purchase.
        current_purchase = Misc.getUUID();

        // The nonce is already set when setup starts; launchPurchaseFlow sends it as the developer
        // payload so verifyDeveloperPayload can match the result.
        purchase_helper = prepareIabHelper(new IabPreparedListener() {

            @Override
            public void onIabPrepared(final IabHelper helper) {
                helper.launchPurchaseFlow(MainActivity.this, info.jsCode, RC_REQUEST, purchase_listener, current_purchase);
            }
        });
    }

    // Posts the purchase JSON and its signature to the purchase-finished page. Only a 200 response
    // whose body contains OK counts as success; the order then moves from the notify queue to the
    // consume queue and consumption starts. A null result, another status or another body is
    // retried while retryRemain allows, which means four posts in all for a new BillingInfo. After
    // the last post fails, a new purchase shows a fatal popup, while a retry stays queued
    // silently.
    private void notifyServer(final BillingInfo info, final boolean is_retry) {
        final String url_string = Misc.url(AppUrl.PurchaseFinishedPage);
        final HashMap<String, String> param_map = new HashMap<String, String>();
        param_map.put("INAPP_PURCHASE_DATA", info.purchase.getOriginalJson());
        param_map.put("INAPP_DATA_SIGNATURE", info.purchase.getSignature());

        Logger.i("PURCHASE", "start notify server. orderId=" + info.purchase.getOrderId() + ", productId=" + info.purchase.getSku());

        try {
            final URL url = new URL(url_string);
            new PostUtil(this, url, param_map, new BackgroundLoader.Handler() {
                @Override
                public void handle(final LoadedInfo result) {
                    if (result == null) { // failed
                        Logger.e("PURCHASE", "notify failed. (post failed)" );
                    } else {
                        if (result.statusCode != HttpURLConnection.HTTP_OK) {
                            Logger.e("PURCHASE", "notify failed. code=" + Integer.toString(result.statusCode));
                        } else {
                            if (!result.data.contains("OK")) {
                                Logger.e("PURCHASE", "notify result not succeeded. result=" + result + ", orderId=" + info.purchase.getOrderId() + ", productId=" + info.purchase.getSku());
                            } else {
                                Logger.i("PURCHASE", "notify server succeeded. orderId=" + info.purchase.getOrderId() + ", productId=" + info.purchase.getSku());
                        	
                                // succeeded.
                                // remove from notify failed queue
                                ArrayList<String> data_list = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
                                // Queue entries are matched by order id alone.
                                int index = indexOfPurchaseList(data_list, info.purchase);
                                if (index != -1) {
                                    data_list.remove(index);
                                    Logger.i("PURCHASE", "remove from notify retry queue.");
                                }
                                settings.setStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST, data_list);

                                // append to consume failed queue
                                info.resetRetryCount();
                                ArrayList<String> retry_list = settings.getStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST);
                                // The consume queue entry is written before consumption starts, so
                                // an interrupted consume is retried on the next onResume.
                                if (!containsPurchaseList(retry_list, info.purchase)) {
                                    retry_list.add((new DetachedPurchase(info.purchase)).toJson());
                                    Logger.i("PURCHASE", "added consume retry queue.");
                                }
                                settings.setStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST, retry_list);
                        	
                                // consume start
                                startConsumeFlow(info, is_retry);
                                return;
                            }
                        }
                    }

                    // retry
                    if (info.retryRemain-- > 0) {
                        Logger.i("PURCHASE", "retrying notifyServer...");
                        notifyServer(info, is_retry);
                    } else {
                        if (!is_retry) {
                            showPopup(null, getText(R.string.message_purchase_fatal_error));
                        }
                    }
                }
            }).execute();
        } catch (final Exception e1) {
            showPopup(null, getText(R.string.message_purchase_fatal_error));
        }
    }

    // Sets up a fresh helper, consumes the purchase and disposes the helper. On success the order
    // leaves the consume queue. For a new purchase, the SKU's price is then looked up by position
    // in the parallel lists (null if the SKU is not listed). Conversion and purchase events are
    // sent, a success popup is shown, and a page is loaded. A failure is retried while retryRemain
    // allows; for a new purchase the last failure ends in a fatal popup.
    private void startConsumeFlow(final BillingInfo info, final boolean is_retry) {
        Logger.i("PURCHASE", "start consume. Purchase: " + info.purchase);
        prepareIabHelper(new IabPreparedListener() {

            @Override
            public void onIabPrepared(final IabHelper helper) {
                helper.consumeAsync(info.purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                        Logger.d("PURCHASE", "Consumption finished. Purchase: " + purchase + ", result: " + result);

                        // dispose helper
                        helper.dispose();

                        if (result.isSuccess()) {

                            // remove from consume failed queue
                            final ArrayList<String> data_list = settings.getStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST);
                            int index = indexOfPurchaseList(data_list, info.purchase);
                            if (index != -1) {
                                data_list.remove(index);
                                Logger.i("PURCHASE", "remove from consume retry queue.");
                            }
                            settings.setStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST, data_list);

                            // Retries come from preparePurchase, so only a purchase made in this
                            // session reports conversions and loads a page.
                            if (!is_retry) {
                                String strSkuNow = purchase.getSku();
                                String strPrice = null;
                                int nCnt = 0;
                                for (String strSku : mSkuList) {
                            	if (strSku.equals(strSkuNow)) {
                                        strPrice = mPriceList.get(nCnt);
                                        break;
                                }
                                    nCnt++;
                                }
                                sendConversion(790, strSkuNow, strPrice);
                                payment(purchase.getOrderId(), strSkuNow, purchase.getPackageName(), strPrice, 1);
                                showPopup(null, getText(R.string.message_purchase_succeeded));
                                // A missing or empty return URL falls back to lastLoadedUrlString,
                                // the last page that finished loading.
                                if (info.returnUrlString == null || info.returnUrlString.isEmpty()) {
                                    executePageLoading(webView, lastLoadedUrlString);
                                }
                                else {
                                    executePageLoading(webView, info.returnUrlString);
                                }
                            }
                        } else {
                            if (info.retryRemain-- > 0) {
                                Logger.i("PURCHASE", "retrying notifyServer...");
                                startConsumeFlow(info, is_retry);
                            } else {
                                Logger.w("PURCHASE", "Error while consuming: " + result);
                                if (!is_retry) {
                                    stopIndicator();
                                    showPopup(null, getText(R.string.message_purchase_fatal_error));
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    // True when some queued entry has the same order id.
    private boolean containsPurchaseList(final List<String> source_list, final Purchase purchase) {
        return (-1 != indexOfPurchaseList(source_list, purchase));
    }

    // Parses each entry back into a Purchase and returns the first index whose order id is equal,
    // or -1 if there is none. Entries that fail to parse are skipped rather than matched.
    private int indexOfPurchaseList(final List<String> source_list, final Purchase purchase) {
        for (int index = 0; index < source_list.size(); index++) {
            try {
                final Purchase p = (new DetachedPurchase(source_list.get(index))).toPurchase();
                if (p.getOrderId().equals(purchase.getOrderId())) {
                    return index;
                }
            } catch (final JSONException e) {
            }
        }
        return -1;
    }

    //
    // for Purchase begin
    //
    private List<String> mPriceList;
    private List<String> mSkuList;
    //
    // for Purchase end
    //
    
    //
    // for Popup begin
    //
    private class OnClickListenerWrapper implements DialogInterface.OnClickListener {

        /**
         * Every popup button is wrapped in this class, so any tap runs the wrapper before the
         * caller's listener.
         */
        private final DialogInterface.OnClickListener listener;

        public OnClickListenerWrapper(final DialogInterface.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The page's postNetworkError() runs before the caller's listener, for every button of
            // every popup.
            unlockJs();
            listener.onClick(dialog, which);
        }
    }

    // Runs the page function postNetworkError() through a javascript: URL on the activity's
    // WebView.
    private void unlockJs() {
        webView.loadUrl("javascript:postNetworkError();");
    }

    public void showPopup(final String title, final CharSequence message) {
        showPopup(title, message, null);
    }

    // All the overloads end in the list form below; a CharSequence message is converted to a
    // String here.
    public void showPopup(final String title, final CharSequence message, final DialogInterface.OnClickListener listener) {
        showPopup(title, message.toString(), listener);
    }

    public void showPopup(final String title, final String message) {
        showPopup(title, message, null);
    }

    // With no listener, the single OK button just dismisses the dialog. That button is the
    // positive one at index 0, and -1 means there is no separate negative index.
    public void showPopup(final String title, final String message, final DialogInterface.OnClickListener listener) {

        final DialogInterface.OnClickListener actualListener = (listener == null) ? (new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.dismiss();
            }
        }) : listener;

        showPopup(title, message, Arrays.asList(new Pair<String, DialogInterface.OnClickListener>("OK", actualListener)), 0, -1);
    }

    // Hides the indicator first, so the spinner never covers the dialog, then places each button
    // by its index. The button at positive_index gets the positive slot and every other button
    // gets the negative slot; the builder keeps only one negative button, so with several
    // non-positive buttons only the last one remains.
    public void showPopup(final String title, final String message, final List<Pair<String, DialogInterface.OnClickListener>> buttons, final int positive_index, final int negative_index) {
	
        stopIndicator();

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title); // setting dialog title
        alertDialog.setMessage(message); // setting dialog message

        int index = 0;
        for (final Pair<String, OnClickListener> button : buttons) {
            if (index == positive_index) {
                alertDialog.setPositiveButton(button.first, new OnClickListenerWrapper(button.second));
            } else if (index == negative_index) {
                alertDialog.setNegativeButton(button.first, new OnClickListenerWrapper(button.second));
            } else {
                alertDialog.setNegativeButton(button.first, new OnClickListenerWrapper(button.second));
            }
            index++;
        }

        alertDialog.create();
        alertDialog.show();
    }
    
    //
    // for Popup end
    //
    
    private interface IabPreparedListener {
        /**
         * Called only after IabHelper setup has succeeded, with the helper that finished setup.
         */
        void onIabPrepared(IabHelper helper);
    }

    public void onConnect(int result) {
    }

    public void onBannerView(int result, View view) {
    }

    public void onRewardView(int result, View view) {
    }

    public void onCommit(int result, String action_id) {
    }

    public void onGUID(int result) {
    }

    public void onBanner(int result) {
    }

    // Reached through the NOAH_COMMIT game command, which passes the text after the command name
    // as the action id.
    public void commitNoah(String action_id) {
	if (Noah.isConnect()) {
	    Noah.connect(this, "YOUR_NOAH_APP_ID", "YOUR_NOAH_SECRET_KEY", 0);
	}

	Logger.d("Noah commit action_id:" + action_id);
	// アクションコミット
	Noah.commit(action_id);
    }

    //
    // for CroPro
    //
    public void sendCroProData(String cpn) {
	// Reached through CROPRO_SEND, with the command argument as cpn. It sends shares for the Noah
	// game user id without showing a dialog, and the callback only logs the result code.
	String pid = NoahUtils.get().getGameUserId();
	Boolean visibleDialog = false;
	CroProManager.sendShares(this, pid, cpn, visibleDialog, new CroProManager.CroProCallback() {

	    @Override
	    public void onResult(int code, String message) {
                if (code == CroProManager.SUCCESS) {

                    Logger.e("Sample", "SUCCESS: code = "+ code);

                } else if (code == CroProManager.INVAILID_SERVER) {

                    Logger.e("Sample", "FAILURE: code = "+ code +", massage = "+ message);

                } else if (code == CroProManager.INVAILID_PARAM) {

                    Logger.e("Sample", "FAILURE: code = "+ code +", massage = "+ message);

                } else if (code == CroProManager.INVAILID_SIGNATURE) {

                    Logger.e("Sample", "FAILURE: code = "+ code +", massage = "+ message);

                } else if (code == CroProManager.INVAILID_METHOD) {

                    Logger.e("Sample", "FAILURE: code = "+ code +", massage = "+ message);

                } else if (code == CroProManager.INVAILID_REQUESTNAME) {

                    Logger.e("Sample", "FAILURE: code = "+ code +", massage = "+ message);

                } else if (code == CroProManager.INVAILID_CPN) {

                    Logger.e("Sample", "FAILURE: code = "+ code +", massage = "+ message);

                } else if (code == CroProManager.INVAILID_NOTFOUND_CPN) {

                    Logger.e("Sample", "FAILURE: code = "+ code +", massage = "+ message);

                } 


            }
	});
    }

    // Destroys the WebView when the window goes away and nulls the field; the null checks in
    // onPause, onResume and fadeOut rely on this.
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

} /* class */
