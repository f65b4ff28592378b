package com.zendalio.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.AppChromeClient;
import core.AppWebViewClient;
import core.BackPressCallback;
import core.CrashStore;
import core.PlayerEventListener;
import core.PlayerEvents;

public class MainActivity extends BridgeActivity {

  // Fallback User-Agent for proxied requests.
  private static final String VLC_USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20";

  // ----- Native fullscreen state -----
  public View customView = null;
  private android.webkit.WebChromeClient.CustomViewCallback customViewCallback = null;
  private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

  // WebView that receives window.agOnNativePlayer events.
  private WebView eventWebView;

  // Forwards native player events to the page.
  private final PlayerEventListener playerEventListener = this::handlePlayerEvent;

  /**
   * Passes a player event to window.agOnNativePlayer in the event WebView,
   * if there is one. Errors in the page handler are swallowed in JS.
   */
  private void handlePlayerEvent(String json) {
    if (eventWebView != null) {
      try {
        eventWebView.evaluateJavascript(
          "(function(){try{window.agOnNativePlayer&&window.agOnNativePlayer(" + json + ");}catch(e){}})()",
          null);
      } catch (Exception ex) {
        // WebView no longer usable — ignore quietly.
      }
    }
  }

  // Matches URI="..." attributes in HLS tag lines.
  private static final Pattern URI_ATTR =
      Pattern.compile("URI=\"([^\"]*)\"");
  private static final int MAX_REDIRECTS = 5;
  private static final int MAX_HLS_REWRITE_BYTES = 4 * 1024 * 1024; // 4 MiB

