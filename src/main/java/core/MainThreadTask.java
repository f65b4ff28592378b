package core;

import android.app.Activity;

/** A task for the main thread, chosen by its action: 0 closes the open player, if any. */
public final class MainThreadTask implements Runnable {

  private final int action;

  public MainThreadTask(int action) {
    this.action = action;
  }

  @Override
  public void run() {
    if (action == 0) {
      Activity player = PlayerEvents.playerRef.get();
      if (player != null) player.finish();
    }
  }
}
