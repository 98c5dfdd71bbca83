/*
 * Scores a position as a single int that favours black: black squares add and white squares
 * subtract. When a byte table is loaded for the current disc count and that count is at least
 * minStage, it scores the inner squares by weight and subtracts four table entries. Each entry is
 * looked up by a base-3 code of one edge line plus two X squares. Otherwise it scans all 64
 * squares with a corner-aware twist on the weights. loadTables fills a static cache shared by
 * every instance, so it must run before the table path can be taken.
 */
package app.reversi.search;

import java.io.IOException;
import java.io.ObjectInputStream;

final public class EdgeEvaluator implements StatsStore {
    //square weights combined with per-disc-count edge+2X pattern tables

    /* weights plane
    |64|-16|8|4|4|8|-16|64|
    |-16|-32|-2|-2|-2|-2|-32|-16|
    |8|-2|-1|-1|-1|-1|-2|8|
    |4|-2|-1|-1|-1|-1|-2|4|
    |4|-2|-1|-1|-1|-1|-2|4|
    |8|-2|-1|-1|-1|-1|-2|8|
    |-16|-32|-2|-2|-2|-2|-32|-16|
    |64|-16|8|4|4|8|-16|64|
     */

    final private int[][] weights = {
            {64, -16, 8, 4, 4, 8, -16, 64},
            {-16, -32, -2, -2, -2, -2, -32, -16},
            {8, -2, -1, -1, -1, -1, -2, 8},
            {4, -2, -1, -1, -1, -1, -2, 4},
            {4, -2, -1, -1, -1, -1, -2, 4},
            {8, -2, -1, -1, -1, -1, -2, 8},
            {-16, -32, -2, -2, -2, -2, -32, -16},
            {64, -16, 8, 4, 4, 8, -16, 64}
    };

    /**
     * Indexed by disc count 0..64, but only levels 5..64 are ever filled by loadTables. Each array
     * is indexed by an edge code, so it needs at least 59049 entries: the largest code, with all
     * ten squares black, is 3^10 - 1 = 59048.
     */
    private static final byte[][] stageCache = new byte[65][];
    /**
     * Disc counts below this use the plain scan even when a table is loaded; the value is also
     * part of the identity string.
     */
    public int minStage = 19;

    public EdgeEvaluator() {
    }

    @Override
    public String getIdentity() {
        // With the default minStage this yields "edge2x.19".
        return "edge2x." + minStage;
    }

