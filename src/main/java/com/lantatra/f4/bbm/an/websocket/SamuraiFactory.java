/*
 * Lets page JavaScript create one SamuraiClient per URL: getNew binds the client to the shared
 * WebView and starts connecting before returning it.
 */
package com.lantatra.f4.bbm.an.websocket;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URISyntaxException;

public class SamuraiFactory
{
    WebView mView;

    public SamuraiFactory( WebView webView )
    {
        this.mView = webView;
    }

    @JavascriptInterface
    public SamuraiClient getNew( String url ) throws URISyntaxException
    {
        Log.i( "WebSocket", ( "Samurai Factory" ) );
        SamuraiClient client = new SamuraiClient( mView );
        client.connect( url );

        return client;
    }
}
