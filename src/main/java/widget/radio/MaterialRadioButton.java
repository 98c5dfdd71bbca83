/*
 * A radio button that can tint its button from theme colours. The constructor wraps the context in
 * a theme overlay, applies an explicit buttonTint when one is given, and records the
 * useMaterialThemeColors flag without applying it yet. onAttachedToWindow then applies the theme
 * tint only if the flag is set and no tint list is present, so an explicit buttonTint wins. The
 * theme tint list is built once and cached in materialTint.
 */
package widget.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;

import color.MaterialColors;
import overlay.MaterialThemeOverlay;
import resources.MaterialResources;

public class MaterialRadioButton extends AppCompatRadioButton {

    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;
    /**
     * Four state sets, one for each present and absent combination of two state attributes, where
     * a negative id requires that state to be absent. The tint list maps row i to colour i, and
     * the first matching row wins.
     */
    private static final int[][] stateTints = new int[][]{{16842910, 16842912}, {16842910, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
    private ColorStateList materialTint;
    private boolean useThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    /**
     * The list is built once from the current theme colours and then reused, so later theme
     * changes are not picked up. Row 0 gets the activated colour layered fully over surface, row 1
     * gets onSurface at 0.54, and rows 2 and 3 get onSurface at 0.38.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialTint != null) {
            return this.materialTint;
        } else {
            int colorControlActived = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int[][] stateTints = this.stateTints;
            int[] buttonTintList = new int[stateTints.length];
            buttonTintList[0] = MaterialColors.layer(colorSurface, colorControlActived, 1.0F);
            buttonTintList[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54F);
            buttonTintList[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            buttonTintList[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            this.materialTint = new ColorStateList(stateTints, buttonTintList);
            return this.materialTint;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both checks are needed so that a tint already set, for example from buttonTint, is not
        // overwritten.
        if (this.useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            this.setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean value) {
        this.useThemeColors = value;
        if (value) {
            CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off clears any tint list, including one that came from buttonTint.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    /**
     * The theme overlay wraps the context before super runs, so the styled attributes are resolved
     * from the wrapped context that getContext returns. The TypedArray must be recycled once it
     * has been read.
     */
    public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        context = this.getContext();
        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialRadioButton, defStyleAttr, defStyleRes);
        if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this,
                    MaterialResources.getColorStateList(context, a, R.styleable.MaterialRadioButton_buttonTint));
        }

        this.useThemeColors = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        a.recycle();
    }
}
