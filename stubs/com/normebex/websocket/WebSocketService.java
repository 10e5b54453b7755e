/*
 * Stand-in for the terminal's websocket service (com.normebex.websocket/.WebSocketService), another
 * app on the device that can't be had here. It is not that service: it only listens on
 * ws://127.0.0.1:1372/ and sends each text it receives back to the client, so that MainActivity's
 * websocket transport and ClientWebSocket can run. Compiled with the tests only, never with the app.
 */
package com.normebex.websocket;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSocketService extends WebSocketServer {

    public WebSocketService() {
        super(new InetSocketAddress("127.0.0.1", 1372));
        // The port lingers in TIME_WAIT after a stop; without this a quick restart cannot bind.
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("WebSocketService stand-in listening on ws://127.0.0.1:1372/");
    }

    public static void main(String[] args) {
        new WebSocketService().start();
    }
}
