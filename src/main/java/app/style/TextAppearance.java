/*
 * Reads a TextAppearance style resource once into public fields, then turns its font settings into
 * a Typeface and applies size, style, color, shadow and letter spacing to a TextPaint. A typeface
 * is found in one of two ways. ensureTypeface builds a fallback from the family name or typeface
 * index, and loadTypeface or fetchFont try to get the style's font resource. The typeface and
 * fontResolved fields are shared by all of these paths: once fontResolved is true, loadTypeface
 * returns the cached typeface and fetchFont reports it to the callback straight away.
 */
package app.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import com.google.android.material.R;

import resources.ResourceUtils;

/** A helper object to provide stable text appearance values. */
public class TextAppearance {

  private static final String TAG = "TextAppearance";

  /**
   * Zero when the family attribute does not hold a resource reference; fetchFont treats zero as
   * nothing to request and marks the font resolved.
   */
  private final int fontFamilyResId;
  /**
   * Pixel size from getDimension, or 0 when the style sets none; unlike the other values it is not
   * final.
   */
  public float textSize;
  public final ColorStateList textColor;
  public final ColorStateList shadowColor;
  public final float shadowDx;
  public final float shadowDy;
  public final float shadowRadius;
  public final String fontFamilyName;
  public final int typefaceIndex;
  public final int textStyle;
  public final boolean hasLetterSpacing;
  public final float letterSpacing;
  /**
   * Null until ensureTypeface, loadTypeface or a font request callback fills it.
   */
  private Typeface typeface;
  /**
   * Set once no more font loading will be tried, whether the load worked or failed.
   */
  private boolean fontResolved = false;

