package com.zendalio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

import app.compat.CompatHelpers;
import core.PlayerEvents;

/**
 * Plays the options' url full screen with the framework's VideoView and
 * reports playing, ended, error and closed to the page through PlayerEvents.
 */
public class PlayerActivity extends Activity {

  private static final String EXTRA_OPTIONS = "options";

  private VideoView videoView;
  private AudioManager audioManager;
  private AudioFocusRequest focusRequest;

  public static void start(Activity activity, String json) {
    activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra(EXTRA_OPTIONS, json));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PlayerEvents.playerRef = new WeakReference<>(this);
    String url = "";
    try {
      url = new JSONObject(getIntent().getStringExtra(EXTRA_OPTIONS)).optString("url", "");
    } catch (Exception ignored) {
    }
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    videoView = new VideoView(this);
    setContentView(videoView);
    videoView.setOnPreparedListener(mp -> {
      requestAudioFocus();
      videoView.start();
      report("playing", 0, 0);
    });
    videoView.setOnCompletionListener(mp -> {
      report("ended", 0, 0);
      finish();
    });
    videoView.setOnErrorListener((mp, what, extra) -> {
      report("error", what, extra);
      finish();
      return true;
    });
    videoView.setVideoURI(Uri.parse(url));
  }

  @Override
  protected void onDestroy() {
    videoView.stopPlayback();
    if (focusRequest != null) {
      audioManager.abandonAudioFocusRequest(focusRequest);
    } else {
      audioManager.abandonAudioFocus(null);
    }
    if (PlayerEvents.playerRef.get() == this) PlayerEvents.playerRef = new WeakReference<>(null);
    report("closed", 0, 0);
    super.onDestroy();
  }

  private void requestAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest = CompatHelpers.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN).build();
      audioManager.requestAudioFocus(focusRequest);
    } else {
      audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
  }

  private static void report(String type, int what, int extra) {
    try {
      JSONObject event = new JSONObject().put("type", type);
      if (type.equals("error")) event.put("what", what).put("extra", extra);
      PlayerEvents.emit(event.toString());
    } catch (JSONException ignored) {
    }
  }
}
