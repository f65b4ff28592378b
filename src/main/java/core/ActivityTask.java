package core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * A task over an Activity, chosen by its action: 0 opens the screen where the
 * user allows this app to install packages.
 */
public final class ActivityTask implements Runnable {

  private final Activity activity;
  private final int action;

  public ActivityTask(Activity activity, int action) {
    this.activity = activity;
    this.action = action;
  }

  @Override
  public void run() {
    if (action == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())));
    }
  }
}
