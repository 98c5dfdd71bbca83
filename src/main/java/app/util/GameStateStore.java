package app.util;

import org.json.JSONException;

/**
 * Game state exposed as JSON; JSON methods may throw JSONException.
 */
public interface GameStateStore {
  /** A JSON serialized representation of the State. */
  String getJson() throws JSONException;

  boolean containsKey(String key) throws JSONException;

  String getId();
}
