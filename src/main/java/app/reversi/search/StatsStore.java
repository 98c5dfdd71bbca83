package app.reversi.search;

/**
 * Position evaluation used by the search, with the name that reports give it.
 */
public interface StatsStore {
    String getIdentity();
    /**
     * Takes the two sides' bitboards, the disc count and the disc difference, and returns a score
     * whose scale is set by the implementation.
     */
    int evaluate(long white, long black, int discs, int difference);
}
