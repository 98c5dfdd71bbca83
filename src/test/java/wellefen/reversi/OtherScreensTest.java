/*
 * Robolectric tests for the screens other than the board: preferences, statistics, help, credits,
 * the redirect screen, the test screen and the colour picker. help() opens the help menu of any
 * activity and returns the anchor passed to ShowHelp, and page() returns the HTML a screen loaded
 * into its WebView. Game setup and shared preferences come from the ReversiBaseTest helpers.
 */
package wellefen.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellefen.reversi.ReversiBaseTest.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.reversi.search.GameStatsCodec;
import tools.ColorBase;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Clicks the help item, checks that ShowHelp was started, and returns its "help" extra, e.g.
     * "reversi" or "reversi#settings".
     */
    static String help(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowHelp.class.getName(), help.getComponent().getClassName());
        return help.getStringExtra("help");
    }

    static String page(Activity activity) {
        // The WebView is the first child of the first child of the content frame. Robolectric
        // records the data last passed to loadDataWithBaseURL, which is the generated page.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void preferencesReportTheirChangesToTheGame() throws Exception {
        ReversiBase game = ReversiBaseTest.game("computer_mode=white");
        ReversiBaseTest.tap(game, "F5");
        // Waits for the computer's answer so the game is idle, black to move, before the settings
        // open.
        ReversiBaseTest.waitFor(() -> game.getTurn() == wellefen.reversi.engine.TKind.black);
        shadowOf(game).clickMenuItem(R.id.menu_preferences);
        // The settings are started for a result, which is later handed back to the game with
        // receiveResult.
        ShadowActivity.IntentForResult open = shadowOf(game).getNextStartedActivityForResult();

        // Built with the same intent the game sent, so the settings screen runs as if the game had
        // launched it.
        PreferencesFragXML settings = Robolectric.buildActivity(PreferencesFragXML.class, open.intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference startUp = fragment.findPreference("start_up");
        assertEquals("New game", startUp.getSummary());
        startUp.setValue("lastgame");
        assertEquals("Last game", startUp.getSummary());
        assertEquals("1.5-8neg", fragment.findPreference("version_info").getSummary());
        // Changing only start_up sets no result yet.
        assertNull(shadowOf(settings).getResultIntent());
        ((ListPreference) fragment.findPreference("computer_mode")).setValue("none");
        // Changing computer_mode sets RESULT_OK, which tells the game that a setting it depends on
        // changed.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("reversi#settings", help(settings));

        assertFalse(ReversiBaseTest.state(game).getBoolean("dirty_flag"));
        // Handing the result back to the game marks its current game as dirty, so a game whose
        // settings changed midway is tainted.
        shadowOf(game).receiveResult(open.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(ReversiBaseTest.state(game).getBoolean("dirty_flag"));
    }

    @Test
    public void statisticsShowTheCountsPerLevel() {
        Statistics empty = Robolectric.buildActivity(Statistics.class).setup().get();
        assertTrue(page(empty).contains("No games yet."));
        assertEquals("reversi#statistics", help(empty));

        // Level 1 holds 8 wins and 2 draws, and every other level is zero.
        prefs().edit().putString("num1_win", GameStatsCodec.encodeCounts(new int[] {0, 8, 0, 0, 0, 0, 0, 0}))
                .putString("num1_drawn", GameStatsCodec.encodeCounts(new int[] {0, 2, 0, 0, 0, 0, 0, 0})).commit();
        // The player name and error message come as extras. An error message shows the note that
        // some games are not counted yet.
        Intent intent = new Intent().putExtra("player", "ann").putExtra("error_message", "offline");
        String page = page(Robolectric.buildActivity(Statistics.class, intent).setup().get());
        assertTrue(page, page.contains("Player: ann"));
        assertTrue(page, page.contains("Some games are not counted yet."));
        // (8 + 1) * 50 / (8 + 2 + 10) = 22 points at level 1
        assertTrue(page, page.contains("Your score: 22"));
        assertTrue(page, page.contains("You play well up to level 1."));
    }

    @Test
    public void helpShowsThePartOfThePage() throws Exception {
        ReversiBase game = ReversiBaseTest.game();
        assertEquals("reversi", help(game));
        ShowHelp help = Robolectric.buildActivity(ShowHelp.class, new Intent().putExtra("help", "reversi#settings")).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // The part after "#" in the extra becomes the fragment of the asset URL, so the page opens
        // at that section.
        assertEquals("file:///android_asset/reversi.html#settings", shadowOf(web).getLastLoadedUrl());
        // Checks that the asset really has an element with that id, so the fragment has somewhere
        // to jump to.
        try (InputStream page = help.getAssets().open("reversi.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"settings\""));
        }
    }

    @Test
    public void creditsShowDiagnosticsOnADoubleTap() {
        ShowCredits credits = Robolectric.buildActivity(ShowCredits.class).setup().get();
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Reversi 1.5"));
        long now = SystemClock.uptimeMillis();
        // Two taps 50 ms apart, each a down and then an up 10 ms later, make the double tap that
        // swaps the credits for diagnostics.
        for (long t : new long[] {now, now + 50}) {
            text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        String diagnostics = text.getText().toString();
        assertTrue(diagnostics, diagnostics.startsWith("diag: "));
        // 6 matches the six entries of openingMap that testScreenLoadsTheData reads.
        assertTrue(diagnostics, diagnostics.contains("Openings: 6"));
        assertTrue(diagnostics, diagnostics.contains("Avoids: 4"));
    }

    @Test
    public void redirectShowsTheMessageAndTheStore() {
        Redirect redirect = Robolectric.buildActivity(Redirect.class).setup().get();
        String text = ((TextView) redirect.findViewById(R.id.redir_info)).getText().toString();
        // The text starts with the package name and version, followed by the damage message.
        assertTrue(text, text.startsWith("wellefen.reversi(1.5)") && text.contains("damaged"));
        redirect.findViewById(R.id.marketbutton).performClick();
        // The store button opens a market search for the publisher.
        assertEquals("market://search?q=pub:ExamplePublisher", shadowOf(redirect).getNextStartedActivity().getDataString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void testScreenLoadsTheData() throws Exception {
        wellefen.reversi.Test test = Robolectric.buildActivity(wellefen.reversi.Test.class).setup().get();
        // openingMap is private, so it is read by reflection through ReversiBaseTest.field.
        assertEquals(6, ((HashMap<?, ?>) ReversiBaseTest.field(test, "openingMap")).size());
    }

    @Test
    public void colorsArePickedAndReset() {
        SelectColors colors = Robolectric.buildActivity(SelectColors.class).setup().get();
        ListView list = colors.findViewById(R.id.itemlist);
        // Makes the list create its row views so that children can be inspected.
        shadowOf(list).populateItems();
        // Before any change, row 1 shows the preset colour at index 1.
        assertEquals(ColorBase.preset_colors[1], ((ColorDrawable) list.getChildAt(1).findViewById(R.id.item_color).getBackground()).getColor());
        shadowOf(list).performItemClick(1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The colour picker's sliders are in the first child of the dialog's custom frame.
        ViewGroup sliders = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((SeekBar) sliders.getChildAt(1)).setProgress(255);
        ((SeekBar) sliders.getChildAt(2)).setProgress(0);
        ((SeekBar) sliders.getChildAt(3)).setProgress(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posted, so the preference is written before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is stored under the board_color key.
        assertEquals(0xFFFF0000, prefs().getInt("board_color", 0));
        assertEquals(0xFFFF0000, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.item_color).getBackground()).getColor());
        colors.findViewById(R.id.reset_colors).performClick();
        // Reset puts the preset value back into the preference.
        assertEquals(ColorBase.preset_colors[1], prefs().getInt("board_color", 0));
    }
}
