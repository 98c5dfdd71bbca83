/*
 * Marks a square or player as empty (nil), black or white.
 */
package wellefen.reversi.engine;

public enum TKind {
  nil, black, white
}
