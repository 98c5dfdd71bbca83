/*
 * Implements CardDelegate by casting the host's background to CardBackground and forwarding
 * radius, shadow size and color to it, while elevation goes straight to the host's View.
 * initialize and refreshPadding both re-apply the current radius through updateRadius, which sets
 * up the background first and then recomputes the padding. Padding is zero unless compat padding
 * is on; in that case the insets come from RoundRectDrawable's static helpers and are rounded up.
 */
package cardview;

import android.content.res.ColorStateList;

class LegacyCardDelegate implements CardDelegate
{

/**
 * Assumes the host's background is a CardBackground; any other drawable throws a
 * ClassCastException here.
 */
private CardBackground getRoundRect(CardHost cardView)
{
return (CardBackground) cardView.getCardBackground();
}

@Override
public float getCornerRadius(CardHost cardView)
{
return getRoundRect(cardView).getRadius();
}

@Override
public float getShadowSize(CardHost cardView)
{
return getRoundRect(cardView).getShadowSize();
}

@Override
public void setRadius(CardHost cardView, float radius)
{
getRoundRect(cardView).setRadius(radius);
}

@Override
public float getMinWidth(CardHost cardView)
{
// One shadow on each side, so a shadow size of 4.5 gives a minimum width of 9.
return getShadowSize(cardView) * 2;
}

@Override
public ColorStateList getBackgroundColor(CardHost cardView)
{
return getRoundRect(cardView).getColor();
}

@Override
public float getMinHeight(CardHost cardView)
{
return getShadowSize(cardView) * 2;
}

@Override
public float getElevation(CardHost cardView)
{
return cardView.getCardView().getElevation();
}

@Override
public void setElevation(CardHost cardView, float elevation)
{
cardView.getCardView().setElevation(elevation);
}

@Override
public void setBackgroundColor(CardHost cardView, ColorStateList color)
{
getRoundRect(cardView).setColor(color);
}

@Override
public void initialize(CardHost cardView)
{
updateRadius(cardView, getCornerRadius(cardView));
}

@Override
public void refreshPadding(CardHost cardView)
{
updateRadius(cardView, getCornerRadius(cardView));
}

@Override
public void initializeDrawing()
{
}

@Override
public void updateRadius(CardHost cardView, float radius)
{
getRoundRect(cardView).setRadiusAndPadding(radius , cardView.getUseCompatPadding(), cardView.getPreventCornerOverlap());
updatePadding(cardView);
}

public void updatePadding(CardHost cardView)
{
// Clears any insets left from an earlier call when compat padding is switched off.
if (!cardView.getUseCompatPadding())
{
cardView.setPadding(0, 0, 0, 0);
return;
}
int vInset;
int hInset;
float radius = getCornerRadius(cardView);
float shadowSize = getShadowSize(cardView);
// Insets are rounded up, so an inset of 3.2 becomes 4 pixels; the same value is used for both the
// left and right sides.
hInset = (int) Math.ceil(RoundRectDrawable.horizontalInset(radius, shadowSize, cardView.getPreventCornerOverlap()));
vInset = (int) Math.ceil(RoundRectDrawable.verticalInset(radius, shadowSize, cardView.getPreventCornerOverlap()));
cardView.setPadding(hInset, vInset, hInset, vInset);
}
}
