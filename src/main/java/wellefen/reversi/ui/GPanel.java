/*
 * Draws an 8x8 Reversi board inside a square view, with pegs, valid-move markers, a hint circle
 * and a last-move dot, and turns taps on cells into moves. onMeasure fixes the board origin and
 * cell size that onDraw and onTouchEvent both use. attach must supply the board and game before
 * pegs can be drawn or touches handled. startAnimation computes a flip mask and runs a timer that
 * steps animationFrame about every 90 ms. drawPeg reads that frame to squeeze the marked pegs to a
 * sliver and widen them again. The hint and the last move are hidden while a flip runs.
 */
package wellefen.reversi.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import wellefen.reversi.R;
import wellefen.reversi.ReversiBase;
import wellefen.reversi.engine.TKind;

import app.reversi.search.MoveEntry;
import app.reversi.search.GameBoard;

public final class GPanel extends View
{
private Paint gridPaint;
private Paint boardPaint;
private Paint hintPaint;
private Paint lastMovePaint;
private Paint validMovePaint;
private Paint outlinePaint;

private Path gridPath;
private Rect tempRect;

private int boardLeft;
private int boardTop;
private int boardSize;
private int cellSize;
/**
 * Holds one bit per cell at position 63 - (x*8 + y), so cell (0,0) is the top bit and cell (7,7)
 * is bit 0.
 */
private long flipMask;

private ReversiBase game;
private GameBoard board;
private MoveEntry hint = null;
private int animationFrame = 0;
private CountDownTimer flipTimer = null;

private VectorDrawableCompat blackPeg;
private VectorDrawableCompat whitePeg;

public GPanel(Context context, AttributeSet attrs)
{
super(context, attrs);

init(attrs);
}

private void drawPeg(TKind player, int x, int y, Canvas canvas)
{
// Peg width in thousandths; 1000 draws the peg at full width.
int factor = 1000;

if (animationFrame > 0)
  {
  long cellMask = 1l << (63 - (x << 3) - y);

  if ((flipMask & cellMask) != 0)
    {
    // Frames 1-5 shrink the peg (frame 1 gives 900, frame 5 gives 100); frames 6-10 widen it
    // (frame 6 gives 100, frame 10 gives 900); later frames draw it full width.
    if (animationFrame < 6)
      {
      factor = 1100 - animationFrame * 200;

      // The shrinking half draws the opposite color, so the peg seems to turn over at its
      // thinnest.
      player = (player == TKind.black) ? TKind.white : TKind.black;
      }
    else if (animationFrame < 11)
      {
      factor = animationFrame * 200 - 1100;
      }
    }
  }

// With cellSize 40 and factor 1000, the half-width is 37*1000/2000 = 18, so the peg spans cx-18 to
// cx+18.
int cx = boardLeft + x * cellSize + (cellSize + 1) / 2;
int pegLeft = cx - (cellSize - 3) * factor / 2000;
int pegRight = cx + (cellSize - 3) * factor / 2000;

if (player == TKind.white)
{
// Vertically the peg runs from 2 px below the cell's top grid line to 1 px above the next one.
whitePeg.setBounds(pegLeft, boardTop + y * cellSize + 2,
pegRight, boardTop + (y + 1) * cellSize - 1);
whitePeg.draw(canvas);
}
else
{
blackPeg.setBounds(pegLeft, boardTop + y * cellSize + 2,
pegRight, boardTop + (y + 1) * cellSize - 1);
blackPeg.draw(canvas);
}
}

private void init(AttributeSet attrs)
{
setFocusable(true);

gridPath = new Path();
tempRect = new Rect();
gridPaint = new Paint();

float scale = this.getResources().getDisplayMetrics().density;

// Keeps grid lines at least one pixel wide on low-density screens.
if (scale < 1) scale = 1f; // safety
 
gridPaint.setStrokeWidth(scale);
gridPaint.setStyle(Paint.Style.STROKE);
gridPaint.setColor(Color.BLACK);

boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
 
boardPaint.setStyle(Paint.Style.FILL);
boardPaint.setColor(0xff1f231f);
 
hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
 
hintPaint.setStyle(Paint.Style.FILL);
hintPaint.setColor(Color.YELLOW);
 
lastMovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
 
lastMovePaint.setStyle(Paint.Style.FILL);
lastMovePaint.setColor(Color.GRAY);
 
validMovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
 
validMovePaint.setStyle(Paint.Style.FILL);
validMovePaint.setColor(Color.CYAN);
 
Resources r = this.getResources();
 
blackPeg = VectorDrawableCompat.create(r, R.drawable.ic_black_peg, null);
whitePeg = VectorDrawableCompat.create(r, R.drawable.ic_white_peg, null);
 
outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
outlinePaint.setColor(Color.BLACK);
}

public void attach(GameBoard board, ReversiBase game)
{
this.board = board;
this.game = game;
}

public void startAnimation(TKind player, long flipMask)
{
int index = (player == TKind.black) ? 1 : 0;

// Keeps the cells where the passed mask differs from board index 1 for black, or 0 otherwise. The
// board must be attached before this call.
this.flipMask = flipMask ^ this.board.getBoards()[index];

// Cancels a running flip, so a new one restarts from frame 0 instead of adding to the old count.
if (animationFrame != 0)
  {
  flipTimer.cancel();

  animationFrame = 0;
  }

// 1000 ms at 90 ms ticks gives about 11 frames; onFinish resets the frame to 0 so all pegs return
// to full width.
flipTimer =
new CountDownTimer(1000, 90)
{
@Override
public void onFinish()
{
animationFrame = 0;

invalidate();
}

@Override
public void onTick(long millisUntilFinished)
{
animationFrame += 1;

invalidate();
}
}.start();
}

public int getRemainingAnimationTime()
{
if (animationFrame > 0)
{
// Estimates the time left, e.g. frame 3 gives 1000 - 270 = 730 ms.
return 1000 - animationFrame * 90;
}

return 0;
}

@Override
protected void onDraw(Canvas canvas)
{
super.onDraw(canvas);

gridPath.reset();

// boardSize includes one extra pixel for the closing line, so the last line sits at offset
// boardSize - 1.
int gridRight = boardLeft + boardSize - 1;
int gridBottom = boardTop + boardSize - 1;

int x,y;

// Nine lines each way bound the eight rows and eight columns.
for (x = 0; x <= 8; x++)
  {
  y = x;

  gridPath.moveTo(boardLeft, boardTop + y * cellSize);
  gridPath.lineTo(gridRight, boardTop + y * cellSize);

  gridPath.moveTo(boardLeft + x * cellSize, boardTop);
  gridPath.lineTo(boardLeft + x * cellSize, gridBottom);
  }

canvas.drawPath(gridPath, gridPaint);

int left = boardLeft;
int top = boardTop;
int bottom = top + cellSize * 8 + 1;
// The frame width matches the 12 px margin that onMeasure reserves around the board.
int outset = 12 ;
int right = boardLeft + boardSize;

tempRect.set(left - outset, top - outset, right + outset, top);

canvas.drawRect(tempRect, boardPaint);

tempRect.set(left - outset, bottom, right + outset, bottom + outset);

canvas.drawRect(tempRect, boardPaint);

tempRect.set(left - outset, top, left, bottom);

canvas.drawRect(tempRect, boardPaint);

tempRect.set(right, top, right + outset, bottom);

canvas.drawRect(tempRect, boardPaint);

if (board != null)
  {
  TKind turn = game.getTurn();

  // The valid-move marker color follows the side to move.
  int validMoveColor = turn == TKind.white ? Color.LTGRAY : Color.DKGRAY;

  validMovePaint.setColor(validMoveColor);

  boolean showValidHints = game.prefs.getBoolean("show_valid", true);

  // w is a half-width, so each valid-move marker is a square about cellSize/4 across.
  int w = cellSize / 8;

  x = 0;
 
  while (x < 8)
    {
    y = 0;
 
    while (y < 8)
      {
      TKind player = board.cellAt(x, y);
 
      switch (player)
        {
        case nil:
          if (showValidHints && turn != TKind.nil)
            {
            boolean isValid = board.isValidMove(x, y, turn);
 
            if (isValid)
              {
              int cx = boardLeft + x * cellSize + cellSize / 2;
              int cy = boardTop + y * cellSize + cellSize / 2;

              canvas.drawRect(cx - w, cy - w, cx + w, cy + w, validMovePaint);
              }
            }
 
          break;
 
        case black: case white:
          drawPeg(player, x, y, canvas);
 
          break;

        default:
          break;
        }
 
      y += 1;
      }
 
    x += 1;
    }
 
  // The hint and the last-move dot are drawn only when no flip is animating.
  if (animationFrame == 0)
    {
    if (hint != null)
      {
      x = hint.x;
      y = hint.y;
 
      canvas.drawCircle(boardLeft + x * cellSize + cellSize / 2,
      boardTop + y * cellSize + cellSize / 2,
      cellSize / 2 - 1, hintPaint);
      }
 
    boolean showLastMove = game.prefs.getBoolean("show_last", false);
 
    if (showLastMove)
      {
      MoveEntry lastMove = board.getLastMove();
 
      if (lastMove != null)
        {
        canvas.drawCircle(boardLeft + lastMove.x * cellSize + cellSize / 2, boardTop + lastMove.y * cellSize + cellSize / 2, cellSize / 5 - 1, lastMovePaint);
        }
      }
    }
  }
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
super.onMeasure(widthMeasureSpec, heightMeasureSpec);

int width = MeasureSpec.getSize(widthMeasureSpec);
int height = MeasureSpec.getSize(heightMeasureSpec);

// Leaves a 12 px margin on every side for the frame.
boardTop = 12;

// A wide view is limited by its height and centered horizontally. For 800x500: boardLeft = 12 +
// 150 = 162, height 476 then 475, cellSize 59, boardSize 473, measured 497x497.
if (width > height)
  {
  boardLeft = boardTop + (width - height) / 2;

  height -= 2 * boardTop;
  }
else
  {
  boardLeft = boardTop;

  height = width - 2 * boardTop;
  }

// Reserves one pixel for the closing grid line.
height -= 1;

cellSize = height / 8;

boardSize = 1 + 8 * cellSize;

int pad = 2 * boardTop;

setMeasuredDimension(boardSize + pad, boardSize + pad);
}

@Override
public boolean onTouchEvent(MotionEvent event)
{
boolean touched = false;

int action = event.getAction();

// Every touch resets the game's tapState, even outside the board.
game.tapState = 0;

// floor is used instead of an int cast, so slightly negative offsets map to -1 and are rejected,
// not counted as column 0.
float fx = (event.getX() - boardLeft) / cellSize;
float fy = (event.getY() - boardTop) / cellSize;

int x = (int) Math.floor(fx);
int y = (int) Math.floor(fy);

     // Inside the board, non-UP events return true so the view keeps receiving the gesture. Only
     // ACTION_UP reaches playerMove.
     if (x < 0); // outside of the board
else if (x > 7);
else if (y < 0);
else if (y > 7);
else if (action != MotionEvent.ACTION_UP) touched = true;
else
  {
  // Only a lift inside the board tries a move, and the game's answer becomes the handled flag.
  touched = game.playerMove(x, y);
  }

return touched;
}

public void setHint(MoveEntry hint)
{
// The view is not redrawn here; the hint appears on the next redraw.
this.hint = hint;
}
}
