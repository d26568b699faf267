/*
 * Chooses which tile a domino player lays and keeps bookkeeping between turns. reset, advance,
 * settle, applyMove and removePiece keep counters of pip values and sort the tiles missing from
 * the hand into pending, placed and settled lists as the board ends change. bestMove copies that
 * state into working lists and runs a bounded recursive search. In it, scoreCandidate, scoreReply
 * and bestAnswer call one another, each changing the working ends and lists and restoring them
 * before it returns.
 */
import java.util.Vector;

public class MoveSearch {

    Vector hand = null;
    Vector placed = new Vector(14);
    Vector pending = new Vector(28);
    Vector settled = new Vector(28);
    Vector tentative = new Vector(14);
    int tentativeDepth = 0;
    int remaining = 0;
    DominoTrain board = null;
    int moveCount = 0;
    int lastSide = 0;
    /**
     * Indexed by pip value 0 to 6: countTo counts pips on the seven dealt tiles, countFrom counts
     * pips on tiles removed or played; a double adds one, not two.
     */
    int[] countFrom = new int[7];
    int[] countTo = new int[7];
    Vector candidates = new Vector(28);
    Vector snapshot = new Vector(28);
    Vector frontier = new Vector(28);
    Vector reserved = new Vector(28);
    int depthLimit = 0;
    int leftEnd = -1;
    int rightEnd = -1;

    public void reset(DominoTrain g, Vector list, Vector pool) {
        board = g;
        hand = list;
        placed.removeAllElements();
        pending.removeAllElements();
        settled.removeAllElements();
        remaining = 7;
        tentative.removeAllElements();
        tentativeDepth = 0;

        for (int i = 0; i < 7; i++) {
            countFrom[i] = 0;
            countTo[i] = 0;
        }

        // Assumes the first seven entries of hand are the tiles dealt.
        for (int i = 0; i < 7; i++) {
            Domino d = (Domino) hand.elementAt(i);
            countTo[d.leftPip]++;

            if (d.leftPip != d.rightPip) {
                countTo[d.rightPip]++;
            }
        }

        // Every pool tile missing from hand starts out pending.
        for (int i = 0; i < pool.size(); i++) {
            Domino d = (Domino) pool.elementAt(i);
            int idx = hand.indexOf(d);
            if (idx == -1) {
                pending.addElement(d);
            }
        }
    }

    /**
     * Raises remaining and tentativeDepth and re-sorts pending tiles. It then sends placed tiles
     * that no longer touch an end back to pending, recording them in tentative so that a directly
     * following applyMove can drop them.
     */
    public void advance() {
        remaining++;
        tentativeDepth++;

        settle();

        for (int i = 0; i < placed.size(); i++) {
            Domino d = (Domino) placed.elementAt(i);
            if (!board.touchesEnd(d)) {
                placed.removeElement(d);
                pending.addElement(d);
                tentative.addElement(d);
                // Steps back one index because removeElement shifts later tiles left; without it
                // the next tile would be skipped.
                i--;
            }
        }
    }

    public void settle() {
        for (int i = 0; i < pending.size(); i++) {
            Domino d = (Domino) pending.elementAt(i);
            if (board.touchesEnd(d)) {
                pending.removeElement(d);
                placed.addElement(d);
                i--;
            }
        }
        // When pending plus settled equals remaining, every pending tile moves to settled; e.g.
        // remaining 5 with 3 settled and 2 pending moves both.
        if (pending.size() + settled.size() == remaining) {
            for (int i = 0; i < pending.size(); i++) {
                Domino d = (Domino) pending.elementAt(i);
                settled.addElement(d);
                pending.removeElement(d);
                i--;
            }
        }
    }

    public void removePiece(Domino d, int side) {
        countFrom[d.leftPip]++;
        if (d.rightPip != d.leftPip) {
            countFrom[d.rightPip]++;
        }
        countTo[d.leftPip]--;
        if (d.rightPip != d.leftPip) {
            countTo[d.rightPip]--;
        }
        hand.removeElement(d);
    }

    public void applyMove(Domino d, int side) {
        countFrom[d.leftPip]++;
        if (d.rightPip != d.leftPip) {
            countFrom[d.rightPip]++;
        }
        remaining--;
        lastSide = side;
        pending.removeElement(d);
        placed.removeElement(d);

        // Tiles recorded in tentative leave pending only when exactly one advance came since the
        // last applyMove; the depth returns to zero either way.
        if (tentativeDepth == 1) {
            for (int i = 0; i < tentative.size(); i++) {
                Domino pd = (Domino) tentative.elementAt(i);
                pending.removeElement(pd);
            }
            tentative.removeAllElements();
        }

        tentativeDepth = 0;
    }

