package wellefen.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellefen.reversi.ReversiBaseTest.waitFor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.util.DriveFileReader;
import app.util.StatsUploader;
import standin.StandInServer;
import wellefen.reversi.engine.TKind;

/**
 * Jobs that talk to servers, answered by the stand-in server on this machine. Robolectric's
 * Conscrypt is off here: with it, the JDK's HTTPS server and client do not agree.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServersTest {
    /**
     * Static so every test talks to the same running server; its stats and reports lists fill up
     * as the app posts to it.
     */
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The temporary folder plays the Drive app-data folder, and its one file is the name the
        // file-list toast below must show.
        File appData = Files.createTempDirectory("appdata").toFile();
        Files.write(new File(appData, "reversi.data").toPath(), "begin\nend.".getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(new File("target/standin.p12"), appData);
    }

    @AfterClass
    public static void stopServer() {
        // Stopped only after the last test, since every test shares the one server.
        server.stop();
    }

    @After
    public void reset() {
        // Clears the FileProvider paths a test registered, such as those from the provider the
        // Drive test creates.
        ReversiBaseTest.clearFileProviderPaths();
    }

    @Test
    public void driveScreenListsTheAppDataAndOpensAPickedFile() throws Exception {
        TestDriveAPI cancelled = Robolectric.buildActivity(TestDriveAPI.class).setup().get();
        // Cancelling the account chooser must end the flow: after the main looper runs the result,
        // no further activity is started and no toast is shown.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(cancelled).getNextStartedActivityForResult());
        assertNull(ShadowToast.getTextOfLatestToast());

        TestDriveAPI drive = Robolectric.buildActivity(TestDriveAPI.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(drive).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
        // Answering with an account name starts the listing, which arrives asynchronously, so the
        // toast is polled for rather than checked at once.
        shadowOf(drive).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertTrue(waitFor(() -> "File List: reversi.data\n".equals(ShadowToast.getTextOfLatestToast())));

        ShadowActivity.IntentForResult picker = shadowOf(drive).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The provider must be created before getUriForFile can resolve the
        // wellefen.reversi.FileProvider authority.
        Robolectric.buildContentProvider(FileProvider.class).create(drive.getPackageManager()
                .resolveContentProvider("wellefen.reversi.FileProvider", PackageManager.GET_META_DATA));
        File picked = new File(drive.getCacheDir(), "notes.txt");
        Files.write(picked.toPath(), "notes\nmore\n".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(drive, "wellefen.reversi.FileProvider", picked);
        // The cached file, shared as a content URI, comes back as the picker's result, and the
        // screen toasts its name.
        shadowOf(drive).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(waitFor(() -> "notes.txt".equals(ShadowToast.getTextOfLatestToast())));
        // the screen shows only the name; the contents keep their lines
        Task<Pair<String, String>> read = new DriveFileReader(null).readFileAsync(drive.getContentResolver(), uri);
        // The read is a task, so it is polled until complete; the pair's second value holds the
        // text.
        assertTrue(waitFor(read::isComplete));
        assertEquals("notes\nmore\n", read.getResult().second);
    }

    @Test
    public void aFinishedGameSendsItsStats() throws Exception {
        // The saved game lacks only its last move; with the computer on white, tapping F4 finishes
        // it (turn nil), and game_report=true makes it post the stats form.
        ReversiBaseTest.saveGame(ReversiBaseTest.WON, false);
        ReversiBase game = ReversiBaseTest.game("start_up=lastgame", "computer_mode=white", "game_report=true");
        ReversiBaseTest.tap(game, "F4");
        assertEquals(TKind.nil, game.getTurn());
        assertTrue(waitFor(() -> !server.stats.isEmpty()));
        Map<String, String> form = server.stats.remove(0);
        assertEquals("3", form.get("lvl"));
        assertEquals("44", form.get("bs"));
        assertEquals("17", form.get("ws"));
        // The transcript is the saved moves followed by the final F4.
        assertEquals(ReversiBaseTest.WON + "F4", form.get("transcript"));
        assertEquals("3:1", form.get("nwin"));
        // level 3 counts 4 times: (1 + 0) * 50 / (1 + 10) = 4 points
        assertEquals("16", form.get("score"));
    }

    @Test
    public void anErrorIsReported() throws Exception {
        // a finished game, but the computer to move: the app reports that neither side can move
        String full = ReversiBaseTest.WON + "F4";
        ReversiBaseTest.saveGame(full, false);
        org.json.JSONObject saved = new org.json.JSONObject(ReversiBaseTest.readSaved());
        // Setting the turn to white on a finished board leaves the loaded game with a side to move
        // that cannot move.
        ReversiBaseTest.writeSaved(saved.put("turn", "white").toString());
        // Loading alone is enough; the report arrives with key ReversiBase and the checkpoint
        // message naming the turn.
        ReversiBaseTest.game("start_up=lastgame", "computer_mode=white");
        assertTrue(waitFor(() -> !server.reports.isEmpty()));
        Map<String, String> report = server.reports.remove(0);
        assertEquals("ReversiBase", report.get("key"));
        assertEquals("checkpoint-02, turn:white", report.get("msg"));
    }

    @Test
    public void refusedFormsAreNotAccepted() {
        HashMap<String, String> form = new HashMap<>();
        form.put("v", "1");
        // Without uid the server refuses the form and postForm returns false; adding uid gets it
        // accepted.
        assertFalse(new StatsUploader().postForm("https://reversi.example/reversis.php", form));
        form.put("uid", "emulator");
        assertTrue(new StatsUploader().postForm("https://reversi.example/reversis.php", form));
        // The accepted form lands in server.stats, so it is cleared before another test reads that
        // list as a game's stats.
        server.stats.clear();
    }
}
