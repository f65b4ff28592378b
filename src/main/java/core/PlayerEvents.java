package core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/** Carries native player events to the registered listener on the main thread. */
public final class PlayerEvents {

  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  // Guarded by PlayerEvents.class.
  public static WeakReference<PlayerEventListener> listenerRef = new WeakReference<>(null);

  // The open player screen, if any.
  public static WeakReference<Activity> playerRef = new WeakReference<>(null);

  private PlayerEvents() {}

  /** Hands an event (a JSON object string) to the listener on the main thread. */
  public static void emit(String json) {
    mainHandler.post(() -> {
      PlayerEventListener listener;
      synchronized (PlayerEvents.class) {
        listener = listenerRef.get();
      }
      if (listener != null) listener.onPlayerEvent(json);
    });
  }
}