    private void copyVector(Vector src, Vector dst) {
        dst.removeAllElements();
        int sz = src.size();
        for (int i = 0; i < sz; i++) {
            dst.addElement(src.elementAt(i));
        }
    }

    /**
     * At least one hand tile flagged placed must fit an end, since with no moves firstElement
     * throws. A lone move is returned without scoring; otherwise the highest positive score wins,
     * a tie goes to a move on lastSide, and with no score above zero the first move is used.
     */
    public TileSlot bestMove() {
        int poolSize = hand.size();
        Vector playables = new Vector(poolSize);
        for (int i = 0; i < poolSize; i++) {
            Domino d = (Domino) hand.elementAt(i);
            if (d.placed) {
                playables.addElement(d);
            }
        }

        Vector moves = new Vector(2 * poolSize);

        for (int i = 0; i < playables.size(); i++) {
            Domino d = (Domino) playables.elementAt(i);
            if (d.leftPip == board.leftEnd || d.rightPip == board.leftEnd) {
                moves.addElement(new TileSlot(d, 1));
            }

            // Side 2 is offered only when the ends differ, so a tile is not listed twice for the
            // same number.
            if (board.leftEnd != board.rightEnd
                    && (d.leftPip == board.rightEnd || d.rightPip == board.rightEnd)) {
                moves.addElement(new TileSlot(d, 2));
            }
        }

        copyVector(hand, candidates);
        copyVector(placed, snapshot);
        copyVector(pending, frontier);
        copyVector(settled, reserved);
        depthLimit = remaining;
        leftEnd = board.leftEnd;
        rightEnd = board.rightEnd;

        TileSlot best = null;
        int moveCount = moves.size();
        if (moveCount > 1) {
            int bestScore = 0;
            for (int i = 0; i < moveCount; i++) {
                TileSlot ts = (TileSlot) moves.elementAt(i);
                int score = scoreCandidate(ts, 0);

                if (score > bestScore) {
                    best = ts;
                    bestScore = score;
                } else if (score == bestScore && score > 0
                        && ts.side == lastSide
                        && best.side != lastSide) {
                    best = ts;
                }
            }
        }

        if (best == null) {
            best = (TileSlot) moves.firstElement();
        }

        return best;
    }

    /**
     * Scores laying ts from the working state as its pip sum, plus 12 for a double or 2 for
     * lastSide, minus the weighted average reply. Depth rises by two per round through scoreReply
     * and bestAnswer, so rounds at 0, 2, 4 and 6 are scored and depth 8 returns 1; a tile that is
     * the only candidate left scores 100.
     */
    private int scoreCandidate(TileSlot ts, int depth) {
        if (depth >= 8) {
            return 1;
        }
        if (candidates.size() == 1) {
            return 100;
        }

        int score = 0;
        score = ts.tile.pipSum();
        if (ts.tile.isDouble()) {
            score += 12;
        } else if (ts.side == lastSide) {
            score += 2;
        }

        candidates.removeElement(ts.tile);
        int savedLeft = leftEnd;
        int savedRight = rightEnd;

        // The new working end is the tile's other pip; e.g. leftEnd 3 and tile 3|5 on side 1 make
        // leftEnd 5.
        if (ts.side == 1) {
            if (ts.tile.leftPip == leftEnd) {
                leftEnd = ts.tile.rightPip;
            } else {
                leftEnd = ts.tile.leftPip;
            }
        } else {
            if (ts.tile.leftPip == rightEnd) {
                rightEnd = ts.tile.rightPip;
            } else {
                rightEnd = ts.tile.leftPip;
            }
        }

        int compensation = 0;
        int reservedCount = reserved.size();
        int frontierCount = frontier.size();
        int frontierWeight = 0;

        if (frontierCount > 0) {
            // Reserved tiles weigh 100 each and frontier tiles share the rest of depthLimit × 100;
            // e.g. depthLimit 5, one reserved and eight frontier tiles give (5 − 1) × 100 / 8 = 50
            // each.
            frontierWeight = (depthLimit - reservedCount) * 100 / frontierCount;
        }

        // Seven tiles of a double-six set carry each pip value, so when both ends show a value
        // counted seven times in countFrom, no tile can extend either end.
        if (leftEnd == rightEnd && countFrom[leftEnd] == 7) {
            // both ends blocked: compare the pip totals left in play
            int candidatesSum = sumPips(candidates);
            int poolSum = 100 * sumPips(reserved)
                    + frontierWeight * sumPips(frontier);
            // Example: candidates totalling 10 pips, a reserved total of 6 and a frontier total of
            // 20 at weight 50 give poolSum 600 + 1000 = 1600, and 10 < 800 scores 30.
            score = candidatesSum < poolSum / 2 ? 30 : -30;
        } else {
            int totalScore = 0;
            int divisor = 0;

            for (int i = 0; i < reservedCount; i++) {
                Domino d = (Domino) reserved.elementAt(i);
                totalScore += 100 * scoreReply(d, depth + 1);
                divisor += 100;
            }

            for (int i = 0; i < frontierCount; i++) {
                Domino d = (Domino) frontier.elementAt(i);
                totalScore += frontierWeight * scoreReply(d, depth + 1);
                divisor += frontierWeight;
            }

            if (divisor > 0) {
                compensation = totalScore / divisor;
            }

            // A zero average, as when no reserved or frontier tile fits the new ends, earns a
            // 20-point bonus.
            if (compensation == 0) {
                score += 20;
            }

            score -= compensation;
        }

        candidates.addElement(ts.tile);
        leftEnd = savedLeft;
        rightEnd = savedRight;
        return score;
    }

