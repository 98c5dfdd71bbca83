/*
 * Callback that takes the white and black piece counts and a TKind value.
 */
package wellefen.reversi.engine;

public interface OnMoveListener {
	public void onMove(int nrWhite, int nrBlack, TKind kind);
}
