package util;

public final class AccountHelper {
    /**
     * Static helpers only.
     */
    private AccountHelper() {
    }

    /**
     * Returns the reference, or throws NullPointerException for null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
