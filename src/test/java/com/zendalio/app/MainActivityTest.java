package com.zendalio.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import core.AppChromeClient;
import core.AppWebViewClient;
import core.PlayerEvents;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestBase {

  private final AtomicReference<String> upstreamUserAgent = new AtomicReference<>();
  private final AtomicInteger hidden = new AtomicInteger();
  private final WebChromeClient.CustomViewCallback callback = hidden::incrementAndGet;

  @Test
  public void launchWiresTheBridgeAndClients() {
    ShadowWebView shadow = shadowOf(webView);
    assertNotNull(agNative);
    assertEquals(Color.TRANSPARENT, shadow.getBackgroundColor());
    assertNotNull(PlayerEvents.listenerRef.get());
    assertTrue(shadow.getWebViewClient() instanceof AppWebViewClient);
    assertTrue(shadow.getWebChromeClient() instanceof AppChromeClient);
    assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }

  @Test
  public void agNativeDetectsTvAndKeepsTheScreenOn() {
    assertFalse(agNative.isTv());
    UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
    shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    assertTrue(agNative.isTv());
    shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    assertTrue(agNative.isTv());

    agNative.setKeepScreenOn(true);
    int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
    agNative.setKeepScreenOn(false);
    assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
  }

  @Test
  public void proxyFollowsRedirectsRewritesHlsAndAddsCors() throws Exception {
    String base = serve(exchange -> {
      upstreamUserAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
      if (exchange.getRequestURI().getPath().equals("/start")) {
        exchange.getResponseHeaders().add("Location", "/live/index.m3u8");
        respond(exchange, 302, "text/plain", new byte[0]);
      } else {
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "https://other.example");
        respond(exchange, 200, "application/x-mpegURL",
            "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\nseg1.ts\n".getBytes(UTF_8));
      }
    });
    WebResourceResponse response = intercept(base + "/start", "Mozilla/5.0 (Linux; Android 15; wv) Chrome");

    assertEquals(200, response.getStatusCode());
    assertEquals("application/vnd.apple.mpegurl", response.getMimeType());
    assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
    String playlist = new String(response.getData().readAllBytes(), UTF_8);
    assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "/live/key.bin\"\n"
        + base + "/live/seg1.ts\n", playlist);
    assertEquals("VLC/3.0.20 LibVLC/3.0.20", upstreamUserAgent.get());

    intercept(base + "/start", "MyPlayer/2.0");
    assertEquals("MyPlayer/2.0", upstreamUserAgent.get());
  }

  @Test
  public void localhostRequestsGoToCapacitorsServer() throws Exception {
    WebResourceResponse response = intercept("https://localhost/index.html", "");
    assertEquals("text/html", response.getMimeType());
    assertTrue(new String(response.getData().readAllBytes(), UTF_8).contains("<title>Zendalio</title>"));
  }

  @Test
  public void fullscreenShowsAndHidesTheCustomView() {
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    View video = new View(activity);
    chrome.onShowCustomView(video, callback);
    assertSame(decor, video.getParent());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    chrome.onShowCustomView(new View(activity), callback);
    assertEquals(1, hidden.get());

    chrome.onHideCustomView();
    assertNull(video.getParent());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertEquals(2, hidden.get());
  }

  @Test
  public void backLeavesFullscreenThenGoesBackThenFallsThrough() {
    View video = new View(activity);
    shadowOf(webView).getWebChromeClient().onShowCustomView(video, callback);
    shadowOf(webView).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertNull(video.getParent());
    assertEquals(0, shadowOf(webView).getGoBackInvocations());

    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
    assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }

  @Test
  public void safeStatusAndReasonKeepResponsesValid() {
    assertEquals(204, MainActivity.safeStatus(204));
    assertEquals(502, MainActivity.safeStatus(99));
    assertEquals("Bad Gateway", MainActivity.safeReason("Weird", 502, 700));
    assertEquals("Teapot", MainActivity.safeReason(" Tea\u0007pot\u00e9 ", 418, 418));
    assertEquals("Not Found", MainActivity.safeReason("\u00e9", 404, 404));
    assertEquals("OK", MainActivity.safeReason(null, 299, 299));
    assertEquals("Error", MainActivity.safeReason("", 418, 418));
  }

  private WebResourceResponse intercept(String url, String userAgent) {
    Map<String, String> headers = new HashMap<>();
    headers.put("User-Agent", userAgent);
    headers.put("Referer", "https://localhost/");
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
    return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
  }
}
