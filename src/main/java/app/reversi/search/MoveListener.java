/*
 * Callback taking a count, an index and the placed TKind.
 */
package app.reversi.search;

import wellefen.reversi.engine.TKind;

public interface MoveListener {
    void onMove(int count, int index, TKind placed);
}
