package com.zendalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app starts it, with a local HTTP server on 127.0.0.2 at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  MainActivity activity;
  WebView webView;
  AGNativeBridge agNative;
  HttpServer server;

  @Before
  public void startApp() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    agNative = (AGNativeBridge) shadowOf(webView).getJavascriptInterface("AGNative");
  }

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  /** Serves every path with the handler; the base URL is returned. */
  String serve(HttpHandler handler) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
    server.createContext("/", handler);
    server.start();
    return "http://127.0.0.2:" + server.getAddress().getPort();
  }

  static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  String lastScript() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }
}
