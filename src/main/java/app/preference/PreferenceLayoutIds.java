/*
 * Holds four fixed int constants, named as layout ids, for other code to reference.
 */
package app.preference;

public final class PreferenceLayoutIds {
    public static final int firstLayoutId = 2131492909;
    public static final int secondLayoutId = 2131492963;
    public static final int thirdLayoutId = 2131492971;
    public static final int fourthLayoutId = 2131492973;
}
