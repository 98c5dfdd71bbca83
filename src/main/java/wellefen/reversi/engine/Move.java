/*
 * Holds a move as two public coordinates, plus an arbitrary payload object that callers attach and
 * read back.
 */
package wellefen.reversi.engine;

public final class Move {
	public int i;
	public int j;

	private Object payload;

	public Move() {
		// Without arguments, both coordinates start at -1 rather than 0.
		i = -1;
		j = -1;
	}

	public Move(int i, int j) {
		this.i = i;
		this.j = j;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public Object getPayload() {
		return payload;
	}
}