    /**
     * Gives 0 when d fits neither working end and 100 when depthLimit is 1. Otherwise it gives d's
     * pip sum, plus 12 for a double, minus the best answer from candidates once d is laid. The
     * left end is taken whenever d fits it, and d leaves reserved or frontier, with depthLimit one
     * lower, only for the recursive call.
     */
    private int scoreReply(Domino d, int depth) {
        boolean fits = d.leftPip == leftEnd || d.leftPip == rightEnd
                || d.rightPip == leftEnd || d.rightPip == rightEnd;
        if (!fits) {
            return 0;
        }
        if (depthLimit == 1) {
            return 100;
        }

        int score = 0;
        score = d.pipSum();
        if (d.isDouble()) {
            score += 12;
        }

        int savedLeft = leftEnd;
        int savedRight = rightEnd;
        if (d.leftPip == leftEnd || d.rightPip == leftEnd) {
            leftEnd = d.leftPip == leftEnd ? d.rightPip : d.leftPip;
        } else {
            rightEnd = d.leftPip == rightEnd ? d.rightPip : d.leftPip;
        }
        boolean inReserved = reserved.removeElement(d);
        boolean inFrontier = frontier.removeElement(d);

        depthLimit--;
        score -= bestAnswer(depth + 1);

        leftEnd = savedLeft;
        rightEnd = savedRight;
        if (inReserved) {
            reserved.addElement(d);
        }
        if (inFrontier) {
            frontier.addElement(d);
        }
        depthLimit++;

        return score;
    }

    /**
     * Returns -20 when no flagged candidate fits a working end; otherwise the best scoreCandidate
     * value, floored at 0 because bestScore starts there.
     */
    private int bestAnswer(int depth) {
        int poolSize = candidates.size();
        Vector playables = new Vector(poolSize);

        for (int i = 0; i < poolSize; i++) {
            Domino d = (Domino) candidates.elementAt(i);
            if (d.placed) {
                playables.addElement(d);
            }
        }

        Vector moves = new Vector(2 * playables.size());

        for (int i = 0; i < playables.size(); i++) {
            Domino d = (Domino) playables.elementAt(i);
            if (d.leftPip == leftEnd || d.rightPip == leftEnd) {
                moves.addElement(new TileSlot(d, 1));
            }
            if (leftEnd != rightEnd
                    && (d.leftPip == rightEnd || d.rightPip == rightEnd)) {
                moves.addElement(new TileSlot(d, 2));
            }
        }

        int moveCount = moves.size();

        if (moveCount == 0) {
            return -20;
        }

        int bestScore = 0;

        for (int i = 0; i < moveCount; i++) {
            TileSlot ts = (TileSlot) moves.elementAt(i);
            int score = scoreCandidate(ts, depth);
            if (score > bestScore) {
                bestScore = score;
            }
        }

        return bestScore;
    }

    private int sumPips(Vector v) {
        int sz = v.size();
        int sum = 0;
        for (int i = 0; i < sz; i++) {
            Domino d = (Domino) v.elementAt(i);
            sum += d.leftPip + d.rightPip;
        }
        return sum;
    }
}
