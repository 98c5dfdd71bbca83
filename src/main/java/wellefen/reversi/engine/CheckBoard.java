/*
 * Replays a game transcript on two bitboards and reports the first inconsistency as a message, or
 * null when the replay matches the expected side to move. checkTranscript drives the replay,
 * userCanMove tests whether a side has any legal move, and move plays one move through
 * ReversiScenario. board is never reset, so each instance checks a single transcript.
 */
package wellefen.reversi.engine;

public final class CheckBoard {

    /**
     * board[0] holds the bits for black and board[1] for white, as userCanMove and move index
     * them.
     */
    private final long[] board = new long[2];
    private final ReversiScenario revScenario = new ReversiScenario();

    public CheckBoard() {
        board[0] = 0x810000000L;
        board[1] = 0x1008000000L;
    }

    /**
     * transcript is a sequence of two-character moves: a letter A to H in either case, taken as
     * the row, and a digit 1 to 8 as the column, or "--" for a pass, with black moving first.
     * Returns null when shorter than two characters, or when the replay succeeds and the final
     * side to move (nil once neither side can move) equals turn.
     */
    public String checkTranscript(TKind turn, String transcript, String prefix) {
        int len = transcript.length();

        if (len >= 2) {
            // Keeps the caller's turn as the expected result and reuses turn as the replay's side
            // to move.
            TKind c_turn = turn;
            turn = TKind.black;

            for (int i = 0; i < len; i += 2) {
                char row = transcript.charAt(i);
                row = (char) Character.toUpperCase(row);

                char col = transcript.charAt(i + 1);

                if (row >= 'A' && row <= 'H' &&
                        col >= '1' && col <= '8') {
                    if (!userCanMove(turn)) {
                        return prefix + ": error in transcript, user "+turn+ " cannot do move: "+transcript.substring(i, i + 2);
                    }

                    // Converts to zero-based indices, e.g. "f5" gives row 'F' - 'A' = 5 and col
                    // '5' - '1' = 4.
                    col -= '1';
                    row -= 'A';

                    TKind next_turn = move(row, col, turn);
                    if (next_turn == null) {
                        return prefix + ": error in transcript, user "+turn+ " cannot do move: "+transcript.substring(i, i + 2);
                    }

                    // The side alternates after each move whatever move returned, so passes must
                    // appear as "--" for the turns to line up.
                    if (turn == TKind.black) {
                        turn = TKind.white;
                    } else {
                        turn = TKind.black;
                    }
                } else if (row == '-' && col == '-') {
                    if (turn == TKind.black) {
                        turn = TKind.white;
                    } else {
                        turn = TKind.black;
                    }
                } else {
                    return prefix + ": wrong characters in transcript: " + transcript.substring(i, i + 2) + ", turn: "+c_turn;
                }
            }

            if (!userCanMove(TKind.white) && !userCanMove(TKind.black)) {
                turn = TKind.nil;
            }

            if (c_turn != turn) {
                return prefix + ": turn does not match, expected value = "+turn+", current value = "+c_turn;
            }
        }

        return null;
    }

    @SuppressWarnings("all")
    private boolean userCanMove(TKind turn) {

        // fmk starts at bit 0 for row 7, column 7 and shifts up, so square (row, col) is bit (7 -
        // row) * 8 + (7 - col); e.g. row 0, column 0 is bit 63.
        long fmk = 1;

        for (int row = 8 - 1; row >= 0; row--) {
            for (int col = 8 - 1; col >= 0; col--, fmk <<= 1) {

                long my_board = board[turn == TKind.black ? 0 : 1];
                long opp_board = board[turn == TKind.black ? 1 : 0];

                // the square must be empty and the move must be valid
                if (((board[0] | board[1]) & fmk) == 0 && ReversiBoard.isValid(my_board, opp_board, row, col)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A nonzero result from checkBoard means the move was accepted, with b holding the mover's and
     * then the opponent's new boards, which are mapped back to the black and white slots. Returns
     * the opponent if it can move, else c_tern if it can, else nil; returns null, leaving board
     * untouched, when the move is rejected.
     */
    private TKind move(int row, int col, TKind c_tern) {

        long[] b = new long[2];

        int res = revScenario.checkBoard(
                row, col,
                board[c_tern == TKind.black ? 0 : 1],
                board[c_tern == TKind.black ? 1 : 0],
                b);

        if (res != 0) {
            board[0] = (c_tern == TKind.black ? b[0] : b[1]);
            board[1] = (c_tern == TKind.black ? b[1] : b[0]);

            TKind next_turn;
            if (c_tern == TKind.black) {
                next_turn = TKind.white;
            } else {
                next_turn = TKind.black;
            }

            if (userCanMove(next_turn)) {
                return next_turn;
            }

            if (userCanMove(c_tern)) {
                return c_tern;
            }

            return TKind.nil;
        }
        return null;
    }
}
