/*
 * Holds one fixed int constant, titleResId, for other code to reference.
 */
package app.preference;

public final class PreferenceTitleRes {
    public static final int titleResId = 2131099856;
}