  /** @param id A resource identifier of the desired TextAppearance style. */
  public TextAppearance(Context context, int id) {
    TypedArray appearance = context.obtainStyledAttributes(id, R.styleable.TextAppearance);
    textSize = appearance.getDimension(R.styleable.TextAppearance_android_textSize, 0);
    textColor =
        ThemeAttributes.getColorStateList(
            context, appearance, R.styleable.TextAppearance_android_textColor);
    ThemeAttributes.getColorStateList(
        context, appearance, R.styleable.TextAppearance_android_textColorHint);
    ThemeAttributes.getColorStateList(
        context, appearance, R.styleable.TextAppearance_android_textColorLink);
    textStyle = appearance.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
    // The default of 1 maps to sans serif in ensureTypeface.
    typefaceIndex = appearance.getInt(R.styleable.TextAppearance_android_typeface, 1);
    // Uses the app-namespace fontFamily when the style sets it, otherwise the framework attribute.
    int fontFamilyId =
        ThemeAttributes.resolveAttrId(
            appearance,
            R.styleable.TextAppearance_fontFamily,
            R.styleable.TextAppearance_android_fontFamily);
    // The same index is read both ways: a family given as a plain name gives resource id 0 and a
    // non-null name.
    fontFamilyResId = appearance.getResourceId(fontFamilyId, 0);
    fontFamilyName = appearance.getString(fontFamilyId);
    appearance.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
    shadowColor =
        ThemeAttributes.getColorStateList(
            context, appearance, R.styleable.TextAppearance_android_shadowColor);
    shadowDx = appearance.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
    shadowDy = appearance.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
    shadowRadius = appearance.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
    // The first array is recycled before a second one is obtained for the Material attributes.
    appearance.recycle();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      appearance = context.obtainStyledAttributes(id, R.styleable.MaterialTextAppearance);
      // Kept apart from the value so that an unset spacing leaves the paint's spacing alone, while
      // an explicit 0 is still applied.
      hasLetterSpacing =
          appearance.hasValue(R.styleable.MaterialTextAppearance_android_letterSpacing);
      letterSpacing = appearance.getFloat(R.styleable.MaterialTextAppearance_android_letterSpacing,
          0);
      appearance.recycle();
    } else {
      hasLetterSpacing = false;
      letterSpacing = 0;
    }
  }

  private void ensureTypeface() {
    // A named family is tried first; the index switch runs only when there is no name or create
    // gave null.
    if (typeface == null && fontFamilyName != null) {
      typeface = Typeface.create(fontFamilyName, textStyle);
    }
    if (typeface == null) {
      // For example, index 3 with textStyle BOLD gives MONOSPACE, which is then recreated in bold
      // below.
      switch (typefaceIndex) {
        case 1:
          typeface = Typeface.SANS_SERIF;
          break;

        case 2:
          typeface = Typeface.SERIF;
          break;

        case 3:
          typeface = Typeface.MONOSPACE;
          break;

        default:
          typeface = Typeface.DEFAULT;
          break;
      }
      typeface = Typeface.create(typeface, textStyle);
    }
  }

  private boolean isFontAvailable(Context context) {
    // When fonts are set to load synchronously, every font counts as available, so callers take
    // the blocking loadTypeface path.
    if (FontLoadingConfig.loadFontsSynchronously()) {
      return true;
    }
    int fontFamilyResId = this.fontFamilyResId;
    if (fontFamilyResId != 0) {
      // Without that setting, the font counts as available only when it is already in the resource
      // cache.
      return ResourceUtils.getCachedFont(context, fontFamilyResId) != null;
    } else {
      return false;
    }
  }

  public Typeface getTypeface() {
    // Does not set fontResolved, so a later loadTypeface or fetchFont still tries the font
    // resource.
    ensureTypeface();
    return typeface;
  }

  /**
   * Returns the {@link Typeface} that is associated with this TextAppearance, loading it
   * synchronously on the first call.
   *
   * @param context context to get the Typeface from.
   * @return the {@link Typeface} that is associated with this TextAppearance.
   */
  public Typeface loadTypeface(Context context) {
    if (fontResolved) {
      return typeface;
    }
    // A restricted context skips resource loading and gets only the fallback typeface.
    if (!context.isRestricted()) {
      try {
        // This overwrites any earlier typeface; a null result leaves it null, so ensureTypeface
        // below rebuilds the fallback.
        typeface = ResourceUtils.getFont(context, fontFamilyResId);
        if (typeface != null) {
          typeface = Typeface.create(typeface, textStyle);
        }
      } catch (UnsupportedOperationException
          | Resources.NotFoundException exception) {
        // Ignored; the fallback typeface is resolved below.
      } catch (Exception e) {
        Log.d(TAG, "Error loading font " + fontFamilyName, e);
      }
    }
    // A typeface already loaded is kept; only a null one is replaced by the fallback.
    ensureTypeface();
    fontResolved = true;
    return typeface;
  }

  /**
   * Applies the current {@link Typeface} to the paint and then fetches the font, applying it to
   * the paint again once it is retrieved.
   */
  public void applyFontAsync(
      Context context, final TextPaint textPaint, final FontCallback callback) {
    // The fallback is applied first, so the paint can draw text before the fetched font arrives.
    applyTypefaceToPaint(textPaint, getTypeface());
    fetchFont(
        context,
        new FontCallback() {
          @Override
          public void onFontRetrieved(Typeface typeface, boolean fontResolved) {
            // The paint is updated before the caller is told, so the callback sees a paint that
            // already uses the new font.
            applyTypefaceToPaint(textPaint, typeface);
            callback.onFontRetrieved(typeface, fontResolved);
          }

          @Override
          public void onFontRetrievalFailed(int reason) {
            callback.onFontRetrievalFailed(reason);
          }
        });
  }

  public void fetchFont(Context context, final FontCallback callback) {
    // An available font is loaded here, which sets fontResolved; otherwise only the fallback is
    // prepared.
    if (isFontAvailable(context)) {
      loadTypeface(context);
    } else {
      ensureTypeface();
    }
    // With no font resource there is nothing to request, so the fallback is final.
    if (fontFamilyResId == 0) {
      fontResolved = true;
    }
    if (fontResolved) {
      // Passes true on this immediate path; the asynchronous load below passes false.
      callback.onFontRetrieved(typeface, true);
      return;
    }
    try {
      ResourceUtils.requestFont(
          context,
          fontFamilyResId,
          new ResourceUtils.FontRequestCallback() {
            @Override
            public void onFontLoadFailed(int reason) {
              // Marked resolved so later fetches report the fallback at once instead of asking
              // again.
              fontResolved = true;
              callback.onFontRetrievalFailed(reason);
            }

            @Override
            public void onFontLoaded(Typeface newTypeface) {
              // The loaded font is recreated with the style's textStyle before it replaces the
              // fallback.
              TextAppearance.this.typeface = Typeface.create(newTypeface, textStyle);
              fontResolved = true;
              callback.onFontRetrieved(typeface, false);
            }
          },
          null);
    } catch (Resources.NotFoundException e) {
      fontResolved = true;
      // A missing resource is reported with reason 1; any other exception below is logged and
      // reported with reason -3.
      callback.onFontRetrievalFailed(1);
    } catch (Exception e) {
      Log.d(TAG, "Error loading font " + fontFamilyName, e);
      fontResolved = true;
      callback.onFontRetrievalFailed(-3);
    }
  }

  /**
   * Applies the TextAppearance values to a TextPaint instance.
   */
  public void applyToPaint(Context context, TextPaint tp, FontCallback callback) {
    // Color comes from the paint's drawableState, and falls back to the list's default color or to
    // black when no textColor is set.
    applyFontToPaint(context, tp, callback);
    tp.setColor(
        textColor != null
            ? textColor.getColorForState(tp.drawableState, textColor.getDefaultColor())
            : Color.BLACK);
    // With no shadowColor the shadow layer is transparent, so the radius and offsets have no
    // visible effect.
    tp.setShadowLayer(
        shadowRadius,
        shadowDx,
        shadowDy,
        shadowColor != null
            ? shadowColor.getColorForState(tp.drawableState, shadowColor.getDefaultColor())
            : Color.TRANSPARENT);
  }

  /**
   * Applies the TextAppearance typeface and text size to the paint object.
   *
   * <p>If the font is available, it is loaded and applied synchronously to the paint.
   *
   * <p>Otherwise this method applies the typefaces asynchronously to the paint.
   *
   * <p>Paint properties related to color are not applied.
   */
  public void applyFontToPaint(Context context, TextPaint tp, FontCallback callback) {
    // The font is applied now when it is available; otherwise the fallback goes on now and the
    // font is applied again when it arrives.
    if (isFontAvailable(context)) {
      applyTypefaceToPaint(tp, loadTypeface(context));
    } else {
      applyFontAsync(context, tp, callback);
    }
  }

  public void applyTypefaceToPaint(TextPaint tp, Typeface typeface) {
    tp.setTypeface(typeface);
    // These are the style bits requested but not present in the typeface; for example, textStyle
    // BOLD_ITALIC (3) on a BOLD typeface (1) gives 2, so the text is skewed by -0.25 and no fake
    // bold is added.
    int fake = textStyle & ~typeface.getStyle();
    tp.setFakeBoldText((fake & Typeface.BOLD) != 0);
    tp.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
    tp.setTextSize(textSize);
    // Letter spacing is set only on API 21+ and only when the style declared it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasLetterSpacing) {
      tp.setLetterSpacing(letterSpacing);
    }
  }
}
