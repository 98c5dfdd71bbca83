package wellefen.reversi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import wellefen.reversi.engine.TKind;

/**
 * The README's start: opens the launcher activity of the manifest, plays the moves of
 * -Dmoves (such as "F5 D3") by tapping the board, then prints what the screen shows and writes
 * a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        System.out.println("started " + launcher.activityInfo.name + ", then " + shadowOf(activity).getNextStartedActivity());
        ReversiBase game = (ReversiBase) activity;
        for (String move : System.getProperty("moves", "").split("\\s+")) {
            if (move.length() == 2) {
                TKind mover = game.getTurn();
                ReversiBaseTest.tap(game, Character.toUpperCase(move.charAt(0)) - 'A', move.charAt(1) - '1');
                // against the computer: until its answer is on the board
                ReversiBaseTest.waitFor(() -> game.getTurn() == mover || game.getTurn() == TKind.nil);
            }
        }
        // let the flip animation end
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        System.out.println("black " + ReversiBaseTest.text(game, R.id.score_black)
                + ", white " + ReversiBaseTest.text(game, R.id.score_white)
                + ", to move: " + game.getTurn()
                + ", status: '" + ReversiBaseTest.text(game, R.id.status) + "'");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
