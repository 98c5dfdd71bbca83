package app.reversi.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tools.Duplet;
import wellefen.reversi.engine.TKind;

/**
 * The board and its rules. Black is index 0 and white 1; the cell at column c and row r is bit
 * 63 - 8c - r. The transcript holds two characters a move, a column letter and a row digit
 * ("C4"), and "--" for a pass.
 */
public final class GameBoard {
    /**
     * The 64 characters map column * 8 + row. Index 27 is D4, a centre square that is never empty
     * in a game from the start position, so it can mark a pass without clashing with a move.
     */
    private static final String COMPACT =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    /**
     * Black starts on E4 and D5 (bits 28 and 35), white on D4 and E5 (bits 36 and 27), by bit 63 -
     * 8c - r.
     */
    private static final long START_BLACK = 0x810000000L;
    private static final long START_WHITE = 0x1008000000L;

    /**
     * isValid leaves its result in this object, and play reads it straight after. No other call on
     * rules may come between them.
     */
    private final ReversiSearch rules = new ReversiSearch();
    private final long[] boards = new long[2];
    private final long[] startBoards = new long[2];
    private StringBuilder transcript = new StringBuilder();

    public GameBoard() {
        setup(null, TKind.black);
    }

    private static int index(TKind kind) {
        return (kind == TKind.black) ? 0 : 1;
    }

    private static TKind other(TKind kind) {
        return (kind == TKind.black) ? TKind.white : TKind.black;
    }

    private static long bit(int column, int row) {
        return 1L << (63 - 8 * column - row);
    }

    /**
     * Starts from the given boards, or the start position when null, and returns the side to
     * move: the given one (black when null) if it can move, else the other, else nil.
     */
    public TKind setup(long[] board, TKind turn) {
        long black = (board == null) ? START_BLACK : board[0];
        long white = (board == null) ? START_WHITE : board[1];
        // Both the start boards and the current boards take the position, and the transcript is
        // emptied, so a replay from the start boards matches.
        setBoards(black, white, black, white, "");
        if (turn == null) {
            turn = TKind.black;
        }
        // If neither side can move the game is over at once, and nil comes back.
        if (!hasValidMove(turn)) {
            turn = hasValidMove(other(turn)) ? other(turn) : TKind.nil;
        }
        return turn;
    }

    public void setBoards(long startBlack, long startWhite, long black, long white, String moves) {
        startBoards[0] = startBlack;
        startBoards[1] = startWhite;
        boards[0] = black;
        boards[1] = white;
        transcript = new StringBuilder(moves);
    }

    /**
     * Reads a board written by toText (X black, O white, . empty, row by row; other characters
     * are skipped) that the transcript reached from the start position.
     */
    public void loadBoard(String data, String moves) {
        long black = 0, white = 0;
        int cell = 0;
        for (char c : data.toCharArray()) {
            // Only X, O and . count as cells, so the header, row digits and line breaks of toText
            // are skipped. Anything after 64 cells is ignored.
            if (cell < 64 && "XO.".indexOf(c) >= 0) {
                if (c == 'X') {
                    // cell % 8 is the column and cell / 8 the row, because the text goes row by
                    // row.
                    black |= bit(cell % 8, cell / 8);
                } else if (c == 'O') {
                    white |= bit(cell % 8, cell / 8);
                }
                cell++;
            }
        }
        // The start boards are always the start position here, so sanityCheck replays the
        // transcript from there.
        setBoards(START_BLACK, START_WHITE, black, white, moves);
    }

    public long[] getBoards() {
        // Callers get copies and cannot change the board through them.
        return boards.clone();
    }

    public long[] getStartBoards() {
        return startBoards.clone();
    }

    public TKind cellAt(int column, int row) {
        long mask = bit(column, row);
        if ((boards[0] & mask) != 0) {
            return TKind.black;
        }
        return ((boards[1] & mask) != 0) ? TKind.white : TKind.nil;
    }

