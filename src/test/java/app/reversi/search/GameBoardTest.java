/*
 * Exercises GameBoard through its public calls, with positions coming either from board text
 * loaded over the standard start boards or from move strings that follow the side play returns.
 * The tests cover flips and game end, passes, transcript forms and replay checks, and the side
 * chosen by setup. They also cover snapshot restore, and findMove with its progress reports,
 * opening book and avoid list. Two tests read the asset files MakeAssets writes, so those must
 * exist before the tests run.
 */
package app.reversi.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import tools.Duplet;
import wellefen.reversi.engine.TKind;

public class GameBoardTest {
    // black to move at D4 flips one white disc in each of the eight directions
    static final String STAR = "........\n.X.X.X..\n..OOO...\n.XO.OX..\n..OOO...\n.X.X.X..\n";

    /**
     * Padding with eight empty rows lets the text give only the top rows. loadBoard stops at 64
     * cells and skips the newlines.
     */
    static GameBoard board(String text) {
        GameBoard board = new GameBoard();
        board.loadBoard(text + "........".repeat(8), "");
        return board;
    }

    /**
     * Each move is played for the side that the previous play returned, so a forced pass is
     * skipped automatically.
     */
    static GameBoard played(String moves) {
        GameBoard board = new GameBoard();
        TKind turn = TKind.black;
        for (int i = 0; i < moves.length(); i += 2) {
            turn = board.play(moves.charAt(i) - 'A', moves.charAt(i + 1) - '1', turn, null);
        }
        return board;
    }

    @Test
    public void moveFlipsEveryDirectionAndWipeOutEndsTheGame() {
        GameBoard board = board(STAR);
        List<String> heard = new ArrayList<>();
        // A1 outflanks nothing, so the move is refused and, as the next check shows, no white disc
        // changes.
        assertNull(board.play(0, 0, TKind.black, null));
        assertEquals(8, board.count(TKind.white));
        assertEquals(TKind.nil, board.play(3, 3, TKind.black, (c, r, k) -> heard.add(c + "" + r + k)));
        assertEquals(Arrays.asList("33black"), heard);
        // STAR has eight black and eight white discs; D4 adds one black disc and flips all eight
        // white ones, 8 + 1 + 8 = 17, leaving white with no disc and neither side a move.
        assertEquals(17, board.count(TKind.black));
        assertEquals(0, board.count(TKind.white));
        assertEquals(TKind.black, board.getWinner());
        assertEquals("D4", board.getTranscript());
    }

    @Test
    public void passReturnsTheMoverAndIsRecorded() {
        GameBoard board = board("XO.O....\n");
        // C1 flips B1 between the new disc and A1. White at D1 can then outflank nothing, while
        // black still has E1, so play returns black.
        assertEquals(TKind.black, board.play(2, 0, TKind.black, null));
        board.pass();
        assertFalse(board.hasValidMove(TKind.white));
        // E1 flips D1, white's last disc, which ends the game.
        assertEquals(TKind.nil, board.play(4, 0, TKind.black, null));
        assertEquals("C1--E1", board.getTranscript());
        assertEquals(new MoveEntry(4, 0).x, board.getLastMove().x);
        assertEquals(TKind.black, board.getWinner());
    }

    @Test
    public void transcriptCompactFormAndSanityCheck() {
        GameBoard board = played("F5F6E6F4");
        assertEquals("F5F6E6F4", board.getTranscript());
        // F5 is 5 * 8 + 4 = 44, F6 45, E6 37, F4 43; a pass is 27
        board.pass();
        // Indices 26 to 51 are the lowercase letters, so 44 is 's', 45 't', 37 'l', 43 'r' and 27
        // 'b'.
        assertEquals("stlrb", board.getCompactTranscript());
        assertTrue(board.canShareTranscript());
        assertTrue(board.sanityCheck(TKind.black));
        // As white, F5 outflanks nothing at the start, so the replay fails on its first move.
        assertFalse(board.sanityCheck(TKind.white));
        long[] now = board.getBoards();
        long[] start = board.getStartBoards();
        board.setBoards(start[0], start[1], now[0], now[1], "F5F6E6F3");
        // With the last move changed, the transcript no longer leads to the stored boards.
        assertFalse(board.sanityCheck(TKind.black));
    }

    @Test
    public void importedPositionChoosesTheSideThatCanMove() {
        GameBoard board = new GameBoard();
        long[] boards = board("OX......\n").getBoards();
        // black has no move here, white has C1
        assertEquals(TKind.white, board.setup(boards, TKind.black));
        // Start boards other than the standard ones make the transcript unshareable.
        assertFalse(board.canShareTranscript());
        assertArrayEquals(boards, board.getStartBoards());
        // With white gone, neither side can move, so the result is nil.
        assertEquals(TKind.nil, board.setup(board("XX......\n").getBoards(), null));
        assertEquals(TKind.black, board.setup(null, null));
        // The separator given to toText ends each line, and rows are labelled from 1.
        assertTrue(board.toText("|", board.getBoards()).startsWith("  ABCDEFGH|1 ........|2 ........|3 ........|4 ...OX...|5 ...XO...|6"));
    }

