/*
 * Scores Reversi positions held as two 64-bit disc masks, one per side. applyMove plays a single
 * square and leaves the two resulting boards in shared fields, which each caller reads at once and
 * swaps to give the turn to the other side. searchRoot orders the moves by a weight and then, like
 * negamax, finds a value under a cutoff bound, scoring leaves with an evaluator or with the disc
 * difference of a greedy playout. evaluatePosition and estimateMoves instead fill a scores array
 * with per-mille win, draw and loss shares from averaged moves and playouts, while evaluateOutcome
 * and evaluateBranch alternate averaged and best-move choices to the end of the game.
 */
package app.reversi.search;

import java.util.Arrays;
import java.util.Random;

import wellefen.reversi.engine.TKind;

/**
 * Bitboard Reversi search: each side is a 64-bit mask, and every mask2 goes through applyMove,
 * which leaves its result in ownBits and opponentBits, so those two fields must be read right
 * after the call that set them and before the next one.
 */
public class ReversiSearch {


  /**
   * Board of the side that just moved, as left by the latest applyMove: it includes the flips and
   * the placed disc when the move was legal, and equals the mine argument when it was not.
   */
  private long ownBits;
  /**
   * The other side's board after that same call, with the flipped discs removed; recursive
   * searches pass both fields straight on as arguments, so they are read before the callee's own
   * applyMove calls overwrite them.
   */
  private long opponentBits;

