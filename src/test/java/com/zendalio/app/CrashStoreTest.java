package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class CrashStoreTest extends AppTestBase {

  @Test
  public void uncaughtCrashBecomesThePendingCrashUntilCleared() throws Exception {
    assertEquals("", agNative.getPendingCrash());
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    AtomicReference<Throwable> handedOn = new AtomicReference<>();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
    try {
      startApp();
      IllegalStateException crash = new IllegalStateException("boom");
      Thread worker = new Thread(() -> { }, "ag-worker");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, crash);
      assertSame(crash, handedOn.get());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }

    JSONObject pending = new JSONObject(agNative.getPendingCrash());
    assertEquals("ag-worker", pending.getString("thread"));
    assertEquals("java.lang.IllegalStateException", pending.getString("exception"));
    assertEquals("boom", pending.getString("message"));
    assertEquals(true, pending.getString("stackTrace").contains("CrashStoreTest"));
    agNative.clearPendingCrash();
    assertEquals("", agNative.getPendingCrash());
  }
}
