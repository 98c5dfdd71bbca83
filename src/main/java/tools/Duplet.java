package tools;

import java.io.Serializable;

/**
 * A position as a pair of bitboards, black first; a key of the opening book and the avoid lists.
 */
public final class Duplet implements Serializable {
    /**
     * openings.ser and avoid.ser hold serialized Duplets, so changing this or the fields makes
     * those files unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final long first;
    private final long second;

    public Duplet(long first, long second) {
        this.first = first;
        this.second = second;
    }

    /**
     * The number of discs on the board.
     */
    public int bitCount() {
        // Counts occupied cells; a cell is never in both boards.
        return Long.bitCount(first | second);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both boards match bit for bit, which hashCode keeps consistent with.
        return o instanceof Duplet && ((Duplet) o).first == first && ((Duplet) o).second == second;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(first) * 31 + Long.hashCode(second);
    }
}