  // Bit k of a mask stands for the square (7 - k / 8, 7 - k % 8), so the scan
  // runs from the last square back to the first.
  private int endgameDiff(long mine, long theirs) {
    // Set when one side has no move; a move clears it, and a second pass in a row ends the
    // playout.
    boolean passed = false;
    // Flips on every change of side, for moves and passes alike, so at the end it tells whether
    // mine and theirs are swapped relative to the arguments.
    int turn = 0;
    while (true) {
      long filled = mine | theirs;
      boolean moved = false;
      for (long mask = 0x1; mask != 0; mask <<= 1) {
        if ((filled & mask) == 0) {
          // Only the first legal square in scan order is played, so the playout is fixed for a
          // given position.
          if (applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                  7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs) != 0) {
            moved = true;
            break;
          }
        }
      }
      if (moved) {
        // applyMove left the mover's board in ownBits, so this swap makes the other side the next
        // to move.
        mine = opponentBits;
        theirs = ownBits;
        passed = false;
        turn ^= 1;
        continue;
      }
      if (passed) {
        break;
      } else {
        passed = true;
        turn ^= 1;
        long temp = mine;
        mine = theirs;
        theirs = temp;
      }
    }
    // The swaps are undone so the result is the first argument's disc count minus the second's;
    // e.g. after three side changes turn is 1 and theirs holds the first side, so 40 in theirs and
    // 24 in mine give 16.
    if (turn != 0) {
      return Long.bitCount(theirs) - Long.bitCount(mine);
    } else {
      return Long.bitCount(mine) - Long.bitCount(theirs);
    }
  }

  /**
   * Plays the same first-in-scan-order playout as endgameDiff but stops as soon as the side to
   * move has no legal move, without giving the other side a turn. winIdx and loseIdx are swapped
   * on every move so winIdx names the side now in mine; the result is that index if mine ends with
   * more discs, 0 on a tie, else loseIdx.
   */
  private int endgameWinner(long mine, long theirs, int winIdx, int loseIdx) {
    label:
    while (true) {
      long filled = mine | theirs;
      for (long mask = 0x1; mask != 0; mask <<= 1) {
        if ((filled & mask) == 0) {
          if (applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                  7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs) != 0)
          {
            mine = opponentBits;
            theirs = ownBits;
            int temp = winIdx;
            winIdx = loseIdx;
            loseIdx = temp;
            // The scan restarts from the first square for the new side; falling out of the for
            // loop means no legal move was found.
            continue label;
          }
        }
      }
      break;
    }
    int mineCount = Long.bitCount(mine), theirsCount = Long.bitCount(theirs);
    if (mineCount > theirsCount) {
      return winIdx;
    } else if (mineCount == theirsCount) {
      return 0;
    } else {
      return loseIdx;
    }
  }

  /**
   * Same end rule and index swapping as endgameWinner, but each turn plays one legal move chosen
   * uniformly at random.
   */
  private int randomPlayout(long mine, long theirs,
                            int winIdx, int loseIdx, Random rng) {
    while (true) {
      long filled = mine | theirs;
      int moves = 0;
      long newMine = 0;
      long newTheirs = 0;
      for (long mask = 0x1; mask != 0; mask <<= 1) {
        if ((filled & mask) == 0) {
          if (applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                  7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs) != 0)
          {
            if (moves == 0) {
              moves = 1;
              // The boards are copied here because the next applyMove in the scan overwrites the
              // fields.
              newMine = opponentBits;
              newTheirs = ownBits;
            } else {
              ++moves;
              // The k-th legal move replaces the kept one with chance 1/k, so with three moves
              // each ends up kept with 1/3 (the second survives as 1/2 times 2/3).
              if (rng.nextInt(moves) == 0) {
                newMine = opponentBits;
                newTheirs = ownBits;
              }
            }
          }
        }
      }
      if (moves > 0) {
        mine = newMine;
        theirs = newTheirs;
        int temp = winIdx; winIdx = loseIdx; loseIdx = temp;
      } else {
        break;
      }
    }
    int mineCount = Long.bitCount(mine), theirsCount = Long.bitCount(theirs);
    if (mineCount > theirsCount) {
      return winIdx;
    } else if (mineCount == theirsCount) {
      return 0;
    } else {
      return loseIdx;
    }
  }

  /**
   * Orders BoardState entries by weight, highest first, for the sort in searchRoot.
   */
  private static int compareWeight(BoardState first, BoardState second) {
    return second.weight - first.weight;
  }

  // Replies are scored from the opponent's side; the smallest one, negated, is the value here.
  private int negamax(int level, StatsStore strategy, long mine, long theirs, int alpha, boolean passed, boolean discard, boolean turn) {
    // lowest is the best reply value found so far from the opponent's side; while it is
    // Integer.MAX_VALUE no reply has been scored.
    int gain, lowest = Integer.MAX_VALUE;
    long filled = mine | theirs;
    int mineCount = Long.bitCount(mine), theirsCount = Long.bitCount(theirs);
    boolean moved = false;
    for (long mask = 0x1; mask != 0; mask <<= 1) {
      if ((filled & mask) == 0) {
        if ((gain = applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs)) != 0) {
          moved = true;
          // gain is 2f + 1 for f flipped discs, so the mover gains f + 1 and the opponent loses f;
          // e.g. gain 7 means 3 flips and 10 against 12 becomes 14 against 9.
          int newMine = mineCount + (gain + 1) / 2;
          int newTheirs = theirsCount + (1 - gain) / 2;
          int t;
          if (newMine == 0) {
            t = Integer.MAX_VALUE;
          } else if (newTheirs == 0) {
            t = -Integer.MAX_VALUE;
          } else if (newMine + newTheirs == 64) {
            if (newMine > newTheirs) {
              t = -Integer.MAX_VALUE;
            } else if (newMine == newTheirs) {
              t = 0;
            } else {
              t = Integer.MAX_VALUE;
            }
          } else if (level > 1) {
            // The child is searched for the opponent, with lowest as its bound.
            t = negamax(level - 1, strategy, opponentBits, ownBits,
                    lowest, false, discard, !turn);
          } else if (strategy != null) {
            // At the last level the evaluator's value is used as t unchanged, as searchRoot does
            // through its negated weight.
            t = strategy.evaluate(ownBits, opponentBits, newMine + newTheirs, newMine - newTheirs);
          } else {
            // Without an evaluator the leaf runs the greedy playout, scored as the disc difference
            // for the opponent, who moves next.
            t = endgameDiff(opponentBits, ownBits);
          }
          lowest = Math.min(lowest, t);
          // -lowest can only grow as more replies are seen, and the caller takes the minimum over
          // its moves, so once this value exceeds the caller's alpha it cannot be chosen; e.g.
          // with alpha 5, a reply of -7 returns 7 at once.
          if (alpha < -lowest) {
            return -lowest;
          }
        }
      }
    }
    if (!moved) {
      // passed marks that the opponent has just passed; a second pass ends the game, and the disc
      // count decides it.
      if (passed) {
        if (mineCount > theirsCount) {
          return Integer.MAX_VALUE;
        } else if (mineCount == theirsCount) {
          return 0;
        } else {
          return -Integer.MAX_VALUE;
        }
      }
      // Passing: the same depth is searched with the sides swapped, and passed is set so that a
      // second pass ends the game.
      lowest = negamax(level, strategy, theirs, mine, lowest,
              true, discard, !turn);
    }
    // The opponent's best reply, negated, is this side's value; after a pass lowest already holds
    // the opponent's value from the same-depth search.
    return -lowest;
  }

  /**
   * Accessors for the boards left by the latest applyMove.
   */
  public long getOpponentBits() {
    return opponentBits;
  }

  public long getOwnBits() {
    return ownBits;
  }

  // Plays at (col, row) for mine and stores the resulting boards in ownBits and
  // opponentBits; returns 2 * flipped + 1, or 0 if nothing is flipped.
  public final int applyMove(int col, int row, long mine, long theirs) {
    // Square index col * 8 + row; its disc is bit 63 - next, so col 0, row 0 is the top bit.
    int next = (col << 3) + row;
    int cx, cy, gain = 0;

    cy = 8 - (col + 1);
    // One step toward a higher col is a shift of 8 to the right; cy = 7 - col bounds the walk, so
    // the first mask2 never runs past the edge of the board.
    long mask2 = 0x1L << (63 - next - 8);
    // Counts consecutive opponent discs; the walk ends on the first square that is not the
    // opponent's or after cy steps.
    for (cx = 0; cx < cy; ++cx, mask2 >>>= 8) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    // Flip only when at least one opponent disc was passed, the walk stopped before cy steps and
    // the stopping square is the mover's; e.g. col 2 with opponent discs at cols 3 and 4 and the
    // mover at col 5 gives cx 2.
    if ((cx != 0) && (cx != cy) && ((mine & mask2) != 0)) {
      gain += cx;
      // Walks back toward the placed square, flipping each of the cx discs.
      for (; cx > 0; --cx) {
        mask2 <<= 8;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    // The same walk toward lower col: shifts go left and at most col steps fit.
    cy = col;
    mask2 = 0x1L << (63 - next + 8);
    for (cx = 0; cx < cy; ++cx, mask2 <<= 8) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    if ((cx != 0) && (cx != cy) && ((mine & mask2) != 0)) {
      gain += cx;
      for (; cx > 0; --cx) {
        mask2 >>>= 8;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    // Along the row axis one step is a single bit, with 7 - row steps toward higher row and row
    // steps toward lower.
    cy = 8 - (row + 1);
    mask2 = 0x1L << (63 - next - 1);
    for (cx = 0; cx < cy; ++cx, mask2 >>>= 1) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    if ((cx != 0) && (cx != cy) && ((mine & mask2) != 0)) {
      gain += cx;
      for (; cx > 0; --cx) {
        mask2 <<= 1;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    cy = row;
    mask2 = 0x1L << (63 - next + 1);
    for (cx = 0; cx < cy; ++cx, mask2 <<= 1) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    if ((cx != 0) && (cx != cy) && ((mine & mask2) != 0)) {
      gain += cx;
      for (; cx > 0; --cx) {
        mask2 >>>= 1;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    // A 9-bit step moves col and row up by one, and the step limit is the smaller distance to the
    // two edges; e.g. col 5, row 2 allows min(2, 5) = 2 steps.
    cx = 8 - (col + 1);
    cy = 8 - (row + 1);
    cx = Math.min(cx, cy);
    mask2 = 0x1L << (63 - next - 8 - 1);
    for (cy = 0; cy < cx; ++cy, mask2 >>>= 9) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    if ((cy != 0) && (cy != cx) && ((mine & mask2) != 0)) {
      gain += cy;
      for (; cy > 0; --cy) {
        mask2 <<= 9;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    // Higher col and lower row: 7-bit steps, bounded by min(7 - col, row).
    cx = 8 - (col + 1);
    cy = row;
    cx = Math.min(cx, cy);
    mask2 = 0x1L << (63 - next - 8 + 1);
    for (cy = 0; cy < cx; ++cy, mask2 >>>= 7) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    if ((cy != 0) && (cy != cx) && ((mine & mask2) != 0)) {
      gain += cy;
      for (; cy > 0; --cy) {
        mask2 <<= 7;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    cx = col;
    cy = 8 - (row + 1);
    cx = Math.min(cx, cy);
    mask2 = 0x1L << (63 - next + 8 - 1);
    for (cy = 0; cy < cx; ++cy, mask2 <<= 7) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    if ((cy != 0) && (cy != cx) && ((mine & mask2) != 0)) {
      gain += cy;
      for (; cy > 0; --cy) {
        mask2 >>>= 7;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    cx = col;
    cy = row;
    cx = Math.min(cx, cy);
    mask2 = 0x1L << (63 - next + 8 + 1);
    for (cy = 0; cy < cx; ++cy, mask2 <<= 9) {
      if ((theirs & mask2) == 0) {
        break;
      }
    }
    if ((cy != 0) && (cy != cx) && ((mine & mask2) != 0)) {
      gain += cy;
      for (; cy > 0; --cy) {
        mask2 >>>= 9;
        mine |= mask2;
        theirs &= ~mask2;
      }
    }

    // The placed disc is added only for a legal move, so a call that flips nothing leaves both
    // boards as given; e.g. 3 flipped discs return 7.
    if (gain != 0) {
      mine |= 0x01L << 63 - next;
      gain = 1 + 2 * gain;
    }

    // These writes replace the previous result, so callers must copy or pass them on before
    // calling again.
    ownBits = mine;
    this.opponentBits = theirs;
    return gain;
  }

  /**
   * Mine picks the move whose reply, averaged by evaluateOutcome for the other side, gives mine
   * the most wins plus draws, and that move's shares are written into scores.
   */
  private void evaluateBranch(int[] scores,
                              long mine, long theirs,
                              boolean passed,
                              int playerIdx, int opponentIdx) {
    int moves = 0;
    long filled = mine | theirs;
    // bestSum starts at 0, so a move is kept only when its wins plus draws exceed every earlier
    // one; if none scores above 0, mine's and the draw share stay 0 and the other side gets all
    // 1000.
    int bestPlayer = 0, bestCenter = 0, bestSum = 0;
    for (long mask = 0x1; mask != 0; mask <<= 1) {
      if ((filled & mask) == 0) {
        if (applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs) != 0)
        {
          ++moves;
          int mineCount = Long.bitCount(ownBits);
          int theirsCount = Long.bitCount(opponentBits);
          if (mineCount + theirsCount != 64 && mineCount != 0 && theirsCount != 0) {
            evaluateOutcome(scores, opponentBits, ownBits, false, opponentIdx, playerIdx);
            int sum = scores[playerIdx] + scores[0];
            // 1000 cannot be beaten, so the scan stops and the shares evaluateOutcome left in
            // scores are the result.
            if (sum == 1000) {
              return;
            }
            if (bestSum < sum) {
              bestPlayer = scores[playerIdx];
              bestCenter = scores[0];
              bestSum = sum;
            }
          } else {
            // A move that ends the game with mine ahead is a certain win and is taken at once.
            if (mineCount > theirsCount) {
              scores[playerIdx] = 1000;
              scores[0] = 0;
              scores[opponentIdx] = 0;
              return;
            }
            if (mineCount == theirsCount) {
              bestCenter = 1000;
            }
          }
        }
      }
    }
    if (moves == 0) {
      // Mine must pass: the other side moves next, still averaged by evaluateOutcome, with passed
      // set so a second pass ends the game.
      if (!passed) {
        evaluateOutcome(scores, theirs, mine, true, opponentIdx, playerIdx);
        return;
      }
      int mineCount = Long.bitCount(mine);
      int theirsCount = Long.bitCount(theirs);
      if (mineCount > theirsCount) {
        bestPlayer = 1000;
      } else if (mineCount == theirsCount) {
        bestCenter = 1000;
      }
    }
    scores[playerIdx] = bestPlayer;
    scores[0] = bestCenter;
    scores[opponentIdx] = 1000 - bestPlayer - bestCenter;
  }

  // scores[0] holds the draw share; the three shares add up to 1000.
  public final void evaluateOutcome(int[] scores,
                                     long mine, long theirs,
                                     boolean passed,
                                     int playerIdx, int opponentIdx) {
    // Every legal move of mine counts equally, its shares taken from the final disc count or from
    // evaluateBranch for the other side; roles stay with the sides across passes, and there is no
    // depth bound, so the recursion runs to the end of the game.
    int moves = 0;
    long filled = mine | theirs;
    int sumPlayer = 0, sumCenter = 0;
    for (long mask = 0x1; mask != 0; mask <<= 1) {
      if ((filled & mask) == 0) {
        if (applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs) != 0)
        {
          ++moves;
          int mineCount = Long.bitCount(ownBits);
          int theirsCount = Long.bitCount(opponentBits);
          // A final position after the move adds 1000 to mine's sum or the draw sum; a loss adds
          // nothing and ends up in the remainder.
          if (mineCount + theirsCount == 64 || mineCount == 0 || theirsCount == 0) {
            if (mineCount > theirsCount) {
              sumPlayer += 1000;
            } else if (mineCount == theirsCount) {
              sumCenter += 1000;
            }
          } else {
            evaluateBranch(scores, opponentBits, ownBits, false, opponentIdx, playerIdx);
            // scores is evaluateBranch's return channel and is read here before the next move's
            // call overwrites it.
            sumPlayer += scores[playerIdx];
            sumCenter += scores[0];
          }
        }
      }
    }
    if (moves == 0) {
      if (passed) {
        int mineCount = Long.bitCount(mine);
        int theirsCount = Long.bitCount(theirs);
        if (mineCount > theirsCount) {
          scores[playerIdx] = 1000;
          scores[0] = 0;
          scores[opponentIdx] = 0;
        } else if (mineCount == theirsCount) {
          scores[playerIdx] = 0;
          scores[0] = 1000;
          scores[opponentIdx] = 0;
        } else {
          scores[playerIdx] = 0;
          scores[0] = 0;
          scores[opponentIdx] = 1000;
        }
      } else {
        // Mine passes, and the other side, which picks its best move, goes next with passed set.
        evaluateBranch(scores, theirs, mine, true, opponentIdx, playerIdx);
      }
    } else {
      // Integer division truncates and the other side gets the remainder; e.g. three moves worth
      // 1000, 0 and 0 for mine give 333, draws 0, other side 667.
      scores[playerIdx] = sumPlayer / moves;
      scores[0] = sumCenter / moves;
      scores[opponentIdx] = 1000 - scores[playerIdx]  - scores[0];
    }
  }

  public final void evaluatePosition(int depth, int[] scores,
                                     TKind turn,
                                     long[] bits, Random rng) {
    // bits[0] is the board of TKind.black and bits[1] the other; the side to move gets index 1 in
    // scores and its opponent index 2, with draws at 0.
    long mine = bits[(turn == TKind.black) ? 0 : 1];
    long theirs = bits[(turn == TKind.black) ? 1 : 0];
    estimateMoves(depth, scores, mine, theirs,
            false, 1, 2, rng);
  }

  /**
   * Averages over every legal move for depth plies, then finishes each line with a playout, the
   * greedy endgameWinner when rng is null and randomPlayout otherwise, scoring 1000 for each win
   * or draw.
   */
  private void estimateMoves(int depth, int[] scores,
                             long mine, long theirs,
                             boolean passed,
                             int playerIdx, int opponentIdx,
                             Random rng) {
    int moves = 0;
    int level = depth - 1;
    long filled = mine | theirs;
    int sumPlayer = 0, sumCenter = 0;
    for (long mask = 0x1; mask != 0; mask <<= 1) {
      if ((filled & mask) == 0) {
        if (applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs) != 0)
        {
          ++moves;
          if (level > 0) {
            estimateMoves(level, scores, opponentBits, ownBits,
                    false, opponentIdx, playerIdx, rng);
            sumPlayer += scores[playerIdx];
            sumCenter += scores[0];
          } else {
            int winner;
            if (rng == null) {
              // After this move the opponent is the side to move, so its index goes first as
              // winIdx.
              winner = endgameWinner(opponentBits, ownBits, opponentIdx, playerIdx);
            } else {
              winner = randomPlayout(opponentBits, ownBits, opponentIdx, playerIdx, rng);
            }
            if (winner == playerIdx) {
              sumPlayer += 1000;
            } else if (winner == 0) {
              sumCenter += 1000;
            }
          }
        }
      }
    }
    if (moves == 0) {
      if (passed) {
        int mineCount = Long.bitCount(mine);
        int theirsCount = Long.bitCount(theirs);
        if (mineCount > theirsCount) {
          scores[playerIdx] = 1000;
          scores[0] = 0;
          scores[opponentIdx] = 0;
        } else if (mineCount == theirsCount) {
          scores[playerIdx] = 0;
          scores[0] = 1000;
          scores[opponentIdx] = 0;
        } else {
          scores[playerIdx] = 0;
          scores[0] = 0;
          scores[opponentIdx] = 1000;
        }
      } else {
        // A pass uses up a ply, since level rather than depth is passed on.
        estimateMoves(level, scores, theirs, mine, true,
                opponentIdx, playerIdx, rng);
      }
    } else {
      scores[playerIdx] = sumPlayer / moves;
      scores[0] = sumCenter / moves;
      scores[opponentIdx] = 1000 - scores[playerIdx] - scores[0];
    }
  }

  /**
   * Gives the same kind of value as negamax, but first collects every legal move with its
   * resulting boards and a weight, then searches them from the highest weight down so the likely
   * best moves come first and cutoffs come sooner.
   */
  public final int searchRoot(int level, StatsStore strategy,
                              long mine, long theirs,
                              int alpha, boolean passed, boolean discard, boolean turn) {
    int gain, weight, candidateCount = 0;
    long filled = mine | theirs;
    int newTheirs, newMine;
    int mineCount = Long.bitCount(mine), theirsCount = Long.bitCount(theirs);
    // The boards are copied into BoardState because each later applyMove overwrites ownBits and
    // opponentBits.
    BoardState[] candidates = new BoardState[32];
    for (long mask = 0x1; mask != 0; mask <<= 1) {
      if ((filled & mask) == 0) {
        if ((gain = applyMove(7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                7 - (Long.numberOfTrailingZeros(mask) & 7), mine, theirs)) != 0) {
          // Disc counts after the move, as in negamax.
          newMine = mineCount + (gain + 1) / 2;
          newTheirs = theirsCount + (1 - gain) / 2;
          if (strategy != null) {
            // The evaluator's value is negated so that sorting highest-first searches first the
            // moves it scores lowest; without an evaluator the weight is the mover's disc lead
            // after the move.
            weight = -strategy.evaluate(ownBits, opponentBits, newMine + newTheirs, newMine - newTheirs);
          } else {
            weight = newMine - newTheirs;
          }
          candidates[candidateCount] =
                  new BoardState(
                          ownBits,
                          opponentBits,
                          7 - (Long.numberOfTrailingZeros(mask) >>> 3),
                          7 - (Long.numberOfTrailingZeros(mask) & 7),
                          weight);
          ++candidateCount;
        }
      }
    }
    Arrays.sort(candidates, 0, candidateCount, ReversiSearch::compareWeight);
    int best = Integer.MAX_VALUE;
    for (int i = 0; i < candidateCount; ++i) {
      int playerCount = Long.bitCount(candidates[i].playerBits);
      int opponentCount = Long.bitCount(candidates[i].opponentBits);
      int t;
      if (playerCount == 0) {
        t = Integer.MAX_VALUE;
      } else if (opponentCount == 0) {
        t = -Integer.MAX_VALUE;
      } else if (playerCount + opponentCount == 64) {
        if (playerCount > opponentCount) {
          t = -Integer.MAX_VALUE;
        } else if (playerCount == opponentCount) {
          t = 0;
        } else {
          t = Integer.MAX_VALUE;
        }
      } else if (level > 1) {
        t = negamax(level - 1, strategy, candidates[i].opponentBits, candidates[i].playerBits,
                best, false, discard, !turn);
      } else if (strategy != null) {
        // At the last level the stored weight is reused, with its negation undone, instead of
        // calling the evaluator again.
        t = -candidates[i].weight;
      } else {
        t = endgameDiff(candidates[i].opponentBits, candidates[i].playerBits);
      }
      best = Math.min(best, t);
      // Same cutoff as in negamax, with best as the lowest reply value found so far.
      if (alpha < -best) {
        return -best;
      }
    }
    if (candidateCount == 0) {
      if (passed) {
        if (mineCount > theirsCount) {
          return Integer.MAX_VALUE;
        } else if (mineCount == theirsCount) {
          return 0;
        } else {
          return -Integer.MAX_VALUE;
        }
      }
      // No legal move and no earlier pass: the opponent is searched at the same level with passed
      // set.
      best = negamax(level, strategy, theirs, mine, best,
              true, discard, !turn);
    }
    return -best;
  }

}
