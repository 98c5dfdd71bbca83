/*
 * Scores a reversi position held as two 64-bit boards, one per colour, where square (row i, column
 * j) is bit 63 - 8*i - j; black pieces add weight and white pieces subtract it. loadEdge2x must
 * first fill the shared static table array with one byte table per piece count. Once enough pieces
 * are on the board, strategy sums the inner-square weights and subtracts one table byte per edge,
 * picked by the base-3 codes the four edge helpers compute. Otherwise, or when no table exists for
 * that count, it falls back to the fixed newstrat weights, adjusted next to corners by who owns
 * the corner.
 */
package wellefen.reversi.engine;

import java.io.IOException;
import java.io.ObjectInputStream;

public final class EdgeStrategy implements Strategy {
	/**
	 * Square weights indexed [row][column]; the table branch of strategy reads only the inner
	 * squares, while the fallback reads all 64 entries.
	 */
	private final int[][] newstrat = { 
			{ 64, -16, 8, 4, 4, 8, -16, 64 }, 
			{ -16, -32, -2, -2, -2, -2, -32, -16 }, 
			{ 8, -2, -1, -1, -1, -1, -2, 8 },
			{ 4, -2, -1, -1, -1, -1, -2, 4 }, 
			{ 4, -2, -1, -1, -1, -1, -2, 4 }, 
			{ 8, -2, -1, -1, -1, -1, -2, 8 },
			{ -16, -32, -2, -2, -2, -2, -32, -16 }, 
			{ 64, -16, 8, 4, 4, 8, -16, 64 } };
	/**
	 * Static, so one load is shared by every instance; the outer index is the number of pieces on
	 * the board, 0..64, and each loaded table is indexed by an edge code up to 3^10 - 1 = 59048.
	 * Entries below 5 are never filled and stay null.
	 */
	private static final byte[][] all_black_edge2x = new byte[65][];
	/**
	 * Lowest piece count at which strategy switches to the loaded tables; it is also part of
	 * getIdentity.
	 */
	public int min_pieces = 19;

	public void loadEdge2x(ObjectInputStream in) throws IOException {
		try {
			// The leading int and the int before each table are read only to advance the stream
			// and are discarded.
			in.readInt();
			// Tables for piece counts 5 through 64, in that order; an IOException partway leaves
			// the earlier entries set and propagates to the caller.
			for (int i = 5; i < 65; i++) {
				in.readInt();
				all_black_edge2x[i] = (byte[]) in.readObject();
			}
		} catch (ClassNotFoundException ex) {
			// The loop stops here, so entries from this count onward keep whatever they held
			// before.
			System.out.println("ClassNotFoundException reading edge2x.ser");
		}
	}
	
	/**
	 * Number of piece counts, out of the 60 loadable ones, that currently have a table.
	 */
	public int getCounter()
	{
		int count = 0;
		
		for (int i = 5; i < 65; i++) {			
			if(all_black_edge2x[i] != null)
				count++;			
		}
		
		return count;
	}

