package app.util;

import org.json.JSONException;

/**
 * Game state exposed as JSON; JSON methods may throw JSONException.
 */
public interface GameStateStore {
  /** A JSON serialized representation of the State. */
  String encodeGame() throws JSONException;

  boolean loadGameJson(String data) throws JSONException;

  String getMimeType();
}