    /**
     * The discs of one side, or the empty cells for nil.
     */
    public int count(TKind kind) {
        if (kind == TKind.nil) {
            return 64 - Long.bitCount(boards[0] | boards[1]);
        }
        return Long.bitCount(boards[index(kind)]);
    }

    private static boolean isValid(ReversiSearch search, long[] board, int column, int row, TKind kind) {
        // The cell must be empty and applyMove must return nonzero. Callers then read the
        // resulting bitboards from search.
        return ((board[0] | board[1]) & bit(column, row)) == 0
                && search.applyMove(column, row, board[index(kind)], board[1 - index(kind)]) != 0;
    }

    public boolean isValidMove(int column, int row, TKind kind) {
        return isValid(rules, boards, column, row, kind);
    }

    public boolean hasValidMove(TKind kind) {
        for (int i = 0; i < 64; i++) {
            // i / 8 is the column and i % 8 the row, the same order findMove uses.
            if (isValidMove(i / 8, i % 8, kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the move and returns the side to move next: the other side, the mover again when the
     * other must pass, nil when the game is over, and null for an illegal move.
     */
    public TKind play(int column, int row, TKind kind, MoveListener listener) {
        if (!isValidMove(column, row, kind)) {
            // An illegal move changes neither the boards nor the transcript.
            return null;
        }
        // These reads rely on isValidMove above being the last call on rules.
        boards[index(kind)] = rules.getOwnBits();
        boards[1 - index(kind)] = rules.getOpponentBits();
        transcript.append((char) ('A' + column)).append((char) ('1' + row));
        if (listener != null) {
            listener.onMove(column, row, kind);
        }
        if (hasValidMove(other(kind))) {
            return other(kind);
        }
        // Returning the mover means the other side passes. Only pass() records the "--", so the
        // caller must call it.
        return hasValidMove(kind) ? kind : TKind.nil;
    }

    public void pass() {
        transcript.append("--");
    }

    /**
     * The side with more discs, nil for a draw.
     */
    public TKind getWinner() {
        int black = count(TKind.black), white = count(TKind.white);
        if (black == white) {
            return TKind.nil;
        }
        return (black > white) ? TKind.black : TKind.white;
    }

    public String getTranscript() {
        return transcript.toString();
    }

    /**
     * One character a move for shared links: the index of column * 8 + row, and 27 for a pass.
     */
    public String getCompactTranscript() {
        StringBuilder sb = new StringBuilder();
        // A trailing odd character is ignored. For example, F5 is 5 * 8 + 4 = 44, written as 's'.
        for (int i = 0; i + 1 < transcript.length(); i += 2) {
            char column = transcript.charAt(i);
            sb.append(COMPACT.charAt((column == '-') ? 27
                    : (column - 'A') * 8 + transcript.charAt(i + 1) - '1'));
        }
        return sb.toString();
    }

    /**
     * A transcript link only rebuilds games that began at the start position.
     */
    public boolean canShareTranscript() {
        return startBoards[0] == START_BLACK && startBoards[1] == START_WHITE;
    }

    public String toText(String nl, long[] board) {
        StringBuilder sb = new StringBuilder("  ABCDEFGH");
        for (int row = 0; row < 8; row++) {
            sb.append(nl).append(row + 1).append(' ');
            for (int column = 0; column < 8; column++) {
                long mask = bit(column, row);
                sb.append(((board[0] & mask) != 0) ? 'X' : ((board[1] & mask) != 0) ? 'O' : '.');
            }
        }
        return sb.toString();
    }

    public GameSnapshot snapshot(TKind turn) {
        return new GameSnapshot(boards, turn, transcript);
    }

    /**
     * Takes the boards and transcript of the snapshot, and the start boards when given.
     */
    public void restore(GameSnapshot snapshot, long[] start) {
        snapshot.copyBitsTo(boards);
        transcript = new StringBuilder(snapshot.transcript);
        // With a null start the current start boards are kept.
        if (start != null) {
            startBoards[0] = start[0];
            startBoards[1] = start[1];
        }
    }

    /**
     * True when the transcript, replayed from the start boards with startTurn to move, is legal
     * and reaches the current boards.
     */
    public boolean sanityCheck(TKind startTurn) {
        GameBoard replay = new GameBoard();
        // The replay starts from the start boards, not the start position, so imported positions
        // check too.
        replay.setBoards(startBoards[0], startBoards[1], startBoards[0], startBoards[1], "");
        TKind turn = startTurn;
        for (int i = 0; i + 1 < transcript.length(); i += 2) {
            int column = transcript.charAt(i) - 'A', row = transcript.charAt(i + 1) - '1';
            // A "--" pair is a pass: no move is played, but the turn still changes. Bounds are
            // checked before play so a bad pair returns false.
            if (column != '-' - 'A' && (column < 0 || column > 7 || row < 0 || row > 7
                    || replay.play(column, row, turn, null) == null)) {
                return false;
            }
            turn = other(turn);
        }
        // An odd transcript length fails even when the boards agree.
        return transcript.length() % 2 == 0 && Arrays.equals(replay.boards, boards);
    }

    /**
     * The last disc placed.
     */
    public MoveEntry getLastMove() {
        for (int i = transcript.length() - 2; i >= 0; i -= 2) {
            // Passes are skipped; with no move at all the result is null.
            if (transcript.charAt(i) != '-') {
                return new MoveEntry(transcript.charAt(i) - 'A', transcript.charAt(i + 1) - '1');
            }
        }
        return null;
    }

    /**
     * The move for kind: from the opening book when it holds the position, else the best of a
     * search level plies deep, leaving out moves into positions of the avoid list unless all are.
     * The column letter's index goes to move.x and the row's to move.y; progress runs on
     * 0..64. False when kind has no move.
     */
    public boolean findMove(TKind kind, int level, MoveEntry move, StatsStore strategy,
            ProgressCallback callback, HashMap<Duplet, String> openings, PositionStore avoid) {
        ReversiSearch search = new ReversiSearch();
        long[] board = getBoards();
        String book = (openings == null) ? null : openings.get(new Duplet(board[0], board[1]));
        // The book is keyed by position alone, so its move is used only if it is legal for kind.
        // Otherwise the search runs.
        if (book != null && isValid(search, board, book.charAt(0) - 'A', book.charAt(1) - '1', kind)) {
            move.x = book.charAt(0) - 'A';
            move.y = book.charAt(1) - '1';
            return true;
        }
        ArrayList<long[]> candidates = new ArrayList<>();
        ArrayList<long[]> avoided = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            if (isValid(search, board, i / 8, i % 8, kind)) {
                long own = search.getOwnBits(), opponent = search.getOpponentBits();
                // The avoid list is keyed by black and white, so the mover's own and opponent bits
                // are put back into colour order.
                long black = (kind == TKind.black) ? own : opponent;
                long white = (kind == TKind.black) ? opponent : own;
                boolean isAvoided = avoid != null && avoid.containsAt(kind, black, white);
                (isAvoided ? avoided : candidates).add(new long[] {i, own, opponent});
            }
        }
        if (candidates.isEmpty()) {
            // If every move leads to a listed position, the search picks among those instead of
            // finding no move.
            candidates = avoided;
        }
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < candidates.size(); i++) {
            if (callback != null) {
                // Progress runs 0, 64 / n, 2 * 64 / n and so on. With 4 candidates it reports 0,
                // 16, 32 and 48, and never 64.
                callback.onProgress(i * 64 / candidates.size());
            }
            long[] c = candidates.get(i);
            // the value for the opponent, who moves next; the smallest is best here
            int t = search.searchRoot(level, strategy, c[2], c[1], best, false, false, kind == TKind.black);
            // i == 0 makes sure the first candidate is taken even when its value equals
            // Integer.MAX_VALUE.
            if (t < best || i == 0) {
                best = t;
                // c[0] is the loop index, column * 8 + row.
                move.x = (int) c[0] / 8;
                move.y = (int) c[0] % 8;
            }
        }
        // False only when kind has no legal move at all.
        return !candidates.isEmpty();
    }
}