  @Override
  public void onCreate(Bundle savedInstanceState) {
    CrashStore.install(this);
    super.onCreate(savedInstanceState);
    maybeTestCrash(getIntent());

    // Disable WebView remote debugging.
    WebView.setWebContentsDebuggingEnabled(false);

    Bridge bridge = getBridge();
    if (bridge == null) return;

    WebView webView = bridge.getWebView();
    if (webView != null) {
      webView.addJavascriptInterface(new AGNativeBridge(this, webView), "AGNative");
      // Transparent WebView background.
      webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
      eventWebView = webView;
      // Register for native player events.
      synchronized (PlayerEvents.class) {
        PlayerEvents.listenerRef = new WeakReference<>(playerEventListener);
      }
    }

    bridge.setWebViewClient(new AppWebViewClient(this, bridge));

    bridge.getWebView().setWebChromeClient(
        new AppChromeClient(this, bridge));

    getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, bridge));
  }

  @Override
  public void onDestroy() {
    // Unregister the listener so a dead Activity instance is not retained.
    synchronized (PlayerEvents.class) {
      if (PlayerEvents.listenerRef.get() == playerEventListener) {
        PlayerEvents.listenerRef = new WeakReference<>(null);
      }
    }
    eventWebView = null;
    super.onDestroy();
  }

  /** Test-crash hook; does nothing in this build. */
  private void maybeTestCrash(Intent intent) {
  }

  private static void throwTestCrash() {
    throw new IllegalStateException("AG test crash (debug-only intent extra)");
  }

  // Hosts the WebView always loads itself: loopback and script CDNs.
  private static final String[] DIRECT_HOSTS = {
      "localhost", "127.0.0.1", "::1", "[::1]",
      "cdn.jsdelivr.net", "cdnjs.cloudflare.com", "unpkg.com",
  };

  /**
   * Fetches non-main-frame GET/HEAD http(s) requests natively (except for
   * DIRECT_HOSTS), following redirects, rewriting HLS playlists to absolute
   * URLs and adding permissive CORS headers to the response.
   *
   * Returns null to let the WebView load the request itself.
   */
  public WebResourceResponse proxyRequest(WebResourceRequest request) {
    try {
      if (request.isForMainFrame()) {
        return null;
      }
      String method = request.getMethod();
      if (method == null) return null;
      String m = method.toUpperCase(Locale.US);
      if (!m.equals("GET") && !m.equals("HEAD")) return null;

      Uri uri = request.getUrl();
      if (uri == null) return null;
      String scheme = uri.getScheme();
      if (scheme == null) return null;
      String s = scheme.toLowerCase(Locale.US);
      if (!s.equals("http") && !s.equals("https")) return null;

      String host = uri.getHost();
      if (host == null) return null;
      String h = host.toLowerCase(Locale.US);

      boolean direct = false;
      for (String entry : DIRECT_HOSTS) {
        if (h.equals(entry)) { direct = true; break; }
      }
      if (direct) return null;

      String targetUrl = uri.toString();

      // 1) Filter the request headers; the page's User-Agent is only kept
      //    when it is meaningful.
      java.util.Map<String, String> reqHeaders = request.getRequestHeaders();
      java.util.HashMap<String, String> upstreamHeaders = new java.util.HashMap<>();
      String webpageUserAgent = null;
      if (reqHeaders != null) {
        for (java.util.Map.Entry<String, String> e : reqHeaders.entrySet()) {
          String key = e.getKey();
          String val = e.getValue();
          if (key == null || val == null) continue;
          String keyLc = key.toLowerCase(Locale.US);
          // Drop browser and transport headers the upstream should not get.
          if (keyLc.equals("host") || keyLc.equals("origin")
              || keyLc.equals("referer")
              || keyLc.startsWith("sec-fetch-")
              || keyLc.equals("x-requested-with")
              || keyLc.equals("accept-encoding")
              || keyLc.equals("connection")) {
            continue;
          }
          if (keyLc.equals("user-agent")) {
            webpageUserAgent = val;
            continue;
          }
          upstreamHeaders.put(key, val);
        }
      }
      upstreamHeaders.put("User-Agent", isMeaningfulUserAgent(webpageUserAgent)
          ? webpageUserAgent : VLC_USER_AGENT);

      // 2) Manual redirect loop, up to MAX_REDIRECTS hops.
      java.net.URL url = new java.net.URL(targetUrl);
      HttpURLConnection conn = null;
      int finalStatus = -1;
      int hops = 0;
      while (true) {
        conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(m);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        for (java.util.Map.Entry<String, String> e : upstreamHeaders.entrySet()) {
          conn.setRequestProperty(e.getKey(), e.getValue());
        }
        finalStatus = conn.getResponseCode();
        if (finalStatus >= 300 && finalStatus < 400) {
          String location = conn.getHeaderField("Location");
          if (location == null || location.isEmpty() || hops++ >= MAX_REDIRECTS) break;
          url = new java.net.URL(conn.getURL(), location); // resolve relative
          conn.disconnect();
          continue;
        }
        break;
      }
      if (conn == null) return null;

      // Still a redirect: too many hops or no usable Location.
      if (finalStatus >= 300 && finalStatus < 400) {
        conn.disconnect();
        return null;
      }

      int statusCode = safeStatus(finalStatus);
      String reason = safeReason(conn.getResponseMessage(), statusCode, finalStatus);

      // 3) Read the body (error responses come from the error stream; fall
      //    back to an empty body) and work out the MIME type and charset.
      InputStream body;
      try {
        body = conn.getInputStream();
      } catch (Exception e) {
        body = conn.getErrorStream();
      }
      if (body == null) body = new ByteArrayInputStream(new byte[0]);
      String contentType = conn.getContentType();
      String mime = "application/octet-stream";
      String encoding = null;
      if (contentType != null) {
        String[] parts = contentType.split(";");
        mime = parts[0].trim().isEmpty()
            ? "application/octet-stream" : parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
          String part = parts[i].trim();
          if (part.toLowerCase(Locale.US).startsWith("charset=")) {
            // Quotes around the charset name are removed.
            encoding = part.substring("charset=".length()).trim().replace("\"", "");
          }
        }
      }
      String pathLc = conn.getURL().getPath();
      if (pathLc == null) pathLc = "";
      pathLc = pathLc.toLowerCase(Locale.US);
      String uriPathLc = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
      boolean isM3u8 = mime.toLowerCase(Locale.US).contains("mpegurl")
          || pathLc.contains(".m3u8")
          || uriPathLc.contains(".m3u8");
      // Serve .ts segments as MPEG-TS.
      if (!isM3u8 && (pathLc.endsWith(".ts") || uriPathLc.endsWith(".ts"))) {
        mime = "video/mp2t";
      }

      InputStream filteredBody = body;
      boolean rewritten = false;
      if (isM3u8 && m.equals("GET")) {
        int len = conn.getContentLength();
        if (len >= 0 && len > MAX_HLS_REWRITE_BYTES) {
          // Too big to buffer in memory; return the original stream.
        } else {
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          byte[] tmp = new byte[8192];
          int n;
          while ((n = body.read(tmp)) != -1) {
            buf.write(tmp, 0, n);
          }
          body.close();
          byte[] bytes = buf.toByteArray();
          String txt = new String(bytes, "UTF-8");
          if (txt.length() > 0 && txt.charAt(0) == '\uFEFF') txt = txt.substring(1);
          if (txt.contains("#EXT-X-")) {
            txt = rewriteM3U8(txt, conn.getURL());
            filteredBody = new ByteArrayInputStream(txt.getBytes("UTF-8"));
            rewritten = true;
            encoding = "UTF-8";
            mime = "application/vnd.apple.mpegurl";
          } else {
            filteredBody = new ByteArrayInputStream(bytes);
          }
        }
      }

      // 4) Copy the response headers, dropping CORS and hop-by-hop headers,
      //    and the content headers when the body was rewritten.
      java.util.HashMap<String, String> respHeaders = new java.util.HashMap<>();
      java.util.Map<String, java.util.List<String>> raw = conn.getHeaderFields();
      if (raw != null) {
        for (java.util.Map.Entry<String, java.util.List<String>> e : raw.entrySet()) {
          String key = e.getKey();
          java.util.List<String> vals = e.getValue();
          if (key == null || vals == null || vals.isEmpty()) continue;
          String keyLc = key.toLowerCase(Locale.US);
          if (keyLc.startsWith("access-control-")
              || keyLc.equals("transfer-encoding")
              || keyLc.equals("connection")
              || keyLc.equals("keep-alive")
              || keyLc.startsWith("x-android-")) {
            continue;
          }
          if (rewritten && (keyLc.equals("content-length")
              || keyLc.equals("content-encoding")
              || keyLc.equals("content-type")
              || keyLc.equals("content-range"))) {
            continue;
          }
          StringBuilder joined = new StringBuilder();
          for (String v : vals) {
            if (v == null) continue;
            if (joined.length() > 0) joined.append(", ");
            joined.append(v);
          }
          respHeaders.put(key, joined.toString());
        }
      }
      // Allow any origin to read the proxied response.
      respHeaders.put("Access-Control-Allow-Origin", "*");
      respHeaders.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
      respHeaders.put("Access-Control-Allow-Headers", "*");
      respHeaders.put("Access-Control-Expose-Headers", "*");

      return new WebResourceResponse(mime, encoding, statusCode, reason, respHeaders, filteredBody);
    } catch (Exception e) {
      // Any failure falls back to the default WebView behavior.
      return null;
    }
  }

  /** Resolve a relative URI against the playlist base URL. */
  private static String resolveUrl(java.net.URL base, String candidate) {
    if (candidate == null || candidate.isEmpty()) return candidate;
    try {
      return new java.net.URL(base, candidate).toString();
    } catch (Exception e) {
      return candidate;
    }
  }

  /**
   * Rewrite every HLS URL — both tag URI="..." attributes and bare
   * segment lines — to an absolute URL. Other tag lines are kept as-is.
   */
  private static String rewriteM3U8(String playlist, java.net.URL base) {
    String[] lines = playlist.split("\r?\n", -1);
    StringBuilder out = new StringBuilder(playlist.length() + 256);
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      String trimmed = line.trim();
      if (trimmed.isEmpty()) {
        out.append(line);
      } else if (trimmed.startsWith("#")) {
        // Only touch URI= attributes inside tag lines.
        if (line.contains("URI=\"")) {
          Matcher matcher = URI_ATTR.matcher(line);
          StringBuffer sb = new StringBuffer();
          while (matcher.find()) {
            String resolved = resolveUrl(base, matcher.group(1));
            matcher.appendReplacement(sb,
                Matcher.quoteReplacement("URI=\"" + resolved + "\""));
          }
          matcher.appendTail(sb);
          out.append(sb.toString());
        } else {
          out.append(line);
        }
      } else {
        out.append(resolveUrl(base, trimmed));
      }
      if (i < lines.length - 1) {
        out.append('\n');
      }
    }
    return out.toString();
  }

  public static int safeStatus(int code) {
    if (code < 100 || code > 599) return 502;
    return code;
  }

  /**
   * Keeps only printable ASCII (0x20–0x7E) of the upstream reason phrase.
   * Falls back to a standard phrase when nothing is left, and answers
   * "Bad Gateway" when safeStatus() replaced the status code.
   */
  public static String safeReason(String reason, int safeStatus, int originalStatus) {
    if (originalStatus != safeStatus) return "Bad Gateway";
    StringBuilder sb = new StringBuilder();
    if (reason != null) {
      for (int i = 0; i < reason.length(); i++) {
        char c = reason.charAt(i);
        if (c < 0x20 || c >= 0x7F) continue;
        sb.append(c);
      }
    }
    String s = sb.toString().trim();
    if (s.isEmpty()) {
      s = defaultReason(safeStatus);
    }
    return s;
  }

  /** Standard HTTP status reason phrases. */
  private static String defaultReason(int status) {
    switch (status) {
      case 200: return "OK";
      case 201: return "Created";
      case 204: return "No Content";
      case 206: return "Partial Content";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 416: return "Range Not Satisfiable";
      case 429: return "Too Many Requests";
      case 500: return "Internal Server Error";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      default:
        // Generic fallback for other codes.
        if (status >= 200 && status < 300) return "OK";
        return "Error";
    }
  }

  /**
   * A user agent is meaningful unless it is empty or the WebView's own.
   */
  private static boolean isMeaningfulUserAgent(String candidate) {
    if (candidate == null) return false;
    String trimmed = candidate.trim();
    if (trimmed.isEmpty()) return false;
    // The WebView's default UA contains "; wv)"; fall back to VLC_USER_AGENT.
    if (trimmed.contains("; wv)")) return false;
    return true;
  }

  /**
   * Shows the WebChromeClient's fullscreen view over the decor view, hides
   * the system bars and switches to landscape. A second request while one
   * is shown is refused at once.
   */
  public void showCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
    if (customView != null) {
      callback.onCustomViewHidden();
      return;
    }
    customView = view;
    customViewCallback = callback;
    savedOrientation = getRequestedOrientation();

    ViewGroup decor = (ViewGroup) getWindow().getDecorView();
    decor.addView(
        view,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    androidx.core.view.WindowInsetsControllerCompat controller =
        new androidx.core.view.WindowInsetsControllerCompat(getWindow(), decor);
    controller.setSystemBarsBehavior(
        androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  /** Removes the fullscreen view and restores system bars and orientation. */
  public void hideCustomView() {
    if (customView == null) return;
    ViewGroup decor = (ViewGroup) getWindow().getDecorView();
    decor.removeView(customView);
    customView = null;

    // Restore system bar visibility.
    androidx.core.view.WindowInsetsControllerCompat controller =
        new androidx.core.view.WindowInsetsControllerCompat(getWindow(), decor);
    controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars());

    setRequestedOrientation(savedOrientation);

    android.webkit.WebChromeClient.CustomViewCallback callback = customViewCallback;
    customViewCallback = null;
    if (callback != null) {
      try {
        callback.onCustomViewHidden();
      } catch (Exception ignored) {
      }
    }
  }

  /** Leaves native fullscreen. */
  public void exitFullscreenFromNative() {
    hideCustomView();
  }

  /**
   * Lets the dispatcher's default back handling run by disabling the
   * callback for the duration of the dispatch, then re-enabling it.
   */
  public void fallThroughBack(OnBackPressedCallback callback) {
    callback.setEnabled(false);
    getOnBackPressedDispatcher().onBackPressed();
    callback.setEnabled(true);
  }

}
