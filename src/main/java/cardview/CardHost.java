/*
 * Lets a card delegate read the host's background, view and padding flags, and push back its
 * padding and minimum size.
 */
package cardview;

import android.graphics.drawable.Drawable;
import android.view.View;

interface CardHost
{

Drawable getCardBackground();
View getCardView();
boolean getPreventCornerOverlap();
boolean getUseCompatPadding();

void setMinSize(int minWidth, int minHeight);
void setPadding(int left, int top, int right, int bottom);

}