	@Override
	public int strategy(long white_pieces, long black_pieces, int nr_pieces, int game_stage) {
		// Table branch needs nr_pieces at least min_pieces and a loaded table for that count; an
		// nr_pieces above 64 that passes the first test throws ArrayIndexOutOfBoundsException.
		if (nr_pieces >= min_pieces
				&& all_black_edge2x[nr_pieces] != null) {
			int mobility = 0;
			// Row 1, columns 2..5, at bit 63 - 8 - k; columns 0, 1, 6 and 7 of this row are edge
			// or X-squares, which the edge tables score instead.
			for (int k = 2; k < 6; k++) {
				long n = 1L << (63 - 8 - k);
				if ((black_pieces & n) != 0)
					mobility += newstrat[1][k];
				else if ((white_pieces & n) != 0)
					mobility -= newstrat[1][k];
			}
			// Rows 2..5, columns 1..6; columns 0 and 7 belong to the left and right edge patterns.
			for (int i = 2; i < 6; i++) {
				for (int j = 1; j < 7; j++) {
					long n = 1L << (63 - (i << 3) - j);
					if ((black_pieces & n) != 0)
						mobility += newstrat[i][j];
					else if ((white_pieces & n) != 0)
						mobility -= newstrat[i][j];
				}
			}
			// Row 6, columns 2..5; 15 - k equals 63 - 48 - k.
			for (int k = 2; k < 6; k++) {
				long n = 1L << (15 - k);
				if ((black_pieces & n) != 0)
					mobility += newstrat[6][k];
				else if ((white_pieces & n) != 0)
					mobility -= newstrat[6][k];
			}

			// Each edge code selects a byte from the table for this piece count, and that byte is
			// subtracted; every corner sits in two edge codes, so each corner feeds two lookups.
			int row = getTopEdge(white_pieces, black_pieces);
			mobility -= all_black_edge2x[nr_pieces][row];

			row = getBottomEdge(white_pieces, black_pieces);
			mobility -= all_black_edge2x[nr_pieces][row];

			row = getRightEdge(white_pieces, black_pieces);
			mobility -= all_black_edge2x[nr_pieces][row];

			row = getLeftEdge(white_pieces, black_pieces);
			mobility -= all_black_edge2x[nr_pieces][row];
			return mobility;
		} else {
			int mobility = 0;
			
			// Walks bits 63 down to 0 in step with row-major (i, j), through the shift at the end
			// of the inner loop.
			long n = 1L << 63;
			
			// Corner ownership flags: the plain pair is (0,0) at bit 63, the l pair is (0,7) at
			// bit 56, the u pair is (7,0) at bit 7 and the r pair is (7,7) at bit 0; ip flags are
			// white and wp flags are black.
			int ipop = (white_pieces & (1L << 63)) != 0 ? 1 : 0;
			int wpop = (black_pieces & (1L << 63)) != 0 ? 1 : 0;

			int ipopl = (white_pieces & (1L << 56)) != 0 ? 1 : 0;
			int wpopl = (black_pieces & (1L << 56)) != 0 ? 1 : 0;

			int ipopu = (white_pieces & (1L << 7)) != 0 ? 1 : 0;
			int wpopu = (black_pieces & (1L << 7)) != 0 ? 1 : 0;

			int ipopr = (white_pieces & 1L) != 0 ? 1 : 0;
			int wpopr = (black_pieces & 1L) != 0 ? 1 : 0;

			for (int i = 0; i < 8; i++)
				for (int j = 0; j < 8; j++) {
					int v = newstrat[i][j];
					// Squares beside a corner flip the sign of their weight when the same colour
					// holds that corner. Example: black on (0,0) and (0,1) scores 64 + 16 = 80
					// instead of 64 - 16 = 48.
					if ((i == 0 && j == 1) || (i == 1 && j == 0)) {
						if ((black_pieces & n) != 0) {
							if (wpop != 0)
								v = -v;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipop != 0)
								v = -v;
							mobility -= v;
						}
					} else if ((i == 0 && j == 6) || (i == 1 && j == 7)) {
						if ((black_pieces & n) != 0) {
							if (wpopl != 0)
								v = -v;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipopl != 0)
								v = -v;
							mobility -= v;
						}
					} else if ((i == 7 && j == 1) || (i == 6 && j == 0)) {
						if ((black_pieces & n) != 0) {
							if (wpopu != 0)
								v = -v;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipopu != 0)
								v = -v;
							mobility -= v;
						}
					} else if ((i == 7 && j == 6) || (i == 6 && j == 7)) {
						if ((black_pieces & n) != 0) {
							if (wpopr != 0)
								v = -v;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipopr != 0)
								v = -v;
							mobility -= v;
						}
					} else if (i == 1 && j == 1) {
						if ((black_pieces & n) != 0) {
							if (wpop != 0)
								v = 0;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipop != 0)
								v = 0;
							mobility -= v;
						}
					} else if (i == 1 && j == 6) {
						if ((black_pieces & n) != 0) {
							if (wpopl != 0)
								v = 0;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipopl != 0)
								v = 0;
							mobility -= v;
						}
					} else if (i == 6 && j == 1) {
						if ((black_pieces & n) != 0) {
							if (wpopu != 0)
								v = 0;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipopu != 0)
								v = 0;
							mobility -= v;
						}
					} else if (i == 6 && j == 6) {
						if ((black_pieces & n) != 0) {
							if (wpopr != 0)
								v = 0;
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							if (ipopr != 0)
								v = 0;
							mobility -= v;
						}
					} else {
						if ((black_pieces & n) != 0) {
							mobility += v;
						} else if ((white_pieces & n) != 0) {
							mobility -= v;
						}
					}
					n >>>= 1;
				}
			return mobility;
		}
	}

	@Override
	public String getIdentity() {
		// With the default min_pieces this gives "edge2x.19".
		return "edge2x." + min_pieces;
	}

	/**
	 * Base-3 index of the top edge pattern (edge plus X-squares):
	 * digit 1 for a white piece, 2 for a black piece.
	 */
	private static int getTopEdge(long white_pieces, long black_pieces) {
		// Digits, least significant first: the top row from column 7 (bit 56) to column 0 (bit
		// 63), then X-squares (1,6) at bit 49 and (1,1) at bit 54. Example: white on (0,7) and
		// black on (0,0) gives 1 + 4374 = 4375.
		int row = (white_pieces & (1L << 56)) != 0 ? 1 : 0;
		if ((white_pieces & (1L << 57)) != 0) row += 3;
		if ((white_pieces & (1L << 58)) != 0) row += 9;
		if ((white_pieces & (1L << 59)) != 0) row += 27;
		if ((white_pieces & (1L << 60)) != 0) row += 81;
		if ((white_pieces & (1L << 61)) != 0) row += 243;
		if ((white_pieces & (1L << 62)) != 0) row += 729;
		if ((white_pieces & (1L << 63)) != 0) row += 2187;
		if ((white_pieces & (1L << 49)) != 0) row += 6561;
		if ((white_pieces & (1L << 54)) != 0) row += 19683;

		if ((black_pieces & (1L << 56)) != 0) row += 2;
		if ((black_pieces & (1L << 57)) != 0) row += 6;
		if ((black_pieces & (1L << 58)) != 0) row += 18;
		if ((black_pieces & (1L << 59)) != 0) row += 54;
		if ((black_pieces & (1L << 60)) != 0) row += 162;
		if ((black_pieces & (1L << 61)) != 0) row += 486;
		if ((black_pieces & (1L << 62)) != 0) row += 1458;
		if ((black_pieces & (1L << 63)) != 0) row += 4374;
		if ((black_pieces & (1L << 49)) != 0) row += 13122;
		if ((black_pieces & (1L << 54)) != 0) row += 39366;

		return row;
	}

	/**
	 * Base-3 index of the left edge pattern, encoded like the top edge.
	 */
	private static int getLeftEdge(long white_pieces, long black_pieces) {
		// Digits: the left column, rows 0..7 (bits 63 down to 7 in steps of 8), then X-squares
		// (1,1) at bit 54 and (6,1) at bit 14.
		int row = (white_pieces & (1L << 63)) != 0 ? 1 : 0;
		if ((white_pieces & (1L << 55)) != 0) row += 3;
		if ((white_pieces & (1L << 47)) != 0) row += 9;
		if ((white_pieces & (1L << 39)) != 0) row += 27;
		if ((white_pieces & (1L << 31)) != 0) row += 81;
		if ((white_pieces & (1L << 23)) != 0) row += 243;
		if ((white_pieces & (1L << 15)) != 0) row += 729;
		if ((white_pieces & (1L << 7)) != 0) row += 2187;
		if ((white_pieces & (1L << 54)) != 0) row += 6561;
		if ((white_pieces & (1L << 14)) != 0) row += 19683;

		if ((black_pieces & (1L << 63)) != 0) row += 2;
		if ((black_pieces & (1L << 55)) != 0) row += 6;
		if ((black_pieces & (1L << 47)) != 0) row += 18;
		if ((black_pieces & (1L << 39)) != 0) row += 54;
		if ((black_pieces & (1L << 31)) != 0) row += 162;
		if ((black_pieces & (1L << 23)) != 0) row += 486;
		if ((black_pieces & (1L << 15)) != 0) row += 1458;
		if ((black_pieces & (1L << 7)) != 0) row += 4374;
		if ((black_pieces & (1L << 54)) != 0) row += 13122;
		if ((black_pieces & (1L << 14)) != 0) row += 39366;

		return row;
	}

	/**
	 * Base-3 index of the right edge pattern, encoded like the top edge.
	 */
	private static int getRightEdge(long white_pieces, long black_pieces) {
		// Digits: the right column, rows 0..7 (bits 56 down to 0), then X-squares (1,6) at bit 49
		// and (6,6) at bit 9.
		int row = (white_pieces & (1L << 56)) != 0 ? 1 : 0;
		if ((white_pieces & (1L << 48)) != 0) row += 3;
		if ((white_pieces & (1L << 40)) != 0) row += 9;
		if ((white_pieces & (1L << 32)) != 0) row += 27;
		if ((white_pieces & (1L << 24)) != 0) row += 81;
		if ((white_pieces & (1L << 16)) != 0) row += 243;
		if ((white_pieces & (1L << 8)) != 0) row += 729;
		if ((white_pieces & (1L)) != 0) row += 2187;
		if ((white_pieces & (1L << 49)) != 0) row += 6561;
		if ((white_pieces & (1L << 9)) != 0) row += 19683;

		if ((black_pieces & (1L << 56)) != 0) row += 2;
		if ((black_pieces & (1L << 48)) != 0) row += 6;
		if ((black_pieces & (1L << 40)) != 0) row += 18;
		if ((black_pieces & (1L << 32)) != 0) row += 54;
		if ((black_pieces & (1L << 24)) != 0) row += 162;
		if ((black_pieces & (1L << 16)) != 0) row += 486;
		if ((black_pieces & (1L << 8)) != 0) row += 1458;
		if ((black_pieces & (1L)) != 0) row += 4374;
		if ((black_pieces & (1L << 49)) != 0) row += 13122;
		if ((black_pieces & (1L << 9)) != 0) row += 39366;

		return row;
	}

	/**
	 * Base-3 index of the bottom edge pattern, encoded like the top edge.
	 */
	private static int getBottomEdge(long white_pieces, long black_pieces) {
		// Digits: the bottom row from column 7 (bit 0) to column 0 (bit 7), then X-squares (6,6)
		// at bit 9 and (6,1) at bit 14.
		int row = (white_pieces & (1L)) != 0 ? 1 : 0;
		if ((white_pieces & (1L << 1)) != 0) row += 3;
		if ((white_pieces & (1L << 2)) != 0) row += 9;
		if ((white_pieces & (1L << 3)) != 0) row += 27;
		if ((white_pieces & (1L << 4)) != 0) row += 81;
		if ((white_pieces & (1L << 5)) != 0) row += 243;
		if ((white_pieces & (1L << 6)) != 0) row += 729;
		if ((white_pieces & (1L << 7)) != 0) row += 2187;
		if ((white_pieces & (1L << 9)) != 0) row += 6561;
		if ((white_pieces & (1L << 14)) != 0) row += 19683;

		if ((black_pieces & (1L)) != 0) row += 2;
		if ((black_pieces & (1L << 1)) != 0) row += 6;
		if ((black_pieces & (1L << 2)) != 0) row += 18;
		if ((black_pieces & (1L << 3)) != 0) row += 54;
		if ((black_pieces & (1L << 4)) != 0) row += 162;
		if ((black_pieces & (1L << 5)) != 0) row += 486;
		if ((black_pieces & (1L << 6)) != 0) row += 1458;
		if ((black_pieces & (1L << 7)) != 0) row += 4374;
		if ((black_pieces & (1L << 9)) != 0) row += 13122;
		if ((black_pieces & (1L << 14)) != 0) row += 39366;

		return row;
	}
}
