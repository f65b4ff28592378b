package core;

/** Receives native player events, each a JSON object string. */
public interface PlayerEventListener {
  void onPlayerEvent(String json);
}
