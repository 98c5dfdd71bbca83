/*
 * Holds two bitboards, a square given as x and y, and a weight, each set once by the constructor.
 */
package app.reversi.search;

public final class BoardState {
    final long playerBits;
    final long opponentBits;
    final int x;
    final int y;
    final int weight;

    BoardState(long playerBits, long opponentBits, int x, int y, int weight) {
        this.playerBits = playerBits;
        this.opponentBits = opponentBits;
        this.x = x;
        this.y = y;
        this.weight = weight;
    }

}
