package com.solvirel.parsianpos;

import android.widget.Toast;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ClientWebSocket extends WebSocketClient {
    public ClientWebSocket(URI serverURI) {
        super(serverURI);
    }

    public MainActivity activity;

    @Override
    public void onOpen(final ServerHandshake serverHandshake) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast;

                String s =  serverHandshake.getHttpStatusMessage() +"\n"+
                         serverHandshake.getHttpStatus();
                toast=Toast.makeText(activity, s, Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

    @Override
    public void onMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast;
                toast=Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onClose(int i, final String s, boolean b) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast;
                toast=Toast.makeText(activity, s, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast;
                toast=Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
