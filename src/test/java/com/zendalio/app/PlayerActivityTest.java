package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerActivityTest extends AppTestBase {

  private static final String PAGE_CALL = "window.agOnNativePlayer(";

  @Test
  public void playReportsToThePageAndStopClosesThePlayer() {
    agNative.play("{\"url\":\"http://127.0.0.2/movie.mp4\"}");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

    ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    ViewGroup content = player.get().findViewById(android.R.id.content);
    ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
    assertEquals("http://127.0.0.2/movie.mp4", video.getVideoURIString());
    video.getOnPreparedListener().onPrepared(null);
    assertTrue(lastScript().contains(PAGE_CALL + "{\"type\":\"playing\"}"));
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

    agNative.stop();
    lastScript();
    assertTrue(player.get().isFinishing());
    video.getOnErrorListener().onError(null, 1, -1004);
    assertTrue(lastScript().contains(PAGE_CALL + "{\"type\":\"error\",\"what\":1,\"extra\":-1004}"));
    player.destroy();
    assertTrue(lastScript().contains(PAGE_CALL + "{\"type\":\"closed\"}"));
    assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void playRefusesMissingOrInvalidOptions() {
    agNative.play(null);
    agNative.play("{not json");
    agNative.play("{\"title\":\"no url\"}");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
