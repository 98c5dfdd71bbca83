package wellefen.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wellefen.reversi.engine.TKind;
import wellefen.reversi.ui.GPanel;

@RunWith(RobolectricTestRunner.class)
public class ReversiBaseTest {
    /** Runs the main looper until the condition holds (at most 10 s) while background work goes on. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }

    /** Taps the board's cell like a finger does. */
    static void tap(ReversiBase activity, int column, int row) {
        GPanel board = activity.findViewById(R.id.board);
        int cell = (board.getWidth() - 24) / 8;
        float x = 12 + column * cell + cell / 2f, y = 12 + row * cell + cell / 2f;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String text(ReversiBase activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndAnswersAHumanMove() throws Exception {
        ReversiBase activity = Robolectric.buildActivity(ReversiBase.class).setup().get();
        // the package-name check does not pass: Redirect is opened, and the game goes on behind it
        assertEquals(Redirect.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", text(activity, R.id.score_black));
        assertEquals(TKind.black, activity.getTurn());
        tap(activity, 5, 4);
        assertEquals("4", text(activity, R.id.score_black));
        assertTrue(waitFor(() -> activity.getTurn() == TKind.black));
        assertEquals(6, Integer.parseInt(text(activity, R.id.score_black)) + Integer.parseInt(text(activity, R.id.score_white)));
    }
}
