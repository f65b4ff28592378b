package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last uncaught crash in the app's private storage until the page
 * has read and cleared it. As the default uncaught-exception handler it
 * records the crash, then hands it on to the handler that was there before.
 */
public final class CrashStore implements Thread.UncaughtExceptionHandler {

  public static final Object LOCK = new Object();
  private static final String PREFS = "ag_crash";
  private static final String KEY = "pending";

  private final Context context;
  private final Thread.UncaughtExceptionHandler previous;

  private CrashStore(Context context, Thread.UncaughtExceptionHandler previous) {
    this.context = context;
    this.previous = previous;
  }

  /** Installs the recording handler, once. */
  public static void install(Context context) {
    Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
    if (!(current instanceof CrashStore)) {
      Thread.setDefaultUncaughtExceptionHandler(new CrashStore(context.getApplicationContext(), current));
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable error) {
    try {
      JSONObject crash = new JSONObject()
          .put("time", System.currentTimeMillis())
          .put("thread", thread.getName())
          .put("exception", error.getClass().getName())
          .put("message", error.getMessage())
          .put("stackTrace", Log.getStackTraceString(error));
      synchronized (LOCK) {
        prefs(context).edit().putString(KEY, crash.toString()).commit();
      }
    } catch (Throwable ignored) {
    }
    if (previous != null) previous.uncaughtException(thread, error);
  }

  /** The pending crash, or null when there is none. */
  public static JSONObject loadPendingCrash(Context context) throws JSONException {
    String json = prefs(context).getString(KEY, null);
    return json != null ? new JSONObject(json) : null;
  }

  public static void clearPendingCrash(Context context) {
    synchronized (LOCK) {
      prefs(context).edit().remove(KEY).commit();
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
