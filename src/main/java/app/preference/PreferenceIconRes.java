/*
 * Holds one fixed int constant, iconResId, for other code to reference.
 */
package app.preference;

public final class PreferenceIconRes {
    public static final int iconResId = 2131230850;
}
