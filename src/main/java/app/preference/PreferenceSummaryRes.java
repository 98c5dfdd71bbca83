/*
 * Holds one fixed int constant, summaryResId, for other code to reference.
 */
package app.preference;

public final class PreferenceSummaryRes {
    public static final int summaryResId = 2131886369;
}
