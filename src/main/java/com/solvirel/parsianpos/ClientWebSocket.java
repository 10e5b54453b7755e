/*
 * Shows each WebSocket event (open, incoming text message, close, error) as a long Toast on the
 * MainActivity held in the public activity field. The client library calls these callbacks on its
 * own thread, so each one posts its Toast to the activity's UI thread with runOnUiThread. That
 * field must be assigned before connecting, because every callback dereferences it.
 */
package com.solvirel.parsianpos;

import android.widget.Toast;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ClientWebSocket extends WebSocketClient {
    public ClientWebSocket(URI serverURI) {
        super(serverURI);
    }

    /**
     * Left null by the constructor, so it must be set after construction and before the connection
     * opens, or the first callback throws NullPointerException.
     */
    public MainActivity activity;

    @Override
    public void onOpen(final ServerHandshake serverHandshake) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Status message first, numeric status code on the next line.
                String s =  serverHandshake.getHttpStatusMessage() +"\n"+
                         serverHandshake.getHttpStatus();
                Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClose(int code, final String reason, boolean remote) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
