/*
 * Implements CardDelegate by casting the host's background to RoundRectDrawable and forwarding
 * radius, elevation, color and minimum size to it. Changes to the radius or padding end in
 * updatePadding, which copies the drawable's shadow padding and its rounded-up minimum size onto
 * the host. initializeDrawing installs a painter on RoundRectDrawable's static field, which uses
 * this delegate's bounds as scratch space. The painter builds a rounded rectangle from four
 * pie-slice corners and up to three rectangles. Because the field is static, the painter installed
 * last draws for every RoundRectDrawable.
 */
package cardview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

class RoundRectCardDelegate implements CardDelegate
{

/**
 * This scratch oval is reset for each draw, so the painter does not allocate a RectF per frame.
 */
final RectF bounds = new RectF();

private RoundRectDrawable getRoundRect(CardHost cardView)
{
return (RoundRectDrawable) cardView.getCardBackground();
}

@Override
public float getCornerRadius(CardHost cardView)
{
return getRoundRect(cardView).getCornerRadius();
}

@Override
public float getShadowSize(CardHost cardView)
{
return getRoundRect(cardView).getShadowSize();
}

@Override
public void setRadius(CardHost cardView, float radius)
{
getRoundRect(cardView).setCornerRadius(radius);
// Refreshes the host padding so it matches the drawable after the radius change.
updatePadding(cardView);
}

@Override
public float getMinWidth(CardHost cardView)
{
return getRoundRect(cardView).getMinWidth();
}

@Override
public ColorStateList getBackgroundColor(CardHost cardView)
{
return getRoundRect(cardView).getColor();
}

@Override
public float getMinHeight(CardHost cardView)
{
return getRoundRect(cardView).getMinHeight();
}

@Override
public float getElevation(CardHost cardView)
{
return getRoundRect(cardView).getElevation();
}

@Override
public void setElevation(CardHost cardView, float elevation)
{
getRoundRect(cardView).setElevation(elevation);
}

@Override
public void setBackgroundColor(CardHost cardView, ColorStateList color)
{
getRoundRect(cardView).setColor(color);
}

@Override
public void initialize(CardHost cardView)
{
}

@Override
public void refreshPadding(CardHost cardView)
{
// Sets the corner-padding flag before the padding is read, so updatePadding sees the current
// setting.
getRoundRect(cardView).setAddPaddingForCorners(cardView.getPreventCornerOverlap());
updatePadding(cardView);
}

@Override
public void initializeDrawing()
{
RoundRectDrawable.painter = new RoundRectDrawable.Painter()
{

@Override
public void draw(Canvas canvas, RectF bounds, float cornerRadius, Paint paint)
{
// The distance between opposite corner centers after translation; for a width of 100 and a radius
// of 10, inset is 100 - 20 - 1 = 79.
final float cornerRadius2 = 2 * cornerRadius;
final float inset = bounds.width() - cornerRadius2 - 1;
final float verticalOffset = bounds.height() - cornerRadius2 - 1;
// Radii below 1 skip the corners entirely, and only the center rectangle is drawn, nearly full
// height.
if (cornerRadius >= 1f)
{
// increment corner radius to account for half pixels.
float roundedCornerRadius = cornerRadius + .5f;
// An oval centered on the origin, so a radius of 10 gives the bounds -10.5 to 10.5.
RoundRectCardDelegate.this.bounds.set(-roundedCornerRadius, -roundedCornerRadius, roundedCornerRadius, roundedCornerRadius);

int saved = canvas.save();
// Moves the origin to the top-left corner center. Each following translate and 90-degree rotate
// steps to the next corner clockwise, so the same 180-degree arc faces outward at all four
// corners.
canvas.translate(bounds.left + roundedCornerRadius, bounds.top + roundedCornerRadius);
canvas.drawArc(RoundRectCardDelegate.this.bounds, 180, 90, true, paint);
canvas.translate(inset, 0);
canvas.rotate(90);
canvas.drawArc(RoundRectCardDelegate.this.bounds, 180, 90, true, paint);
canvas.translate(verticalOffset, 0);
canvas.rotate(90);
canvas.drawArc(RoundRectCardDelegate.this.bounds, 180, 90, true, paint);
canvas.translate(inset, 0);
canvas.rotate(90);
canvas.drawArc(RoundRectCardDelegate.this.bounds, 180, 90, true, paint);
canvas.restoreToCount(saved);

// draw top and bottom pieces
canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.top, bounds.right - roundedCornerRadius + 1f, bounds.top + roundedCornerRadius, paint);
// Both bands reach one pixel under the corner arcs on each side, so they overlap the slices.
canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.bottom - roundedCornerRadius, bounds.right - roundedCornerRadius + 1f, bounds.bottom, paint);
}
// center
canvas.drawRect(bounds.left, bounds.top + cornerRadius, bounds.right, bounds.bottom - cornerRadius, paint);
}
};
}

@Override
public void updateRadius(CardHost cardView, float radius)
{
// The given radius becomes the drawable's shadow size, not its corner radius.
getRoundRect(cardView).setShadowSize(radius);
updatePadding(cardView);
}

public void updatePadding(CardHost cardView)
{
// The drawable fills this new Rect with its shadow padding for each side.
Rect shadowPadding = new Rect();
getRoundRect(cardView).getShadowPadding(shadowPadding);
// The minimum size is rounded up to whole pixels before the padding is applied.
cardView.setMinSize((int) Math.ceil(getMinWidth(cardView)), (int) Math.ceil(getMinHeight(cardView)));
cardView.setPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right, shadowPadding.bottom);
}
}
