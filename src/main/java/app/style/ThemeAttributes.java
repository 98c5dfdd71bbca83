package app.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import compat.ResourceLoader;

/**
 * A set of methods to work with theme attribute values.
 */
public class ThemeAttributes {

  // Cover for SDK version < 16 incl. 15
  public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
    // Resource references are tried first through ResourceLoader; a null from it falls through to
    // the plain lookups below.
    if (attributes.hasValue(index)) {
      int resourceId = attributes.getResourceId(index, 0);
      if (resourceId != 0) {
        ColorStateList value = ResourceLoader.getColorStateList(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }
    // On API 15 and lower a plain color is wrapped in a single-color list. -1 means "no color", so
    // opaque white (0xFFFFFFFF, which is also -1) skips this step and goes to the generic lookup.
    if (Build.VERSION.SDK_INT <= 15) {
      // wrap colorvalue in ColorStateList
      int value = attributes.getColor(index, -1);
      if (value != -1) {
        return ColorStateList.valueOf(value);
      }
    }
    return attributes.getColorStateList(index);
  }

  /**
   * Same resolution order as getColorStateList above, over a TintTypedArray.
   */
  public static ColorStateList getColorStateListCompat(
      Context context, TintTypedArray theme, int index) {
    if (theme.hasValue(index)) {
      int resourceId = theme.n(index, 0);
      if (resourceId != 0) {
        ColorStateList value = ResourceLoader.getColorStateList(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }
    if (Build.VERSION.SDK_INT <= 15) {
      // wrap colorvalue in ColorStateList
      int value = theme.b(index, -1);
      if (value != -1) {
        return ColorStateList.valueOf(value);
      }
    }
    return theme.getColorStateList(index);
  }

  public static int getDimensionPixelSize(
      Context context, TypedArray attributes, int index, int defaultValue) {
    TypedValue val = new TypedValue();
    // A theme reference (?attr) isn't resolved by the TypedArray; val.data holds the referenced
    // attribute id, which is looked up in the context theme.
    if (attributes.getValue(index, val) && val.type == TypedValue.TYPE_ATTRIBUTE) {
      int attr = val.data;
      TypedArray values = context.getTheme().obtainStyledAttributes(new int[] {attr});
      int value = values.getDimensionPixelSize(0, defaultValue);
      // The temporary array must be recycled before returning.
      values.recycle();
      return value;
    }
    return attributes.getDimensionPixelSize(index, defaultValue);
  }

  public static Drawable getDrawable(Context context, TypedArray attributes, int index) {
    // As with colors, the resource reference is tried first; null falls back to the TypedArray's
    // own drawable.
    if (attributes.hasValue(index)) {
      int resourceId = attributes.getResourceId(index, 0);
      if (resourceId != 0) {
        Drawable value = ResourceLoader.getDrawable(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }
    return attributes.getDrawable(index);
  }

  /**
   * Returns the given key if the {@link TypedArray} has a value for it, otherwise the fallback id.
   */
  static int resolveAttrId(TypedArray attrs, int key, int fallbackId) {
    return attrs.hasValue(key) ? key : fallbackId;
  }

  public static TextAppearance createTextAppearance(
      Context context, TypedArray attrs, int styleAttr) {
    // Returns null both when the attribute is absent and when it holds no resource id.
    if (!attrs.hasValue(styleAttr)) {
      return null;
    }
    int textAppearanceId = attrs.getResourceId(styleAttr, 0);
    if (textAppearanceId != 0) {
      return new TextAppearance(context, textAppearanceId);
    }
    return null;
  }

  /**
   * Returns a boolean specifying if the font text scale value is over a particular largeFontScale
   * limit.
   */
  public static boolean isLargeFontScale(Context context) {
    // Inclusive: a scale of exactly 1.3 counts as large.
    return context.getResources().getConfiguration().fontScale >= 1.3f;
  }

  /**
   * Returns a boolean specifying if the font text scale value is over a particular
   * extraLargeFontScale limit.
   */
  public static boolean isExtraLargeFontScale(Context context) {
    // Inclusive: a scale of exactly 2.0 counts as extra large.
    return context.getResources().getConfiguration().fontScale >= 2.0f;
  }
}
