/*
 * Lets the user pick four game colors (background, board, board border and hints), stored as ints
 * in the default SharedPreferences under fixed keys, with ColorBase.preset_colors as the defaults.
 * onCreate reads the current values through getThemeColors and shows them as four ColorItem rows
 * through ColorArrayAdapter. A row's position 0 to 3 matches its index in the array getThemeColors
 * returns and in preset_colors. Tapping a row opens an RGBColorPickerDialog whose callback saves
 * the new value and updates that row. The reset button writes the presets back and refreshes every
 * row through the shared ColorItem fields and mAdapter.
 */
package wellefen.reversi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import tools.ColorBase;
import tools.RGBColorPickerDialog;

/**
 * Activity to choose the colors of the game (background, board, board border and hints)
 */
public final class SelectColors extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Default SharedPreferences, set in onCreate and used by resetTheme and the reset button;
     * onItemClick fetches its own copy from the clicked view's context.
     */
    private SharedPreferences prefs;
    /**
     * The same objects held in the adapter's list, kept here so the reset handler can change each
     * row's color in place.
     */
    private ColorItem backgroundItem, boardItem, borderItem, hintItem;
    private ColorArrayAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.select_colors);

        // The order of the adds below must match the indices of getThemeColors and the switch
        // cases in onItemClick.
        List<ColorItem> colorItems = new ArrayList<>();
        int[] colors = getThemeColors(prefs);

        colorItems.add(backgroundItem = new ColorItem(getString(R.string.backgroundColor), colors[0]));
        colorItems.add(boardItem = new ColorItem(getString(R.string.boardColor), colors[1]));
        colorItems.add(borderItem = new ColorItem(getString(R.string.boardBorderColor), colors[2]));
        colorItems.add(hintItem = new ColorItem(getString(R.string.hintColor), colors[3]));

        mAdapter = new ColorArrayAdapter(this, R.layout.color_listitem, colorItems);
        ListView itemlist = findViewById(R.id.itemlist);
        itemlist.setAdapter(mAdapter);
        itemlist.setOnItemClickListener(this);

        Button resetButton = findViewById(R.id.reset_colors);
        // resetTheme uses apply(), which updates the in-memory preferences at once, so
        // getThemeColors right after it already reads the presets; notifyDataSetChanged then
        // redraws every row from the updated ColorItems.
        resetButton.setOnClickListener(v -> {
            resetTheme();
            int[] newColors = getThemeColors(prefs);
            backgroundItem.setColor(newColors[0]);
            boardItem.setColor(newColors[1]);
            borderItem.setColor(newColors[2]);
            hintItem.setColor(newColors[3]);
            mAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Returns a new four-element array in the order background, board, border, hint; a key that
     * was never saved falls back to the preset at the same index, e.g. with nothing stored
     * colors[2] is preset_colors[2].
     */
    public static int[] getThemeColors(SharedPreferences prefs) {
        int[] colors = new int[4];
        int[] preset_colors = ColorBase.preset_colors;

        colors[0] = prefs.getInt("background_color", preset_colors[0]);
        colors[1] = prefs.getInt("board_color", preset_colors[1]);
        colors[2] = prefs.getInt("board_border_color", preset_colors[2]);
        colors[3] = prefs.getInt("hint_color", preset_colors[3]);
        return colors;
    }

    @Override
    public void onItemClick(final AdapterView av, final View itemView, final int position, long rowId) {
        Log.d("SelectColors", "clicked:"+position+", rowId:"+rowId);

        if (position < 0 || position >= 4) {
            // 0 is background color
            // 1 is Board color
            // 2 is Board border color
            // 3 is Hint color
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(av.getContext());
        if (preferences == null) {
            return;
        }

        // Each branch below assigns these exactly once, so preset_idx stays effectively final and
        // the picker callback can capture it.
        int preset_idx, preset_val, title_id;

        // preset_val is the color saved for the row, or its preset when none is saved, and becomes
        // the picker's starting color; the range check above means only cases 0 to 3 are reached.
        switch (position) {
            case 0:
                preset_val = preferences.getInt("background_color", ColorBase.preset_colors[position]);
                preset_idx = position;
                title_id = R.string.backgroundColor;
                break;
            case 1:
                preset_val = preferences.getInt("board_color", ColorBase.preset_colors[position]);
                preset_idx = position;
                title_id = R.string.boardColor;
                break;
            case 2:
                preset_val = preferences.getInt("board_border_color", ColorBase.preset_colors[position]);
                preset_idx = position;
                title_id = R.string.boardBorderColor;
                break;
            case 3:
                preset_val = preferences.getInt("hint_color", ColorBase.preset_colors[position]);
                preset_idx = position;
                title_id = R.string.hintColor;
                break;
            default:
                Log.e("SelectColors", "incorrect preset_idx:" + position);
                return;
        }

        int[] color_wheel_modified = new int[ColorBase.color_wheel_mod.length];
        for(int i = 0; i < ColorBase.color_wheel_mod.length;i++) {
            color_wheel_modified[i] = 0xff000000 | ColorBase.color_wheel_mod[i];
        }

        // The callback saves the chosen color under the key for the clicked row, keeps it in the
        // row's ColorItem and repaints that row's swatch.
        RGBColorPickerDialog picker = new RGBColorPickerDialog(this, preset_val,getResources().getString(title_id), newColor -> {
            // The key chosen here must match the key read for the same position in the switch
            // above and in getThemeColors.
            SharedPreferences.Editor editor = preferences.edit();
            switch (preset_idx) {
                case 0:
                    editor.putInt("background_color", newColor);
                    break;
                case 1:
                    editor.putInt("board_color", newColor);
                    break;
                case 2:
                    editor.putInt("board_border_color", newColor);
                    break;
                case 3:
                    editor.putInt("hint_color", newColor);
                    break;
            }
            editor.apply();
            // Updating the ColorItem keeps later getView calls, such as after scrolling or a
            // reset, showing the new color.
            mAdapter.getItem(preset_idx).setColor(newColor);
            // Sets the swatch directly on the clicked row's view instead of calling
            // notifyDataSetChanged, so only that row is repainted.
            itemView.findViewById(R.id.item_color).setBackgroundColor(newColor);
        });

        picker.show();
    }

    /**
     * On press of UP button (at ActionBar), finish the activity
     * @param item from ActionBar
     * @return true if the UP button was handled, otherwise the result of the default handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes all four keys with their presets instead of removing them, so the stored values equal
     * the defaults getThemeColors would otherwise fall back to.
     */
    private void resetTheme() {
        SharedPreferences.Editor editor = prefs.edit();
        int[] preset_colors = ColorBase.preset_colors;
        editor.putInt("background_color", preset_colors[0]);
        editor.putInt("board_color", preset_colors[1]);
        editor.putInt("board_border_color", preset_colors[2]);
        editor.putInt("hint_color", preset_colors[3]);
        editor.apply();
    }

    /**
     * Row model with a display name and a color int that the picker callback and the reset button
     * change in place through setColor.
     */
    private static class ColorItem {
        String name;
        int color;

        ColorItem(String name, int color) {
            this.name = name;
            this.color = color;
        }

        void setColor(int color) {
            this.color = color;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the name, which is the text ArrayAdapter shows by default; getView below
            // sets the name itself.
            return name;
        }
    }

    /**
     * Keeps a reference to the same list handed to ArrayAdapter, and getCount and getItem read
     * that list directly, so a setColor on an item shows on the next getView with no copying.
     */
    private class ColorArrayAdapter extends ArrayAdapter<ColorItem> {
        private final int resourceid;
        private final List<ColorItem> colorItems;

        ColorArrayAdapter(Context context, int resourceid, List<ColorItem> colorItems) {
            super(context, resourceid, colorItems);
            this.colorItems = colorItems;
            this.resourceid = resourceid;
        }

        @Override
        public int getCount() {
            return colorItems.size();
        }

        @NonNull
        @Override
        public ColorItem getItem(int i) {
            return colorItems.get(i);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View v;
            // Reuses the recycled row view when the ListView supplies one and inflates the row
            // layout only otherwise; attachToRoot is false because the ListView adds the view
            // itself.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resourceid, parent, false);
            } else {
                v = convertView;
            }
            ColorItem ci = getItem(position);
            ((TextView) v.findViewById(R.id.item_name)).setText(ci.name);
            v.findViewById(R.id.item_color).setBackgroundColor(ci.color);

            return v;
        }
    }
}
