/*
 * Static logging helpers that send debug and warning messages, with or without a throwable, to one
 * shared Logger after passing the caller's tag through formatTag.
 */
package app.games.internal;

import common.Logger;

public final class GamesLog {

    /**
     * One logger shared by all four methods, created once when the class loads.
     */
    private static final Logger logger =
            new Logger("Games");

    public static void logDebug(String tag, String message) {
        logger.debug(formatTag(tag), message);
    }

    public static void logDebugThrowable(String tag, String message, Throwable exception) {
        logger.debugWithError(formatTag(tag), message, exception);
    }

    public static void logWarning(String tag, String message) {
        logger.warn(formatTag(tag), message);
    }

    public static void logWarningThrowable(String tag, String message, Throwable exception) {
        logger.warnWithError(formatTag(tag), message, exception);
    }

    /**
     * Every public method routes its tag through here, so changing this format changes the tag on
     * all log output at once.
     */
    private static String formatTag(String subtag) {
        return String.format("", "PlayGamesServices", subtag);
    }
}
