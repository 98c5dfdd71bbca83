package widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view showing a peg; subclasses draw over it.
 */
public class IndicatorBaseView extends AppCompatImageView {
    /**
     * The two-argument constructor lets layouts inflate this view from XML.
     */
    public IndicatorBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