    @Override
    public int evaluate(final long white, final long black, final int discs, final int difference) {
        // Both checks are needed: a level that failed to load stays null and must fall through to
        // the scan.
        if ((discs >= minStage) && (stageCache[discs] != null)) {
            //pattern table available for this disc count: weights of the inner squares plus edge table values
            int score = 0;
            long mask = 0;
            //second row, columns 2..5
            for (int col = 2; col < 6; col++) {
                // Bit 55 - col is index 8 + col, that is row 1. For example, col 2 gives bit 53,
                // square (1,2). Columns 0, 1, 6 and 7 are left to the edge tables.
                mask = (1L << (55 - col));
                if ((black & mask) != 0) {
                    score += weights[1][col];
                } else if ((white & mask) != 0) {
                    score -= weights[1][col];
                }
            }

            //inner layer
            for (int row = 2; row < 6; row++) {
                for (int col = 1; col < 7; col++) {
                    // Row 2, col 1 gives 63 - 16 - 1 = bit 46. Columns 0 and 7 are skipped because
                    // the edge columns come from the tables.
                    mask = (1L << (63 - (row << 3) - col));
                    if ((black & mask) != 0) {
                        score += weights[row][col];
                    } else if ((white & mask) != 0) {
                        score -= weights[row][col];
                    }
                }
            }
            //seventh row, columns 2..5
            for (int col = 2; col < 6; col++) {
                // Row 6 sits at bits 15 - c.
                mask = (1L << (15 - col));
                if ((black & mask) != 0) {
                    score += weights[6][col];
                } else if ((white & mask) != 0) {
                    score -= weights[6][col];
                }
            }

            //  +X square stability
            score -= stageCache[discs][edgeIndexD(white, black)];
            // White goes in as opp and black as my in every lookup. Together the four codes cover
            // row 0, row 7, column 0 and column 7, plus the four X squares (1,1), (1,6), (6,1) and
            // (6,6). Each byte adds between -128 and 127 to the score, with its sign reversed.
            score -= stageCache[discs][edgeIndexA(white, black)];
            score -= stageCache[discs][edgeIndexC(white, black)];
            score -= stageCache[discs][edgeIndexB(white, black)];

            // Inner squares and table values are summed; the edge squares themselves never get a
            // plain weight on this path.
            return score;

        } else {
            //direct detection of corners
            boolean A8black = false;
            boolean A8white = false;
            boolean H8black = false;
            boolean H8white = false;
            boolean A1black = false;
            boolean A1white = false;
            boolean H1black = false;
            boolean H1white = false;
            long mask;
            //do the calculation of current edges
            int score = 0;
            // Corner flags are set first because the neighbour rules below depend on them. Bit 63
            // is (0,0), 0x100000000000000L (bit 56) is (0,7), 0x80 (bit 7) is (7,0) and bit 0 is
            // (7,7).
            if ((black & 0x8000000000000000L) != 0) {
                A8black = true;
            }
            if ((white & 0x8000000000000000L) != 0) {
                A8white = true;
            }
            if ((black & 0x100000000000000L) != 0) {
                H8black = true;
            }
            if ((white & 0x100000000000000L) != 0) {
                H8white = true;
            }

            if ((black & 0x80L) != 0) {
                A1black = true;
            }
            if ((white & 0x80L) != 0) {
                A1white = true;
            }

            if ((black & 1L) != 0) {
                H1black = true;
            }
            if ((white & 1L) != 0) {
                H1white = true;
            }

            //squares next to a corner change sign, diagonal neighbours count zero, once that corner is owned
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    int val = weights[row][col];

                    // The unsigned shift is required because the start value is negative; a signed
                    // shift would fill with ones and select many squares at once.
                    mask = (0x8000000000000000L >>> (
                            (row << 3) + col));

                    // Example: if black owns (0,0) and (0,1), the -16 at (0,1) flips to +16. If
                    // only white owns the corner, black's (0,1) still counts -16.
                    if (((row == 0 && col == 1) || (row == 1 && col == 0))) {
                        if ((black & mask) != 0) {
                            if (A8black) {
                                val = -val;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (A8white) {
                                val = -val;
                            }
                            score -= val;
                        }
                    } else if (row == 0 && col == 6 || row == 1 && col == 7) {
                        if ((black & mask) != 0) {
                            if (H8black) {
                                val = -val;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (H8white) {
                                val = -val;
                            }
                            score -= val;
                        }

                    } else if (row == 7 && col == 1 || row == 6 && col == 0) {
                        if ((black & mask) != 0) {
                            if (A1black) {
                                val = -val;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (A1white) {
                                val = -val;
                            }
                            score -= val;
                        }
                    } else if ((row == 7 && col == 6) || (row == 6 && col == 7)) {
                        if ((black & mask) != 0) {
                            if (H1black) {
                                val = -val;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (H1white) {
                                val = -val;
                            }
                            score -= val;
                        }
                    } else if (row == 1 && col == 1) {
                        if ((black & mask) != 0) {
                            if (A8black) {
                                val = 0;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (A8white) {
                                val = 0;
                            }
                            score -= val;
                        }
                    } else if (row == 1 && col == 6) {
                        if ((black & mask) != 0) {
                            if (H8black) {
                                val = 0;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (H8white) {
                                val = 0;
                            }
                            score -= val;
                        }
                    } else if (row == 6 && col == 1) {
                        if ((black & mask) != 0) {
                            if (A1black) {
                                val = 0;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (A1white) {
                                val = 0;
                            }
                            score -= val;
                        }
                    } else if (row == 6 && col == 6) {
                        if ((black & mask) != 0) {
                            if (H1black) {
                                val = 0;
                            }
                            score += val;
                        } else if ((white & mask) != 0) {
                            if (H1white) {
                                val = 0;
                            }
                            score -= val;
                        }
                    } else {
                        // Every square not adjacent to a corner contributes its plain weight.
                        if ((black & mask) != 0) {
                            score += val;
                        } else if ((white & mask) != 0) {
                            score -= val;
                        }
                    }
                }
            }

            return score;
        }
    }

    /**
     * Counts loaded levels among 5..64, so the result lies in 0..60.
     */
    public int countLoaded() {
        int count = 0;
        for (int i = 5; i < 65; i++) {
            if (stageCache[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Expected stream layout: one leading int, then for each level 5..64 an int followed by a byte
     * array object; every int is read and discarded. An early end of stream throws IOException out
     * of here, and the levels already read stay in the shared cache.
     */
    public void loadTables(ObjectInputStream in) throws IOException {
        try {
            @SuppressWarnings("unused")
            int dummy = in.readInt();
            for (int level = 5; level < 65; level++) {
                dummy = in.readInt();
                Object obj = in.readObject();
                stageCache[level] = (byte[]) obj;
            }
        } catch (ClassNotFoundException cnfe) {
            // A bad class leaves the remaining levels null, and evaluate then falls back to the
            // plain scan for them.
            System.out.println("ClassNotFoundException reading edge2x.ser");
        }
    }


    /**
     * Base-3 code: for the square with digit k, an empty square adds 0, an opp disc adds 3^k and a
     * my disc adds 2*3^k. Bits 0..7 are row 7 from col 7 down to col 0; bit 9 is (6,6) and bit 14
     * is (6,1). Example: opp only on bit 0 gives 1, and my on bits 0 and 1 gives 2 + 6 = 8. The
     * two boards must not share a bit, or one digit would reach 3 and spill into the next.
     */
    private static int edgeIndexA(long opp, long my) {
        int result = ((opp & 0x0000000000000001) != 0) ? 1 : 0;
        result += ((opp & 0x0000000000000002) != 0) ? 3 : 0;
        result += ((opp & 0x0000000000000004) != 0) ? 9 : 0;
        result += ((opp & 0x0000000000000008) != 0) ? 27 : 0;
        result += ((opp & 0x0000000000000010) != 0) ? 81 : 0;
        result += ((opp & 0x0000000000000020) != 0) ? 243 : 0;
        result += ((opp & 0x0000000000000040) != 0) ? 729 : 0;
        result += ((opp & 0x0000000000000080) != 0) ? 2187 : 0;
        result += ((opp & 0x0000000000000200) != 0) ? 6561 : 0;
        result += ((opp & 0x0000000000004000) != 0) ? 19683 : 0;
        result += ((my & 0x0000000000000001) != 0) ? 2 : 0;
        result += ((my & 0x0000000000000002) != 0) ? 6 : 0;
        result += ((my & 0x0000000000000004) != 0) ? 18 : 0;
        result += ((my & 0x0000000000000008) != 0) ? 54 : 0;
        result += ((my & 0x0000000000000010) != 0) ? 162 : 0;
        result += ((my & 0x0000000000000020) != 0) ? 486 : 0;
        result += ((my & 0x0000000000000040) != 0) ? 1458 : 0;
        result += ((my & 0x0000000000000080) != 0) ? 4374 : 0;
        result += ((my & 0x0000000000000200) != 0) ? 13122 : 0;
        result += ((my & 0x0000000000004000) != 0) ? 39366 : 0;
        return (result);
    }

    /**
     * Same base-3 scheme over column 0 from row 0 to row 7 (bits 63, 55, ..., 7), then bit 54 as
     * (1,1) and bit 14 as (6,1).
     */
    private static int edgeIndexB(long opp, long my) {
        int result = ((opp & 0x8000000000000000L) != 0) ? 1 : 0;
        result += ((opp & 0x80000000000000L) != 0) ? 3 : 0;
        result += ((opp & 0x800000000000L) != 0) ? 9 : 0;
        result += ((opp & 0x8000000000L) != 0) ? 27 : 0;
        result += ((opp & 0x80000000L) != 0) ? 81 : 0;
        result += ((opp & 0x800000L) != 0) ? 243 : 0;
        result += ((opp & 0x8000L) != 0) ? 729 : 0;
        result += ((opp & 0x80L) != 0) ? 2187 : 0;
        result += ((opp & 0x40000000000000L) != 0) ? 6561 : 0;
        result += ((opp & 0x4000L) != 0) ? 19683 : 0;
        result += ((my & 0x8000000000000000L) != 0) ? 2 : 0;
        result += ((my & 0x80000000000000L) != 0) ? 6 : 0;
        result += ((my & 0x800000000000L) != 0) ? 18 : 0;
        result += ((my & 0x8000000000L) != 0) ? 54 : 0;
        result += ((my & 0x80000000L) != 0) ? 162 : 0;
        result += ((my & 0x800000L) != 0) ? 486 : 0;
        result += ((my & 0x8000L) != 0) ? 1458 : 0;
        result += ((my & 0x80L) != 0) ? 4374 : 0;
        result += ((my & 0x40000000000000L) != 0) ? 13122 : 0;
        result += ((my & 0x4000L) != 0) ? 39366 : 0;
        return (result);
    }

    /**
     * Same base-3 scheme over column 7 from row 0 to row 7 (bits 56, 48, ..., 0), then bit 49 as
     * (1,6) and bit 9 as (6,6).
     */
    private static int edgeIndexC(long opp, long my) {
        int result = ((opp & 0x0100000000000000L) != 0) ? 1 : 0;
        result += ((opp & 0x01000000000000L) != 0) ? 3 : 0;
        result += ((opp & 0x010000000000L) != 0) ? 9 : 0;
        result += ((opp & 0x0100000000L) != 0) ? 27 : 0;
        result += ((opp & 0x01000000L) != 0) ? 81 : 0;
        result += ((opp & 0x010000L) != 0) ? 243 : 0;
        result += ((opp & 0x0100L) != 0) ? 729 : 0;
        result += ((opp & 0x0001L) != 0) ? 2187 : 0;
        result += ((opp & 0x02000000000000L) != 0) ? 6561 : 0;
        result += ((opp & 0x0200L) != 0) ? 19683 : 0;
        result += ((my & 0x0100000000000000L) != 0) ? 2 : 0;
        result += ((my & 0x01000000000000L) != 0) ? 6 : 0;
        result += ((my & 0x010000000000L) != 0) ? 18 : 0;
        result += ((my & 0x0100000000L) != 0) ? 54 : 0;
        result += ((my & 0x01000000L) != 0) ? 162 : 0;
        result += ((my & 0x010000L) != 0) ? 486 : 0;
        result += ((my & 0x0100L) != 0) ? 1458 : 0;
        result += ((my & 0x0001L) != 0) ? 4374 : 0;
        result += ((my & 0x02000000000000L) != 0) ? 13122 : 0;
        result += ((my & 0x0200L) != 0) ? 39366 : 0;
        return (result);
    }

    /**
     * Same base-3 scheme over row 0 from col 7 to col 0 (bits 56..63), then bit 49 as (1,6) and
     * bit 54 as (1,1).
     */
    private static int edgeIndexD(long opp, long my) {
        int result = ((opp & 0x0100000000000000L) != 0) ? 1 : 0;
        result += ((opp & 0x0200000000000000L) != 0) ? 3 : 0;
        result += ((opp & 0x0400000000000000L) != 0) ? 9 : 0;
        result += ((opp & 0x0800000000000000L) != 0) ? 27 : 0;
        result += ((opp & 0x1000000000000000L) != 0) ? 81 : 0;
        result += ((opp & 0x2000000000000000L) != 0) ? 243 : 0;
        result += ((opp & 0x4000000000000000L) != 0) ? 729 : 0;
        result += ((opp & 0x8000000000000000L) != 0) ? 2187 : 0;
        result += ((opp & 0x0002000000000000L) != 0) ? 6561 : 0;
        result += ((opp & 0x0040000000000000L) != 0) ? 19683 : 0;
        result += ((my & 0x0100000000000000L) != 0) ? 2 : 0;
        result += ((my & 0x0200000000000000L) != 0) ? 6 : 0;
        result += ((my & 0x0400000000000000L) != 0) ? 18 : 0;
        result += ((my & 0x0800000000000000L) != 0) ? 54 : 0;
        result += ((my & 0x1000000000000000L) != 0) ? 162 : 0;
        result += ((my & 0x2000000000000000L) != 0) ? 486 : 0;
        result += ((my & 0x4000000000000000L) != 0) ? 1458 : 0;
        result += ((my & 0x8000000000000000L) != 0) ? 4374 : 0;
        result += ((my & 0x0002000000000000L) != 0) ? 13122 : 0;
        result += ((my & 0x0040000000000000L) != 0) ? 39366 : 0;
        return (result);
    }


}
