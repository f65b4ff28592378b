package com.zendalio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import core.AppUpdater;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class AppUpdaterTest extends AppTestBase {

  private final byte[] apk = new byte[50_000];

  @Test
  public void installUpdateDownloadsReportsAndStartsTheInstaller() throws Exception {
    apk[7] = 42;
    String url = serve(exchange -> respond(exchange, 200, "application/octet-stream", apk));
    agNative.installUpdate(url + "/app.apk");
    List<String> statuses = runUpdate();

    assertTrue(statuses.get(0).matches("\\{\"status\":\"downloading\",\"progress\":[1-9]?[0-9]}"));
    assertTrue(statuses.contains("{\"status\":\"downloading\",\"progress\":100}"));
    assertTrue(statuses.contains("{\"status\":\"installing\",\"progress\":100}"));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
  }

  @Test
  public void failedOrRefusedUpdatesReportErrors() throws Exception {
    String url = serve(exchange -> respond(exchange, 404, "text/plain", new byte[0]));
    agNative.installUpdate(url + "/missing.apk");
    assertEquals("{\"status\":\"error\",\"progress\":0,\"message\":\"HTTP 404\"}", last(runUpdate()));
    assertFalse(AppUpdater.updateInProgress.get());

    agNative.installUpdate("ftp://127.0.0.2/app.apk");
    assertTrue(lastScript().contains("\"message\":\"Invalid update URL\""));
    AppUpdater.updateInProgress.set(true);
    try {
      agNative.installUpdate(url + "/app.apk");
      assertTrue(lastScript().contains("\"message\":\"Update already in progress\""));
    } finally {
      AppUpdater.updateInProgress.set(false);
    }
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void openInstallPermissionSettingsOpensThisAppsScreen() {
    agNative.openInstallPermissionSettings();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
    assertEquals(Uri.parse("package:com.zendalio.mobile"), intent.getData());
  }

  /** Runs the main looper's tasks one by one until the update ends; the page's statuses are returned. */
  private List<String> runUpdate() throws InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    List<String> statuses = new ArrayList<>();
    long deadline = System.currentTimeMillis() + 10_000;
    while ((AppUpdater.updateInProgress.get() || !main.isIdle()) && System.currentTimeMillis() < deadline) {
      if (main.isIdle()) {
        Thread.sleep(5);
        continue;
      }
      main.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      int start = script.indexOf("agOnUpdateStatus(");
      if (start >= 0) statuses.add(script.substring(start + 17, script.indexOf(");}catch")));
    }
    return statuses;
  }

  private static String last(List<String> statuses) {
    return statuses.get(statuses.size() - 1);
  }
}
