/*
 * Holds sets of board positions, loaded from a serialized stream into static fields and shared
 * through one instance, and answers whether a position is forbidden for black or white.
 * getInstance must run before isForbidden or getSize, since the loaded sets are null until then.
 * attach supplies a second pair of sets that isForbidden checks first.
 */
package wellefen.reversi.engine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;

import tools.Duplet;

public final class Avoid {

    private static int max_num_pieces;
    private static HashSet forbidden_black;
    private static HashSet forbidden_white;
    private static HashSet attached_forbidden_white;
    private static HashSet attached_forbidden_black;
    private static final Avoid avoid = new Avoid();

    /**
     * Reads an int and then two objects in this fixed order; each call replaces the static values,
     * and the same instance is returned every time.
     */
    public static Avoid getInstance(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        max_num_pieces = in.readInt();
        forbidden_black = (HashSet) in.readObject();
        forbidden_white = (HashSet) in.readObject();

        return avoid;
    }

    /**
     * The attached sets are checked for any position, the loaded sets only when b.bitCount() is at
     * most max_num_pieces, e.g. with a maximum of 20 a Duplet whose bitCount is 21 gives false
     * unless an attached set holds it. Any color other than black uses the white sets.
     */
    public boolean isForbidden(TKind color, Duplet b) {
        if (color == TKind.black) {
            if ((attached_forbidden_black != null && attached_forbidden_black.contains(b)))
                return true;
        } else {
            if ((attached_forbidden_white != null && attached_forbidden_white.contains(b))) {
                return true;
            }
        }

        if (b.bitCount() > max_num_pieces) {
            return false;
        }

        if (color == TKind.black) {
            return forbidden_black.contains(b);
        } else {
            return forbidden_white.contains(b);
        }
    }

    public boolean isForbidden(TKind color, long b0, long b1) {
        return isForbidden(color, new Duplet(b0, b1));
    }

    public int getSize() {
        return forbidden_black.size() + forbidden_white.size();
    }

    /**
     * The parameter order is white then black; passing null for either turns off that color's
     * attached check.
     */
    public void attach(HashSet forbidden_white, HashSet forbidden_black) {
        attached_forbidden_white = forbidden_white;
        attached_forbidden_black = forbidden_black;
    }
}
