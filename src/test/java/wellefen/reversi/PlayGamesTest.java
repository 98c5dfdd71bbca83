package wellefen.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellefen.reversi.ReversiBaseTest.game;
import static wellefen.reversi.ReversiBaseTest.prefs;
import static wellefen.reversi.ReversiBaseTest.settle;
import static wellefen.reversi.ReversiBaseTest.tap;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.reversi.search.GameStatsCodec;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /** The Play Games stand-in keeps its players' data for the process: each test has its own player. */
    static int players;
    /**
     * The current test's account name, "ann" followed by the counter; signIn turns it into an
     * address at example.com.
     */
    static String player;

    @Before
    public void newPlayer() {
        // Pre-increment, so the first test gets "ann1" and no two tests share a player.
        player = "ann" + ++players;
    }

    @After
    public void signOut() {
        // Without this, the remembered account would sign the next test's game in silently on
        // resume.
        GoogleSignIn.getClient(null, null).signOut();
    }

    /** Signs in from the menu, choosing the account in the chooser. */
    static void signIn(ReversiBase activity, int menuItem) throws Exception {
        // menuItem can be the login item or any item that needs a signed-in player first, such as
        // achievements.
        shadowOf(activity).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the chooser with RESULT_OK and the chosen account, as the platform's account
        // picker would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, player + "@example.com"));
        settle();
    }

    /** Whether the menu, as it is prepared when it opens, shows the item. */
    static boolean visible(ReversiBase activity, int item) {
        // Forces the menu to be prepared again, and idling runs that preparation, so visibility
        // reflects the current sign-in state.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    static HashMap<String, Achievement> achievements(ReversiBase activity) {
        // Loads the achievements of the last signed-in account and indexes them by id below.
        AchievementBuffer buffer = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .load(false).getResult().get();
        HashMap<String, Achievement> map = new HashMap<>();
        for (int i = 0; i < buffer.getCount(); i++) {
            map.put(buffer.get(i).getAchievementId(), buffer.get(i));
        }
        return map;
    }

    static String cloudStats(ReversiBase activity) throws Exception {
        // Opens the existing statistics snapshot without creating it and returns its contents as
        // UTF-8 text.
        Snapshot snapshot = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .open("reversi.data", false, 3).getResult().getData();
        return new String(snapshot.getSnapshotContents().readFully(), StandardCharsets.UTF_8);
    }

    @Test
    public void signInShowsThePlayerAndSignOutForgetsIt() throws Exception {
        ReversiBase activity = game();
        shadowOf(activity).clickMenuItem(R.id.menu_login);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled chooser is reported in a toast with status code 12501.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sign-in failed (12501)", ShadowToast.getTextOfLatestToast());

        signIn(activity, R.id.menu_login);
        // Once signed in, the action bar subtitle shows the player's name.
        assertEquals(player, activity.getSupportActionBar().getSubtitle());
        assertFalse(visible(activity, R.id.menu_login));
        assertTrue(visible(activity, R.id.menu_logout));
        // a remembered account signs in silently on resume
        assertEquals(player, game().getSupportActionBar().getSubtitle());

        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        settle();
        // Signing out clears the remembered account, empties the subtitle and shows the login item
        // again.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals("", activity.getSupportActionBar().getSubtitle());
        assertTrue(visible(activity, R.id.menu_login));
    }

    @Test
    public void achievementsFollowTheLocalWins() throws Exception {
        // three wins at level 2 were counted while signed out
        prefs().edit().putString("num1_win", GameStatsCodec.encodeCounts(new int[] {0, 0, 3, 0, 0, 0, 0, 0})).commit();
        // With the computer playing white, the human plays black, which is the side that wins the
        // saved game.
        ReversiBase activity = game("computer_mode=white");
        signIn(activity, R.id.menu_login);
        // Three level-2 wins are stored locally, yet the first sign-in leaves the loaded
        // achievement list empty.
        assertTrue(achievements(activity).isEmpty());
        // a win while signed in, at level 3
        ReversiBaseTest.saveGame(ReversiBaseTest.WON, false);
        // start_up=lastgame restores the saved game, and game_report=false leaves out the
        // end-of-game report.
        ReversiBase won = game("start_up=lastgame", "game_report=false");
        // F4 ends the saved game with black ahead, a win counted at the saved min_level of 3.
        tap(won, "F4");
        settle();
        HashMap<String, Achievement> unlocked = achievements(won);
        // State 0 is Achievement.STATE_UNLOCKED.
        assertEquals(0, unlocked.get("beginner_level_3").getState());
        // The incremental level-3 achievement has one step for the one win.
        assertEquals(1, unlocked.get("experienced_player_level_3").getCurrentSteps());
        // signing in again brings the steps up to the local wins
        Games.getAchievementsClient(won, GoogleSignIn.getLastSignedInAccount(won)).increment("experienced_player_level_2", 1);
        shadowOf(won).clickMenuItem(R.id.menu_logout);
        settle();
        signIn(won, R.id.menu_login);
        assertEquals(3, achievements(won).get("experienced_player_level_2").getCurrentSteps());
    }

    @Test
    public void achievementsAndLeaderboardsSignInFirst() throws Exception {
        ReversiBase activity = game();
        // The achievements item, used while signed out, first runs the chooser and then opens the
        // achievements screen.
        signIn(activity, R.id.menu_achievements);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Already signed in, the leaderboards item opens its screen once the background request
        // settles.
        shadowOf(activity).clickMenuItem(R.id.menu_leaderboards);
        settle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cloudStatsAreCreatedAndMerged() throws Exception {
        // One local win at level 1 is stored before sign-in, so there is something to upload.
        prefs().edit().putString("num1_win", GameStatsCodec.encodeCounts(new int[] {0, 1, 0, 0, 0, 0, 0, 0})).commit();
        ReversiBase activity = game();
        signIn(activity, R.id.menu_login);
        String stats = cloudStats(activity);
        // Sign-in has created the snapshot, and it starts with the begin marker and a device line.
        assertTrue(stats, stats.startsWith("begin\ndevice\t"));

        // another device's record: its wins count in this device's score
        String other = GameStatsCodec.buildRecord("tablet",
                GameStatsCodec.toJson(GameStatsCodec.encodeCounts(new int[] {0, 0, 0, 0, 0, 0, 0, 5}), "", "", 7), 0);
        // Replaces the whole snapshot with only the tablet's record, dropping this device's own
        // record.
        Snapshot snapshot = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .open("reversi.data", false, 3).getResult().getData();
        snapshot.getSnapshotContents().writeBytes(other.getBytes(StandardCharsets.UTF_8));
        Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).commitAndClose(snapshot,
                new SnapshotMetadataChange.Builder().build());
        // Signing out and in again makes the app read the snapshot anew.
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        settle();
        signIn(activity, R.id.menu_login);
        int[] pending = new int[8];
        // pendingStats[0] holds the other devices' win counts; here it is the tablet's 5 wins at
        // level 7.
        GameStatsCodec.decodeCounts(ReversiBase.pendingStats[0], pending);
        assertEquals(5, pending[7]);
        stats = cloudStats(activity);
        // After the merge, the snapshot holds both the tablet's record and this device's record
        // under its device_uid preference.
        assertTrue(stats, stats.contains("device\ttablet") && stats.contains("device\t" + prefs().getString("device_uid", null)));
    }

    @Test
    public void aConflictKeepsTheLargerProgressValue() throws Exception {
        prefs().edit().putString("num1_win", GameStatsCodec.encodeCounts(new int[] {0, 1, 0, 0, 0, 0, 0, 0})).commit();
        ReversiBase activity = game();
        signIn(activity, R.id.menu_login);
        // The tablet's record as raw bytes, which become the contents of a competing snapshot.
        byte[] other = GameStatsCodec.buildRecord("tablet",
                GameStatsCodec.toJson(GameStatsCodec.encodeCounts(new int[] {0, 0, 0, 0, 0, 0, 0, 5}), "", "", 7), 0)
                .getBytes(StandardCharsets.UTF_8);
        int[] pending = new int[8];
        // the tablet commits a copy older than this device's: only a larger progress value wins
        for (long progress : new long[] {-1, 9}) {
            // Commits a snapshot with progress value -1 and then 9 as the competing copy.
            Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).commitAndClose(
                    new Snapshot(new SnapshotMetadata("reversi.data", -1, progress), other),
                    new SnapshotMetadataChange.Builder().build());
            shadowOf(activity).clickMenuItem(R.id.menu_logout);
            settle();
            signIn(activity, R.id.menu_login);
            GameStatsCodec.decodeCounts(ReversiBase.pendingStats[0], pending);
            // The copy with progress -1 is dropped, leaving 0 wins at level 7; the copy with
            // progress 9 is taken, giving the tablet's 5.
            assertEquals(progress == 9 ? 5 : 0, pending[7]);
        }
        // After these conflicts the toolbar background is the orange_primary colour.
        assertEquals(activity.getColor(R.color.orange_primary),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void snapshotPickerAndStatisticsWithThePlayer() throws Exception {
        ReversiBase activity = game();
        signIn(activity, R.id.menu_login);
        // Touching white's score, then black's, then the status line while signed in opens the
        // snapshot picker; the order black, white, status opens the debug share instead.
        for (int id : new int[] {R.id.score_white, R.id.score_black, R.id.status}) {
            activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        settle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", picker.intent.getAction());
        // The picker is answered with an empty OK result, with no snapshot chosen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());

        shadowOf(activity).clickMenuItem(R.id.menu_statistics);
        settle();
        Intent statistics = shadowOf(activity).getNextStartedActivity();
        assertEquals(Statistics.class.getName(), statistics.getComponent().getClassName());
        // The statistics screen gets the signed-in player's name as its "player" extra.
        assertEquals(player, statistics.getStringExtra("player"));
    }
}
