package core;

import android.view.View;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.zendalio.app.MainActivity;

/** Shows the page's fullscreen view natively, through MainActivity. */
public class AppChromeClient extends BridgeWebChromeClient {

  private final MainActivity activity;

  public AppChromeClient(MainActivity activity, Bridge bridge) {
    super(bridge);
    this.activity = activity;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    activity.showCustomView(view, callback);
  }

  @Override
  public void onHideCustomView() {
    activity.hideCustomView();
  }
}
