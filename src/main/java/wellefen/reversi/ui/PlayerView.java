/*
 * Draws a small density-scaled mark whose shape follows a progress value, with its color read from
 * the first styled attribute. Below 45 it draws an arc around the top of a lower oval. Between 45
 * and 55 it draws a flat bar. From 55 up it draws an arc around the bottom of an upper oval.
 * setProgress shows the mark and hide removes it, and both trigger a redraw.
 */
package wellefen.reversi.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import widget.IndicatorBaseView;
import app.resources.ids.ResourceIdList;

public final class PlayerView extends IndicatorBaseView
{

private RectF bounds;
private Paint paint;
private float progress;
/**
 * Stays false until setProgress is called, so a new view draws nothing.
 */
private boolean visible;

public PlayerView(Context context, AttributeSet attrSet)
{
super(context, attrSet);

init(context, attrSet);
}

private void init(Context context, AttributeSet attrSet)
{
bounds = new RectF();

paint = new Paint(Paint.ANTI_ALIAS_FLAG);

if (attrSet != null)
{
final TypedArray array =

context.getTheme().obtainStyledAttributes(

attrSet, ResourceIdList.ids ,0, 0 );

try
{
// Retrieve the values from the TypedArray and apply them
// where necessary.

int color = array.getColor(0, Color.GRAY);

// Index 0 of ResourceIdList.ids gives the paint color; gray is used when the attribute is absent.
paint.setColor(color);
}
finally // release the TypedArray so that it can be reused.
{
array.recycle();
}
}
}

public void hide()
{
visible = false;

invalidate();
}

public void setProgress(float value)
{
progress = value;

visible = true;

invalidate();
}

@Override
protected void onDraw(Canvas canvas)
{
super.onDraw(canvas);

if (visible)
  {
  float scale = this.getResources().getDisplayMetrics().density;

  if (progress < 45)
    {
    float left = 12.0f * scale;
    float top = 26.0f * scale;
    float right = 36.0f * scale;
    float bottom = 50.0f * scale;

    bounds.set(left, top, right, bottom);

    // The arc is centered on 270 degrees. Progress 0 gives 120 degrees and progress 30 gives 80,
    // so it narrows as progress rises.
    float sweep = 90 + 30 - progress * 4 / 3;

    canvas.drawArc(bounds, 270 - sweep / 2, sweep, false, paint);
    }
  else if (progress < 55)
    {
    float left = 18.0f * scale;
    float top = 28.0f * scale;
    float right = 30.0f * scale;
    float bottom = 30.0f * scale;

    // A bar 12 dp wide and 2 dp tall.
    canvas.drawRect(left, top, right, bottom, paint);
    }
  else
    {
    float left = 12.0f * scale;
    float top = 8.0f * scale;
    float right = 36.0f * scale;
    float bottom = 32.0f * scale;

    bounds.set(left, top, right, bottom);

    // The arc is centered on 90 degrees. Progress 55 gives 60 degrees and progress 100 gives 120,
    // so it widens as progress rises.
    float sweep = (progress - 10) * 4 / 3;

    canvas.drawArc(bounds,   90 - sweep / 2, sweep, false, paint);
    }
  }

}
}
