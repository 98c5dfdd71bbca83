/*
 * Answers whether a position, given as a Duplet for one side to move, is in a set of known
 * positions. All state is static and shared behind the single INSTANCE that load returns, so a
 * second load replaces the tables for every holder. size and the main-table lookups need load to
 * have run first, since both tables start as null. Optional extra sets from setExtra are checked
 * before the depth cut-off.
 */
package app.reversi.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;

import wellefen.reversi.engine.TKind;

import tools.Duplet;

final public class PositionStore {
    private static final PositionStore INSTANCE = new PositionStore();
    private static HashSet<Duplet> blackTable;
    private static HashSet<Duplet> whiteTable;

    private static int depthLimit;

    private static HashSet<Duplet> extraBlack;
    private static HashSet<Duplet> extraWhite;

    @SuppressWarnings("unchecked")
    public static PositionStore load(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Stream order: an int depth limit, then the black set, then the white set.
        depthLimit = in.readInt();

        blackTable = (HashSet<Duplet>) in.readObject();
        whiteTable = (HashSet<Duplet>) in.readObject();
        return INSTANCE;
    }

    public void setExtra(HashSet<Duplet> extraWhite, HashSet<Duplet> extraBlack) {
        PositionStore.extraWhite = extraWhite;
        PositionStore.extraBlack = extraBlack;
    }

    public int size() {
        return (blackTable.size() + whiteTable.size());
    }

    public boolean containsAt(TKind turn, long a, long b) {
        return contains(turn, new Duplet(a, b));
    }

    /**
     * Any turn other than black uses the white sets. A hit in an extra set returns true even when
     * the position has more bits than depthLimit; only the main tables are cut off by bitCount.
     */
    public boolean contains(TKind turn, Duplet position) {
        if (turn == TKind.black) {
            if (extraBlack != null && extraBlack.contains(position))
                return true;
        } else {
            if (extraWhite != null && extraWhite.contains(position))
                return true;
        }

        if (position.bitCount() > depthLimit) {
            return false;
        }
        return ((turn == TKind.black) ? blackTable.contains(position) : whiteTable.contains(position));
    }
}
