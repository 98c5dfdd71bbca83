package wellefen.reversi.engine;

/**
 * Strategy — interface shared by the computer-player implementations.
 */
public interface Strategy {
    /**
     * strategy – chooses a move for the given position.
     *
     * @param wlist    Bitmask of the first player's pieces.
     * @param blist    Bitmask of the second player's pieces.
     * @param mplayer  The side to move.
     * @param depth    Search depth.
     * @return The chosen move.
     */
    int strategy(long wlist, long blist, int mplayer, int depth);

    /**
     * getIdentity
     * @return The name of this computer player
     */
    String getIdentity();
}
