/*
 * Builds an AlertDialog whose three sliders hold the red, green and blue channels of the starting
 * colour. getColor reads them back as an opaque colour, both for the swatch on every change and
 * for the listener on OK.
 */
package tools;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with a red, a green and a blue slider over a swatch of the colour; OK hands it
 * to the listener.
 */
public final class RGBColorPickerDialog {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final AlertDialog dialog;
    /**
     * Index 0 is red, 1 green and 2 blue, matching both the rgb array and getColor.
     */
    private final SeekBar[] sliders = new SeekBar[3];
    private final View swatch;

    public RGBColorPickerDialog(Context context, int color, String title, OnColorChangedListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        // The swatch fills the width and is 96 pixels high.
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 96);
        // Any alpha of the given colour is dropped, because Color.rgb always rebuilds it fully
        // opaque.
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            // The progress is set before the listener is attached, so no change callback fires
            // during setup.
            sliders[i].setProgress(rgb[i]);
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(sliders[i]);
        }
        // Paints the first colour here because no listener has run yet, and getColor needs all
        // three sliders built.
        swatch.setBackgroundColor(getColor());
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.colorChanged(getColor()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private int getColor() {
        return Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
    }

    public void show() {
        dialog.show();
    }
}
