/*
 * Connects a WebSocket to JavaScript running in a WebView. connect opens a client endpoint whose
 * configurator adds an auth token header to the handshake. Each socket event (open, text message,
 * close, error) becomes a call on the page's samSocket object through runScript. The page drives
 * the connection back through send and close, which use the session stored in onOpen, so they work
 * only after the connection has opened. A failure while setting up the connection calls the page's
 * popupError instead of samSocket.onerror.
 */
package com.lantatra.f4.bbm.an.websocket;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.util.AuthUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.json.JSONObject;

public class SamuraiClient
{
    /**
     * Null until onOpen runs; send and close use it without a check, so they need an open
     * connection first.
     */
    private Session          session;
    private WebView          mView;

    public SamuraiClient( WebView webView ) throws URISyntaxException
    {
        this.mView = webView;
    }

    public void connect( String url )
    {
        try
        {
            // The configurator is what puts the token header on the handshake request.
            ClientEndpointConfig cec = ClientEndpointConfig.Builder.create()
                    .configurator( new SamuraiConfigurator() ).build();

            ClientManager client = ClientManager.createClient();
            client.connectToServer( new Endpoint() {
                @Override
                public void onOpen( Session session, EndpointConfig config )
                {
                    // Stored on the outer instance so that send and close, called from JavaScript,
                    // can reach it.
                    SamuraiClient.this.session = session;

                    // Only whole text messages are handled; for example JSONObject.quote turns the
                    // message say "hi" into the literal "say \"hi\"" before it is passed to the
                    // page.
                    session.addMessageHandler( new MessageHandler.Whole<String>() {
                        @Override
                        public void onMessage( String message )
                        {
                            // Pass the message as a properly escaped JS string literal
                            runScript( "samSocket.onmessage(" + JSONObject.quote( message ) + ");" );
                        }
                    } );

                    // The message handler is added before the page hears of the open, so messages
                    // are handled from the moment onopen runs.
                    runScript( "samSocket.onopen();" );
                }

                @Override
                public void onClose( Session session, CloseReason closeReason )
                {
                    super.onClose( session, closeReason );
                    // The close reason is not passed on; the page's onclose gets no arguments.
                    runScript( "samSocket.onclose();" );
                }

                @Override
                public void onError( Session session, Throwable thr )
                {
                    super.onError( session, thr );
                    // The Throwable is dropped; the page only learns that an error happened.
                    runScript( "samSocket.onerror();" );
                }
            }, cec, new URI( url ) );
        }
        catch( Exception e )
        {
            // Catches a bad URL (URISyntaxException) as well as connection failures.
            e.printStackTrace();

            runScript( "popupError();" );
        }
    }

    // The socket calls back on its own threads: the script runs on the WebView's UI thread, and
    // evaluateJavascript takes it as it is, where a javascript: URL would be percent-decoded first
    private void runScript( final String script )
    {
        mView.post( new Runnable() {
            @Override
            public void run()
            {
                // The null callback means the script's return value is discarded.
                mView.evaluateJavascript( script, null );
            }
        } );
    }

    /**
     * Inner class, so each instance is tied to a SamuraiClient.
     */
    public class SamuraiConfigurator extends ClientEndpointConfig.Configurator
    {
        @Override
        public void beforeRequest( Map<String, List<String>> headers )
        {
            List<String> value = new LinkedList<String>();
            // The token is read each time a handshake is built, so a new token applies to the next
            // connection, not to an open one.
            value.add( AuthUtils.getAuthToken() );
            // put replaces any values already under this header name with the single token.
            headers.put( "USER_TOKEN_JCRRJ98EBK", value );
        }

        /**
         * The handshake response is not inspected.
         */
        @Override
        public void afterResponse( HandshakeResponse hr )
        {
        }
    }

    /**
     * Called from page JavaScript, which Android runs on a background thread rather than the UI
     * thread; sendText blocks until the text is sent.
     */
    @JavascriptInterface
    public void send( String message ) throws IOException, InterruptedException
    {
        session.getBasicRemote().sendText( message );
    }

    @JavascriptInterface
    public void close() throws IOException, InterruptedException
    {
        session.close();
    }
}
