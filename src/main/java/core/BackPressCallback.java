package core;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.zendalio.app.MainActivity;

/**
 * Back leaves native fullscreen first, then goes back in the WebView's
 * history, and else lets the default back handling run.
 */
public class BackPressCallback extends OnBackPressedCallback {

  private final MainActivity activity;
  private final Bridge bridge;

  public BackPressCallback(MainActivity activity, Bridge bridge) {
    super(true);
    this.activity = activity;
    this.bridge = bridge;
  }

  @Override
  public void handleOnBackPressed() {
    WebView webView = bridge.getWebView();
    if (activity.customView != null) {
      activity.exitFullscreenFromNative();
    } else if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      activity.fallThroughBack(this);
    }
  }
}
