/*
 * Robolectric tests of the main game activity ReversiBase, together with helpers that the other
 * test classes reuse. start writes the given preferences, builds and resumes the activity, accepts
 * the Redirect that the package-name check opens, clears the finishing flag and drains the looper;
 * game and open wrap it for a plain launch and for a link. tap turns cell names such as "F5" into
 * touches at the cell's centre. waitFor and settle alternate looper time with real sleeps so the
 * computer's background search and saving can finish. saveGame and writeSaved put a game in the
 * cache file that start_up=lastgame restores, and reset clears the static state that would
 * otherwise leak from one test into the next.
 */
package wellefen.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.KeyEvent;

import app.reversi.search.GameBoard;
import app.reversi.search.GameStatsCodec;
import app.reversi.search.MoveEntry;
import tools.Duplet;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import wellefen.reversi.engine.TKind;
import wellefen.reversi.ui.GPanel;

@RunWith(RobolectricTestRunner.class)
public class ReversiBaseTest {
    /** Runs the main looper until the condition holds (at most 10 s) while background work goes on. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each moving the looper 100 ms ahead and sleeping 25 ms of real time.
        // The condition is checked once more at the end so the caller can assert on it.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }

    /** Taps the board's cell like a finger does. */
    static void tap(ReversiBase activity, int column, int row) {
        GPanel board = activity.findViewById(R.id.board);
        // The board has a 12-pixel margin on each side, and the integer cell size is (width - 24)
        // / 8. With a width of 824, a cell is 100, and F5 (column 5, row 4) is touched at x = 12 +
        // 500 + 50 = 562 and y = 12 + 400 + 50 = 462.
        int cell = (board.getWidth() - 24) / 8;
        float x = 12 + column * cell + cell / 2f, y = 12 + row * cell + cell / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tap(ReversiBase activity, String cell) {
        // Letters give zero-based columns and digits zero-based rows: "F5" gives column 5 and row
        // 4.
        tap(activity, cell.charAt(0) - 'A', cell.charAt(1) - '1');
    }

    static String text(ReversiBase activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Sets the settings ("key=value"; true and false are booleans). */
    static void set(String... settings) {
        SharedPreferences.Editor edit = prefs().edit();
        for (String setting : settings) {
            // Each setting must contain "=", or kv[1] fails.
            String[] kv = setting.split("=");
            // Only the literal words true and false become booleans; everything else, numbers
            // included, is stored as a string.
            if (kv[1].equals("true") || kv[1].equals("false")) {
                edit.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                edit.putString(kv[0], kv[1]);
            }
        }
        // commit rather than apply, so the values are on disk before the activity reads them.
        edit.commit();
    }

    /** Sets the settings, then starts the activity with the intent. */
    static ActivityController<ReversiBase> start(Intent intent, String... settings) {
        set(settings);
        // setup drives create, start, resume and visible, so the game is running when start
        // returns.
        ActivityController<ReversiBase> controller = Robolectric.buildActivity(ReversiBase.class, intent).setup();
        // the package-name check has finished the activity and opened Redirect; the game goes on
        assertEquals(Redirect.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Clears the finishing state left by the check so the test can keep using the activity.
        shadowOf(controller.get()).resetIsFinishing();
        // what the start left to the looper, such as the silent sign-in's answer
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ReversiBase open(String url, String... settings) {
        // An ACTION_VIEW intent with the URL, as if a shared link had been opened.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), settings).get();
    }

    /** A shared link to the position of the diagram (rows of X, O and .), fl the side to move. */
    static String link(String diagram, String fl) {
        GameBoard board = new GameBoard();
        // Appends eight empty rows, so a diagram of only one or two rows still covers the board.
        board.loadBoard(diagram + "........".repeat(8), "");
        long[] b = board.getBoards();
        // The two 64-bit boards, in the order getBoards returns them, are packed big-endian into
        // 16 bytes.
        byte[] bytes = ByteBuffer.allocate(16).putLong(b[0]).putLong(b[1]).array();
        // URL-safe Base64 without padding turns the 16 bytes into 22 characters.
        return ReversiBase.URL + "/reversi?board=" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) + "&fl=" + fl;
    }

    /** Lets the looper and background work run for about a second. */
    static void settle() throws InterruptedException {
        // Eight rounds give 800 ms of looper time and 400 ms of real sleep.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static ReversiBase game(String... settings) {
        // ACTION_MAIN, as from the launcher, so no link is involved.
        return start(new Intent(Intent.ACTION_MAIN), settings).get();
    }

    static JSONObject state(ReversiBase activity) throws Exception {
        // encodeGame gives the JSON the app saves; the tests read transcript, dirty_flag and
        // boardw from it.
        return new JSONObject(activity.encodeGame());
    }

    static String transcript(ReversiBase activity) throws Exception {
        // Two characters per move, with "--" for a pass, e.g. "E3G3--".
        return state(activity).getString("transcript");
    }

    static String snackbar(ReversiBase activity) {
        // Idles first so that a snackbar that was just shown is attached; returns null when none
        // is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return (view == null) ? null : view.getText().toString();
    }

    static AlertDialog dialog(ReversiBase activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs are DialogFragments found by their tag; null means the dialog is not showing.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (fragment == null) ? null : (AlertDialog) fragment.getDialog();
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @After
    public void reset() {
        // the sign-in stand-in and the forbidden positions are kept for the process
        GoogleSignIn.getClient(null, null).signOut();
        // Gives the next test an empty set of positions the computer avoids as white.
        ReflectionHelpers.setStaticField(ReversiBase.class, "forbiddenWhite", new HashSet<Duplet>());
        clearFileProviderPaths();
    }

    /** FileProvider keeps the folders of the first test that used it, which the next does not have. */
    static void clearFileProviderPaths() {
        // Empties FileProvider's static cache of path strategies.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @Test
    public void startsAndAnswersAHumanMove() throws Exception {
        ReversiBase activity = game("computer_mode=white");
        // A fresh game starts with two black discs.
        assertEquals("2", text(activity, R.id.score_black));
        tap(activity, "A1");
        // A1 is illegal at the start, so it is refused with a snackbar and nothing is recorded.
        assertEquals("Not a valid move", snackbar(activity));
        assertEquals("", transcript(activity));
        tap(activity, "F5");
        // F5 adds one black disc and flips one: 2 + 1 + 1 = 4.
        assertEquals("4", text(activity, R.id.score_black));
        assertTrue(waitFor(() -> activity.getTurn() == TKind.black));
        // Four characters are the human's F5 and the computer's reply.
        assertEquals(4, transcript(activity).length());
        // 6 discs are the 4 starting discs plus the two moves played.
        assertEquals(6, Integer.parseInt(text(activity, R.id.score_black)) + Integer.parseInt(text(activity, R.id.score_white)));
    }

    @Test
    public void computerPlayingBlackMovesFirst() throws Exception {
        ReversiBase activity = game("computer_mode=black");
        assertTrue(waitFor(() -> activity.getTurn() == TKind.white));
        // Playing black, the computer opens with F5 without waiting for any input.
        assertEquals("F5", transcript(activity));
    }

    @Test
    public void twoPlayersTakeTurns() throws Exception {
        ReversiBase activity = game("computer_mode=none");
        tap(activity, "F5");
        // With computer_mode=none, each tap hands the turn to the other side.
        assertEquals(TKind.white, activity.getTurn());
        tap(activity, "F6");
        settle();
        assertEquals("F5F6", transcript(activity));
        assertEquals(TKind.black, activity.getTurn());
    }

    @Test
    public void passes() throws Exception {
        // black's C1 leaves white without a move
        ReversiBase activity = open(link("XO.O....\n", "b"), "computer_mode=white");
        // C1 flips B1, and white then has no move.
        tap(activity, "C1");
        assertEquals("White has to pass", snackbar(activity));
        // Since white passed, black stays to move.
        assertEquals(TKind.black, activity.getTurn());
        // after black's E3 and the computer's G3 black must pass; back in the dialog undoes
        ReversiBase human = open(link("....O.X.\nX.X..O..\n", "b"), "computer_mode=white");
        tap(human, "E3");
        // After the computer's G3 black has no move, so the pass dialog is shown instead of a
        // snackbar.
        assertTrue(waitFor(() -> dialog(human, "passgame") != null));
        AlertDialog pass = dialog(human, "passgame");
        // The trailing "--" is the recorded pass after black's E3 and the computer's G3.
        assertEquals("E3G3--", transcript(human));
        // White's score equals the number of set bits in boardw.
        assertEquals(Long.bitCount(state(human).getLong("boardw")), Integer.parseInt(text(human, R.id.score_white)));
        // The back key in the pass dialog undoes both E3 and G3, leaving the empty start with
        // black to move.
        pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals("", transcript(human));
        assertEquals(TKind.black, human.getTurn());
        assertFalse(pass.isShowing());
    }

    /** Black has one move, F4, which ends the game with black ahead. */
    static final String WON = "F5F6F7C5C6E3C3E6B6B7C4A7A8C2C1G7H8B8D3D6E2G6C7D7C8D8B5G8H6D2F8A6E8B4A5H7G5B1D1E1E7A4A3H5G4B3B2A1H4A2F3G3F1F2H3G1";
    /** Black draws with A1. */
    static final String DRAWN = "E6F4E3D6C6C7D3F6G5B6G7G6F7G3B7E8C8D2G8E7A5F3G2G1E2F5C5H5F8A8H2F1A6C4H1A7B4D8B5A4D1C2B3H8H6F2C3B1B2A3H7A2B8G4D7--E1--C1--H4H3";

    /** Leaves the game of the transcript, black to move, where the app keeps it on pause. */
    static void saveGame(String transcript, boolean dirty) throws Exception {
        // The game starts from the initial position in board0b and board0w, with black to move and
        // the current boards set to zero, and its moves exist only in the transcript. min_level 3
        // is the level the end tests expect the result to be counted at.
        JSONObject game = new JSONObject().put("version", 1).put("turn", "black").put("turn0", "black")
                .put("board0b", 0x810000000L).put("board0w", 0x1008000000L).put("boardb", 0).put("boardw", 0)
                .put("transcript", transcript).put("min_level", 3).put("dirty_flag", dirty);
        writeSaved(game.toString());
    }

    static String readSaved() throws Exception {
        // The cache file holds one Java-serialized String, the game's JSON, in the same form
        // writeSaved writes it.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "snapshot.game")))) {
            return (String) in.readObject();
        }
    }

    static void writeSaved(String game) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "snapshot.game")))) {
            out.writeObject(game);
        }
    }

    static int count(String key, int level) {
        // Eight slots, one per level from 0 to 7; level must lie in that range.
        int[] counts = new int[8];
        GameStatsCodec.decodeCounts(prefs().getString(key, null), counts);
        return counts[level];
    }

    @Test
    public void gameEndIsCountedAtTheLowestLevel() throws Exception {
        saveGame(WON, false);
        // sounds=true lets the clap be checked, and game_report=false leaves out the end-of-game
        // report.
        ActivityController<ReversiBase> controller = start(new Intent(Intent.ACTION_MAIN),
                "start_up=lastgame", "computer_mode=white", "sounds=true", "game_report=false");
        ReversiBase activity = controller.get();
        tap(activity, "F4");
        assertEquals("You win!", text(activity, R.id.status));
        // The win plays the clap sound through the activity's SoundPool.
        assertTrue(shadowOf((SoundPool) field(activity, "soundPool")).wasResourcePlayed(R.raw.clap));
        // The win is counted under num1_win at level 3, the saved min_level.
        assertEquals(1, count("num1_win", 3));
        // the computer's last position before the loss is saved to be avoided
        controller.pause();
        // Pausing writes the avoided positions to forbidden.ser in the app's external files
        // folder.
        File forbidden = new File(activity.getExternalFilesDir(null), "forbidden.ser");
        // forbiddenDirty turns false once the background write is done.
        assertTrue(waitFor(() -> !ReflectionHelpers.<Boolean>getStaticField(ReversiBase.class, "forbiddenDirty")));
        GameBoard before = new GameBoard();
        before.setup(null, TKind.black);
        TKind turn = TKind.black;
        // Replays every move of WON on a fresh board; play returns the side to move next, so
        // passes are followed. The result is the position just before black's F4.
        for (int i = 0; i < WON.length(); i += 2) {
            turn = before.play(WON.charAt(i) - 'A', WON.charAt(i + 1) - '1', turn, null);
        }
        long[] b = before.getBoards();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(forbidden))) {
            // The file holds a format int of 1 followed by a set with that one position.
            assertEquals(1, in.readInt());
            assertEquals(java.util.Collections.singleton(new Duplet(b[0], b[1])), in.readObject());
        }

        saveGame(WON, false);
        // Now the computer plays black, makes the single move F4 itself and wins, so the human's
        // loss is counted.
        ReversiBase lost = start(new Intent(Intent.ACTION_MAIN), "computer_mode=black").get();
        assertTrue(waitFor(() -> lost.getTurn() == TKind.nil));
        assertEquals("I win!", text(lost, R.id.status));
        assertEquals(1, count("num1_lost", 3));

        saveGame(DRAWN, false);
        // start_up=lastgame is still set from the first start, so this start also restores the
        // saved game.
        ReversiBase drawn = game("computer_mode=white");
        tap(drawn, "A1");
        assertEquals("Drawn", text(drawn, R.id.status));
        // A1 draws the game, which is counted under num1_drawn.
        assertEquals(1, count("num1_drawn", 3));

        // a tainted game is not counted
        saveGame(WON, true);
        // The game saved with dirty_flag true is won again, but the level-3 win count stays at 1.
        tap(game("computer_mode=white"), "F4");
        assertEquals(1, count("num1_win", 3));
    }

    @Test
    public void newGameIsConfirmedAndRefusedWhileBusy() throws Exception {
        ReversiBase activity = game("computer_mode=white");
        tap(activity, "F5");
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        // While the computer is thinking, a new game is refused with a snackbar and no dialog.
        assertEquals("The computer is thinking…", snackbar(activity));
        assertNull(dialog(activity, "newgame"));
        assertTrue(waitFor(() -> activity.getTurn() == TKind.black));
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        // Once the computer has answered, the new game needs the confirmation dialog's positive
        // button.
        dialog(activity, "newgame").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("", transcript(activity));
        // After the reset, white is back to its two starting discs.
        assertEquals("2", text(activity, R.id.score_white));
    }

    @Test
    public void hintMarksTheSuggestedMoveAndTaints() throws Exception {
        ReversiBase activity = game("computer_mode=white");
        // A fresh game is not tainted.
        assertFalse(state(activity).getBoolean("dirty_flag"));
        shadowOf(activity).clickMenuItem(R.id.menu_hint);
        GPanel board = activity.findViewById(R.id.board);
        // The hint is computed in the background and lands in the board's private hint field.
        assertTrue(waitFor(() -> {
            try {
                return field(board, "hint") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        MoveEntry hint = (MoveEntry) field(board, "hint");
        // the opening book's first move, F5
        assertEquals(5, hint.x);
        assertEquals(4, hint.y);
        // Asking for a hint taints the game.
        assertTrue(state(activity).getBoolean("dirty_flag"));
    }

    @Test
    public void undoAndRedoSkipTheComputersPositions() throws Exception {
        ReversiBase activity = game("computer_mode=white");
        View back = activity.findViewById(R.id.backbutton), forward = activity.findViewById(R.id.fwdbutton);
        // The back button stays hidden until there is a move to undo.
        assertEquals(View.GONE, back.getVisibility());
        tap(activity, "F5");
        assertTrue(waitFor(() -> activity.getTurn() == TKind.black));
        tap(activity, "E6");
        assertTrue(waitFor(() -> activity.getTurn() == TKind.black));
        // Eight characters are four moves: two by the human and two by the computer.
        assertEquals(8, transcript(activity).length());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, forward.getVisibility());
        // One undo removes the human's E6 and the computer's reply together, returning to the
        // human's turn.
        back.performClick();
        assertEquals("F5F6", transcript(activity));
        // Taking back moves taints the game.
        assertTrue(state(activity).getBoolean("dirty_flag"));
        activity.onBackPressed();
        // The system back key undoes again, down to the empty start, and dirty_flag reads false
        // there.
        assertEquals("", transcript(activity));
        assertFalse(state(activity).getBoolean("dirty_flag"));
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.VISIBLE, forward.getVisibility());
        // Redo replays F5 and the computer's F6 together, so black is to move.
        forward.performClick();
        assertEquals("F5F6", transcript(activity));
        assertEquals(TKind.black, activity.getTurn());
    }

    static String sharedText(ReversiBase activity) {
        // The share starts a chooser whose EXTRA_INTENT is the send intent carrying the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static void touch(ReversiBase activity, int id) {
        // Only a down event at (1, 1) is sent, which is enough for the hidden touch sequences.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void shareSendsTheLinkAndTheBoard() throws Exception {
        ReversiBase activity = game("computer_mode=none");
        tap(activity, "F5");
        tap(activity, "F6");
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        String text = sharedText(activity);
        assertTrue(text, text.contains("Transcript: F5F6"));
        // The shared link for a game played from the start carries the moves in its tz parameter.
        assertTrue(text, text.contains("https://reversi.example/reversi?tz=st"));
        // The diagram's row 6 shows white's disc from F6 in column F.
        assertTrue(text, text.contains("6 .....O.."));

        String url = link("XO.O....\n", "b");
        ReversiBase imported = open(url, "computer_mode=none");
        shadowOf(imported).clickMenuItem(R.id.menu_share);
        // An imported position is shared with the board link it came from.
        assertTrue(sharedText(imported).contains(url));
        // the hidden debug share: black, white, then the status line
        touch(imported, R.id.score_black);
        touch(imported, R.id.score_white);
        touch(imported, R.id.status);
        // The debug share reports the sanity check and the dirty flag; the imported position
        // counts as dirty.
        assertTrue(sharedText(imported).contains("sanitycheck: true, dirtyflag: true"));
    }

    @Test
    public void sharedLinksOpenTheirPosition() throws Exception {
        // This link replays to four moves, F5F6E6F4, with black to move.
        ReversiBase activity = open(ReversiBase.URL + "/reversi?tz=stlr", "computer_mode=none");
        assertEquals("F5F6E6F4", transcript(activity));
        assertEquals(TKind.black, activity.getTurn());
        // a malformed board link: the running game goes on, a start begins a new game
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ReversiBase.URL + "/reversi?board=AAAA")));
        // The running game ignores the malformed board link.
        assertEquals("F5F6E6F4", transcript(activity));
        // A start with the same malformed link begins a new game, black to move.
        assertEquals(TKind.black, open(ReversiBase.URL + "/reversi?board=AAAA", "computer_mode=none").getTurn());
        // E4 is taken, so neither side can play it and the replay stops there
        assertEquals("F5", transcript(open(ReversiBase.URL + "/reversi?tz=sjt", "computer_mode=none")));
        // White on A1 and black on B1; black has no legal move there.
        ReversiBase board = open(link("OX......\n", "b"), "computer_mode=none");
        // black cannot move there, so white does
        assertEquals(TKind.white, board.getTurn());
        // No disc is flipped, so black keeps its single disc.
        assertEquals("1", text(board, R.id.score_black));
    }

    @Test
    public void lastGameComesBackAndRecreationKeepsTheGame() throws Exception {
        ActivityController<ReversiBase> controller = start(new Intent(Intent.ACTION_MAIN), "computer_mode=none", "start_up=lastgame");
        tap(controller.get(), "F5");
        // Pausing saves the game to snapshot.game in the cache folder in the background, hence the
        // wait for the file.
        controller.pause();
        File saved = new File(controller.get().getCacheDir(), "snapshot.game");
        assertTrue(waitFor(saved::exists));
        // Recreation restores the same game, with white to move after F5.
        controller.recreate();
        assertEquals("F5", transcript(controller.get()));
        assertEquals(TKind.white, controller.get().getTurn());
        // the pause of the recreation saves again
        settle();
        assertEquals("F5", transcript(game()));
        // a start that did not get through the last restore begins a new game
        prefs().edit().putBoolean("safemode", true).commit();
        // With safemode set, the start skips the restore and begins a new game.
        assertEquals("", transcript(game()));
    }

    @Test
    public void moodShowsInTheSecondHalf() throws Exception {
        GameBoard position = new GameBoard();
        TKind turn = TKind.black;
        // Plays the first 35 moves of WON (70 characters), which is past the middle of the game.
        for (int i = 0; i < 70; i += 2) {
            turn = position.play(WON.charAt(i) - 'A', WON.charAt(i + 1) - '1', turn, null);
        }
        // The position is shared as a board link with the side to move from the replay.
        ReversiBase activity = open(link(position.toText("\n", position.getBoards()), turn == TKind.black ? "b" : "w"),
                "computer_mode=none");
        View black = activity.findViewById(R.id.black_peg), white = activity.findViewById(R.id.white_peg);
        // The mood pegs appear in the second half; their progress values split 100 between black
        // and white.
        assertTrue(waitFor(() -> {
            try {
                return (boolean) field(black, "visible");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals(100f, (float) field(black, "progress") + (float) field(white, "progress"), 0.01f);
    }

    @Test
    public void movesAreSpoken() throws Exception {
        // Makes English available to the TextToSpeech shadow, so the activity's speech engine can
        // speak.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        ReversiBase activity = game("computer_mode=none", "tts_play=true");
        tap(activity, "F5");
        assertEquals("Black plays F5", shadowOf((android.speech.tts.TextToSpeech) field(activity, "tts")).getLastSpokenText());
    }

    @Test
    public void gameFilesAreExportedSavedAndImported() throws Exception {
        ReversiBase activity = game("computer_mode=none");
        tap(activity, "F5");
        shadowOf(activity).clickMenuItem(R.id.menu_export);
        // Export writes reversi.game to Downloads, and saving to local storage then finds the name
        // taken and writes "reversi (1).game".
        shadowOf(activity).clickMenuItem(R.id.menu_local_storage);
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        File exported = new File(downloads, "reversi.game"), saved = new File(downloads, "reversi (1).game");
        assertEquals("F5", new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getString("transcript"));
        assertTrue(exported.exists());

        ReversiBase other = game("computer_mode=none");
        shadowOf(other).clickMenuItem(R.id.menu_import);
        Intent pick = shadowOf(other).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picked file is handed back as the document chooser's result.
        shadowOf(other).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        assertEquals("F5", transcript(other));
        // An imported game is tainted.
        assertTrue(state(other).getBoolean("dirty_flag"));
    }

    @Test
    public void androidTenSharesTheFileAndOpensItFromStorage() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 29, and the finally block restores the real value so other tests
        // are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            ReversiBase activity = game("computer_mode=none");
            tap(activity, "F5");
            shadowOf(activity).clickMenuItem(R.id.menu_export);
            // On API 29 the export shares the file through a FileProvider content Uri inside a
            // chooser.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("wellefen.reversi.FileProvider", stream.getAuthority());
            shadowOf(activity).clickMenuItem(R.id.menu_local_storage);
            // Saving to local storage first asks for storage permission with request code 9102.
            assertEquals(9102, shadowOf(activity).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            // Granting the permission and then answering the request lets the save continue.
            activity.onRequestPermissionsResult(9102, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});

            ReversiBase other = game("computer_mode=none");
            shadowOf(other).clickMenuItem(R.id.menu_ext_storage);
            // Importing from storage lists the saved files in a dialog; item 0 is the F5 game.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals("F5", transcript(other));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void exitAndTheRatingQuestion() throws Exception {
        ReversiBase activity = game("computer_mode=white");
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        // The exit item finishes the activity.
        assertTrue(activity.isFinishing());

        saveGame(WON, false);
        ReversiBase won = game("start_up=lastgame", "game_report=false");
        // Delivers a signed-in account as the result of request 9001 before the game ends.
        won.onActivityResult(9001, android.app.Activity.RESULT_OK,
                new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        // With every nextInt returning 0, the win shows the voteapp dialog.
        ReflectionHelpers.setField(won, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        tap(won, "F4");
        dialog(won, "voteapp").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive answer stores "yes" under vote_app.
        assertEquals("yes", prefs().getString("vote_app", null));
        // A second dialog shown directly lets the negative answer overwrite the stored value with
        // "no".
        new ReversiBase.VoteAppDialog().show(won.getSupportFragmentManager(), "vote2");
        dialog(won, "vote2").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no", prefs().getString("vote_app", null));
    }
}