    @Test
    public void restoreTakesBackASnapshot() {
        GameBoard board = played("F5F6");
        GameSnapshot snapshot = board.snapshot(TKind.black);
        long[] before = board.getBoards();
        board.play(4, 5, TKind.black, null);
        // restore takes any start boards given, whatever their values.
        board.restore(snapshot, new long[] {1, 2});
        assertArrayEquals(before, board.getBoards());
        assertEquals("F5F6", board.getTranscript());
        assertEquals(TKind.black, snapshot.turn);
        assertArrayEquals(new long[] {1, 2}, board.getStartBoards());
    }

    @Test
    public void findMoveIsLegalAtEveryLevelAndReportsProgress() {
        GameBoard board = played("F5F6E6F4");
        for (int level = 1; level <= 7; level++) {
            MoveEntry move = new MoveEntry();
            List<Integer> progress = new ArrayList<>();
            assertTrue(board.findMove(TKind.black, level, move, new EdgeEvaluator(), progress::add, null, null));
            assertTrue("level " + level, board.isValidMove(move.x, move.y, TKind.black));
            // With n candidates, progress is i * 64 / n, so it starts at 0 and stays below 64;
            // with three moves it reads 0, 21 and 42.
            assertEquals(0, (int) progress.get(0));
            assertTrue(progress.size() > 1 && progress.get(progress.size() - 1) < 64);
        }
        board = board(STAR);
        board.play(3, 3, TKind.black, null);
        // After D4 white has no disc left, so findMove finds no candidate and returns false.
        assertFalse(board.findMove(TKind.white, 3, new MoveEntry(), null, null, null, null));
    }

    @Test
    public void findMoveTakesAWinningMove() {
        // black has C7, C8, D8, E8 and F8; only E8 ends the game, taking every white disc
        GameBoard board = board("........\n........\n........\n..XXXXX.\n..XXOX..\n..XXOXX.\n...OOX.X\n");
        MoveEntry move = new MoveEntry();
        for (int level = 1; level <= 3; level++) {
            assertTrue(board.findMove(TKind.black, level, move, new EdgeEvaluator(), null, null, null));
            // Column index 4 is E and row index 7 is row 8, so this is E8 at each level.
            assertEquals(4, move.x);
            assertEquals(7, move.y);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void findMoveFollowsTheOpeningBook() throws Exception {
        HashMap<Duplet, String> book;
        // The book is read from the asset MakeAssets writes, relative to the working directory.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("src/main/assets/openings.ser"))) {
            book = (HashMap<Duplet, String>) in.readObject();
        }
        MoveEntry move = new MoveEntry();
        new GameBoard().findMove(TKind.black, 1, move, new EdgeEvaluator(), null, book, null);
        assertEquals("F5", "" + (char) ('A' + move.x) + (move.y + 1));
        // After F5 the book answers F6 for white, ahead of any search.
        played("F5").findMove(TKind.white, 1, move, new EdgeEvaluator(), null, book, null);
        assertEquals("F6", "" + (char) ('A' + move.x) + (move.y + 1));
    }

    @Test
    public void findMoveAvoidsListedPositions() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("src/main/assets/avoid.ser"))) {
            // The shipped avoid file holds the four white replies MakeAssets lists.
            assertEquals(4, PositionStore.load(in).size());
        }
        // after F5 white has D6, F6 and F4: the first two are listed
        HashSet<Duplet> white = new HashSet<>();
        for (String moves : new String[] {"F5D6", "F5F6"}) {
            long[] b = played(moves).getBoards();
            white.add(new Duplet(b[0], b[1]));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Same layout as avoid.ser: an int, an empty first set and then the listed positions.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(8);
            out.writeObject(new HashSet<Duplet>());
            out.writeObject(white);
        }
        PositionStore avoid = PositionStore.load(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        MoveEntry move = new MoveEntry();
        for (int level = 1; level <= 3; level++) {
            // With D6 and F6 listed, F4 is the only candidate left, so it wins at every level.
            played("F5").findMove(TKind.white, level, move, new EdgeEvaluator(), null, null, avoid);
            assertEquals("F4", "" + (char) ('A' + move.x) + (move.y + 1));
        }
        avoid.setExtra(null, null);
    }

    @Test
    public void evaluatePositionOfADecidedGame() {
        GameBoard board = board(STAR);
        board.play(3, 3, TKind.black, null);
        int[] scores = new int[3];
        new ReversiSearch().evaluatePosition(3, scores, TKind.black, board.getBoards(), null);
        // In this won game the 1000 lands in slot 1 when black is given and in slot 2 when white
        // is, with slot 0 zero both times.
        assertArrayEquals(new int[] {0, 1000, 0}, scores);
        new ReversiSearch().evaluatePosition(3, scores, TKind.white, board.getBoards(), null);
        assertArrayEquals(new int[] {0, 0, 1000}, scores);
    }
}
