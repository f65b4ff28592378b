/*
 * Gives JavaScript in the WebView access to native device facts and actions through its
 * @JavascriptInterface methods. WebView runs these calls on a background thread, so any method
 * that touches the window or starts an activity posts that work to the UI thread with
 * runOnUiThread or PlayerEvents.mainHandler. Update downloads run on their own thread instead.
 */
package com.zendalio.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zendalio.mobile.R;

import java.util.Locale;

import core.ActivityTask;
import core.AppUpdater;
import core.CrashStore;
import core.MainThreadTask;
import core.PlayerEvents;

import org.json.JSONObject;

public class AGNativeBridge {
	private static final String TAG = "AGNative";
	private final Activity activity;
	private final WebView webView;

	public AGNativeBridge(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@JavascriptInterface
	public String getAppVersion() {
		return "1.1.0";
	}

	@JavascriptInterface
	public int getVersionCode() {
		return 110;
	}

	@JavascriptInterface
	public boolean isDebugBuild() {
		return false;
	}

	@JavascriptInterface
	public String getPlatform() {
		return "android-mobile";
	}

	@JavascriptInterface
	public boolean isTv() {
		return isTvDevice(activity);
	}

	/**
	 * Tries three checks in order, and an exception in one passes control to the next: the app's
	 * own TV resource flag, then a television UI mode, then the leanback feature. It returns false
	 * only if the last check returns false or throws.
	 */
	public static boolean isTvDevice(Context context) {
		try {
			if (context.getResources().getBoolean(R.bool.ag_is_tv_app)) return true;
		} catch (Exception ignored) {}
		try {
			UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				return true;
			}
		} catch (Exception ignored) {}
		try {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
		} catch (Exception e) {
			return false;
		}
	}

	@JavascriptInterface
	public boolean isPlayerAvailable() {
		return true;
	}

	@JavascriptInterface
	public String getDeviceId() {
		try {
			String androidId = Settings.Secure.getString(
				activity.getContentResolver(),
				Settings.Secure.ANDROID_ID
			);
			// A null ANDROID_ID and a failed lookup both end in the empty string below.
			if (androidId != null) return androidId;
		} catch (Exception ignored) {}
		return "";
	}

	@JavascriptInterface
	public void play(String json) {
		if (json == null) return;
		// Parsing only checks the input. For example, {"url":""} logs a warning and returns, while
		// a valid call passes the original json string unchanged to PlayerActivity.start.
		try {
			JSONObject opts = new JSONObject(json);
			String url = opts.optString("url", "");
			if (url.isEmpty()) {
				Log.w(TAG, "play(): missing url");
				return;
			}
		} catch (Exception e) {
			Log.w(TAG, "play(): invalid json", e);
			return;
		}
		activity.runOnUiThread(() -> PlayerActivity.start(activity, json));
	}

	@JavascriptInterface
	public void stop() {
		PlayerEvents.mainHandler.post(new MainThreadTask(0));
	}

	@JavascriptInterface
	public void setKeepScreenOn(boolean enable) {
		activity.runOnUiThread(() -> {
			if (enable) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	// ----- Crash reporter bridge -----
	@JavascriptInterface
	public String getPendingCrash() {
		try {
			// Both "no pending crash" and any Throwable yield an empty string, so the page cannot
			// tell the two apart.
			synchronized (CrashStore.LOCK) {
				JSONObject crash = CrashStore.loadPendingCrash(activity);
				return crash != null ? crash.toString() : "";
			}
		} catch (Throwable t) {
			return "";
		}
	}

	@JavascriptInterface
	public void clearPendingCrash() {
		try {
			CrashStore.clearPendingCrash(activity);
		} catch (Throwable ignored) {}
	}

	// ----- Updater bridge -----
	@JavascriptInterface
	public boolean canInstallUpdates() {
		// canRequestPackageInstalls exists only from API 26. Older releases have no per-app
		// install permission, so the method reports true for them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
		try {
			return activity.getPackageManager().canRequestPackageInstalls();
		} catch (Exception e) {
			return false;
		}
	}

	@JavascriptInterface
	public void openInstallPermissionSettings() {
		activity.runOnUiThread(new ActivityTask(activity, 0));
	}

	@JavascriptInterface
	public void installUpdate(String url) {
		AppUpdater updater = new AppUpdater(activity, webView);
		if (url == null || (!url.toLowerCase(Locale.US).startsWith("http://")
			&& !url.toLowerCase(Locale.US).startsWith("https://"))) {
			AppUpdater.sendStatus(webView, activity, "error", 0, "Invalid update URL");
			return;
		}
		// The atomic false-to-true swap lets only one of two overlapping calls start a download.
		// This method never clears the flag.
		if (!AppUpdater.updateInProgress.compareAndSet(false, true)) {
			AppUpdater.sendStatus(webView, activity, "error", 0, "Update already in progress");
			return;
		}
		// The download runs on its own thread, off the UI thread.
		new Thread(() -> updater.downloadAndInstall(url), "ag-updater").start();
	}
}
