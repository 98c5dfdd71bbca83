package app.reversi.search;

/**
 * Immutable pair of bitboards with a square and a weight, fields visible only within the package.
 */
public final class BoardState {
    final long playerBits;
    final long opponentBits;
    final int row;
    final int column;
    final int weight;

    BoardState(long playerBits, long opponentBits, int row, int column, int weight) {
        this.playerBits = playerBits;
        this.opponentBits = opponentBits;
        this.row = row;
        this.column = column;
        this.weight = weight;
    }

}
