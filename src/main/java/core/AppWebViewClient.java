package core;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.zendalio.app.MainActivity;

/** Sends requests through MainActivity's proxy; the rest go to Capacitor's local server. */
public class AppWebViewClient extends BridgeWebViewClient {

  private final MainActivity activity;

  public AppWebViewClient(MainActivity activity, Bridge bridge) {
    super(bridge);
    this.activity = activity;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    WebResourceResponse response = activity.proxyRequest(request);
    return response != null ? response : super.shouldInterceptRequest(view, request);
  }
}
