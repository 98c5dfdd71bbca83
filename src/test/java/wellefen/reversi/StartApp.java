package wellefen.reversi;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import wellefen.reversi.engine.TKind;

/**
 * The README's start. Sets the settings of -Dsettings ("computer_mode=none sounds=true"), opens
 * the launcher activity of the manifest (with the link of -Durl as a view intent), and gives it
 * the input of -Dinput: a cell such as F5 taps the board, yes or no answers the open dialog,
 * account=NAME answers the sign-in's account chooser, and another word clicks the button or
 * menu item of that id (backbutton, menu_hint). After each step it prints the scores, the side
 * to move, the status line, the messages shown, the player and what the app started; at the end
 * it writes a screenshot to target/screen.png. The servers the app talks to are reached as in
 * the tests, on the stand-in server when it runs (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    @Test
    public void start() throws Exception {
        // An unset or blank property gives no settings. Splitting the empty string would give one
        // empty setting.
        String settings = System.getProperty("settings", "").trim();
        ReversiBaseTest.set(settings.isEmpty() ? new String[0] : settings.split("\\s+"));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is resolved from the MAIN intent before -Durl replaces it, so the
        // view intent only carries the link to that same activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        if (System.getProperty("url") != null) {
            main = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
        }
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        // This takes the first started activity off the queue, so show below does not list it
        // again.
        System.out.println("started " + launcher.activityInfo.name + ", which opened " + shadowOf(activity).getNextStartedActivity());
        // The launcher activity must be a ReversiBase, or this cast throws.
        ReversiBase game = (ReversiBase) activity;
        show(game, "start");
        // With no -Dinput the split gives one empty word. It clicks nothing but still prints one
        // step.
        for (String input : System.getProperty("input", "").split("\\s+")) {
            if (input.matches("[A-H][1-8]")) {
                // If the tap is not taken, the turn stays with the mover and the wait ends at
                // once.
                TKind mover = game.getTurn();
                ReversiBaseTest.tap(game, input);
                // against the computer: until its answer is on the board
                ReversiBaseTest.waitFor(() -> game.getTurn() == mover || game.getTurn() == TKind.nil);
            } else if (input.matches("yes|no")) {
                // Every open dialog gets the same answer, and each is taken to be an androidx
                // AlertDialog.
                for (Fragment fragment : game.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DialogFragment) {
                        ((AlertDialog) ((DialogFragment) fragment).getDialog())
                                .getButton(input.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    }
                }
            } else if (input.startsWith("account=")) {
                // the account chosen in the sign-in's account chooser
                shadowOf(game).receiveResult(shadowOf(game).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, input.substring(8)));
            } else if (!input.isEmpty()) {
                // An unknown name gives id 0, which finds no view and is then tried as a menu item
                // id.
                int id = game.getResources().getIdentifier(input, "id", game.getPackageName());
                View view = game.findViewById(id);
                if (view != null) {
                    view.performClick();
                } else {
                    shadowOf(game).clickMenuItem(id);
                }
            }
            ReversiBaseTest.settle();
            show(game, input);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out, since a zero width or height makes createBitmap throw.
        // Drawing real pixels needs the NATIVE graphics mode above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void show(ReversiBase game, String step) {
        System.out.println("[" + step + "] black " + ReversiBaseTest.text(game, R.id.score_black)
                + ", white " + ReversiBaseTest.text(game, R.id.score_white)
                + ", to move: " + game.getTurn()
                + ", status: '" + ReversiBaseTest.text(game, R.id.status) + "'"
                + ", message: " + ReversiBaseTest.snackbar(game)
                + ", toast: " + ShadowToast.getTextOfLatestToast()
                + ", player: " + game.getSupportActionBar().getSubtitle());
        for (Fragment fragment : game.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                System.out.println("  dialog: " + fragment.getTag());
            }
        }
        // Each call takes an intent off the queue, so every started activity is printed once.
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
            // Chooser intents wrap the intent they send, and its extras are printed too.
            Intent sent = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  started: " + started + (sent == null ? "" : " " + sent.getExtras()));
        }
        // This runs the main looper's tasks due in the next two seconds, such as delayed messages,
        // before the next input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
