import java.util.Vector;

/**
 * Chooses a move for a double-six domino game by scoring each playable tile with a depth limited
 * lookahead.
 */
public class MoveSearch {

    Vector positions = null;
    Vector placed = new Vector(14);
    Vector pending = new Vector(28);
    Vector settled = new Vector(28);
    Vector tentative = new Vector(14);
    int tentativeDepth = 0;
    int remaining = 0;
    DominoTrain graph = null;
    int moveCount = 0;
    int pendingCost = 0;
    /**
     * Per pip value 0 to 6, how many tiles carrying that pip have left the hand (countFrom) or are
     * in it (countTo); doubles count once.
     */
    int[] countFrom = new int[7];
    int[] countTo = new int[7];
    Vector candidates = new Vector(28);
    Vector snapshot = new Vector(28);
    Vector frontier = new Vector(28);
    Vector reserved = new Vector(28);
    int depthLimit = 0;
    int bestNode = -1;
    int bestEnd = -1;

    public void reset(DominoTrain g, Vector list, Vector pool) {
        graph = g;
        positions = list;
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

        // Assumes the first seven entries of positions are the hand.
        for (int i = 0; i < 7; i++) {
            Domino d = (Domino) positions.elementAt(i);
            countTo[d.leftPip]++;

            if (d.leftPip != d.rightPip) {
                countTo[d.rightPip]++;
            }
        }

        // Every pool tile not in the hand starts out pending.
        for (int i = 0; i < pool.size(); i++) {
            Domino d = (Domino) pool.elementAt(i);
            int idx = positions.indexOf(d);
            if (idx == -1) {
                pending.addElement(d);
            }
        }
    }

    public void advance() {
        remaining++;
        tentativeDepth++;

        settle();

        for (int i = 0; i < placed.size(); i++) {
            Domino d = (Domino) placed.elementAt(i);
            if (!graph.touchesEnd(d)) {
                placed.removeElement(d);
                pending.addElement(d);
                tentative.addElement(d);
                i--;
            }
        }
    }

    public void settle() {
        for (int i = 0; i < pending.size(); i++) {
            Domino d = (Domino) pending.elementAt(i);
            if (graph.touchesEnd(d)) {
                pending.removeElement(d);
                placed.addElement(d);
                i--;
            }
        }
        // When the unseen tiles that could be held match remaining, all pending tiles are treated
        // as settled.
        if (pending.size() + settled.size() == remaining) {
            for (int i = 0; i < pending.size(); i++) {
                Domino d = (Domino) pending.elementAt(i);
                settled.addElement(d);
                pending.removeElement(d);
                i--;
            }
        }
    }

    public void removePiece(Domino d, int depth) {
        countFrom[d.leftPip]++;
        if (d.rightPip != d.leftPip) {
            countFrom[d.rightPip]++;
        }
        countTo[d.leftPip]--;
        if (d.rightPip != d.leftPip) {
            countTo[d.rightPip]--;
        }
        positions.removeElement(d);
    }

    public void applyMove(Domino d, int cost) {
        countFrom[d.leftPip]++;
        if (d.rightPip != d.leftPip) {
            countFrom[d.rightPip]++;
        }
        remaining--;
        pendingCost = cost;
        pending.removeElement(d);
        placed.removeElement(d);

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

    public TileSlot bestMove() {
        int poolSize = positions.size();
        Vector playables = new Vector(poolSize);
        for (int i = 0; i < poolSize; i++) {
            Domino d = (Domino) positions.elementAt(i);
            if (d.placed) {
                playables.addElement(d);
            }
        }

        Vector moves = new Vector(2 * poolSize);

        for (int i = 0; i < playables.size(); i++) {
            Domino d = (Domino) playables.elementAt(i);
            if (d.leftPip == graph.leftEnd || d.rightPip == graph.leftEnd) {
                moves.addElement(new TileSlot(d, 1));
            }

            if (graph.leftEnd != graph.rightEnd
                    && (d.leftPip == graph.rightEnd || d.rightPip == graph.rightEnd)) {
                moves.addElement(new TileSlot(d, 2));
            }
        }

        // The lookahead works on copies so scoring never changes the live state.
        copyVector(positions, candidates);
        copyVector(placed, snapshot);
        copyVector(pending, frontier);
        copyVector(settled, reserved);
        depthLimit = remaining;
        bestNode = graph.leftEnd;
        bestEnd = graph.rightEnd;

        TileSlot best = null;
        int moveCount = moves.size();
        // With a single move there is nothing to score; the first move is returned directly, and
        // an empty move list throws.
        if (moveCount > 1) {
            int bestScore = 0;
            for (int i = 0; i < moveCount; i++) {
                TileSlot ts = (TileSlot) moves.elementAt(i);
                int score = scoreCandidate(ts, 0);

                if (score > bestScore) {
                    best = ts;
                    bestScore = score;
                } else if (score == bestScore && score > 0
                        && ts.side == pendingCost
                        && best.side != pendingCost) {
                    best = ts;
                }
            }
        }

        if (best == null) {
            best = (TileSlot) moves.firstElement();
        }

        return best;
    }

    private int scoreCandidate(TileSlot ts, int depth) {
        // Depth cap of 8 bounds the recursion; deeper branches score a flat 1.
        if (depth >= 8) {
            return 1;
        }
        // Playing the last tile in hand wins outright, hence the top score.
        if (candidates.size() == 1) {
            return 100;
        }

        int score = 0;
        score = ts.tile.pipSum();
        if (ts.tile.isDouble()) {
            // Doubles get a bonus of 12 because they are harder to play later.
            score += 12;
        } else if (ts.side == pendingCost) {
            score += 2;
        }

        candidates.removeElement(ts.tile);
        int savedLeft = bestNode;
        int savedRight = bestEnd;

        if (ts.side == 1) {
            if (ts.tile.leftPip == bestNode) {
                bestNode = ts.tile.rightPip;
            } else {
                bestNode = ts.tile.leftPip;
            }
        } else {
            if (ts.tile.leftPip == bestEnd) {
                bestEnd = ts.tile.rightPip;
            } else {
                bestEnd = ts.tile.leftPip;
            }
        }

        int compensation = 0;
        int reservedCount = reserved.size();
        int frontierCount = frontier.size();
        int frontierWeight = 0;

        if (frontierCount > 0) {
            // Scales frontier tiles so their weights add up to the unplaced count left after
            // reserved tiles, e.g. depthLimit 5, reserved 1, frontier 8 gives 50 each.
            frontierWeight = (depthLimit - reservedCount) * 100 / frontierCount;
        }

        // When both ends show the same pip and all seven tiles of it are out, the game is blocked
        // and lower pip totals in hand win.
        if (bestNode == bestEnd && countFrom[bestNode] == 7) {
            // both ends blocked: compare the pip totals left in play
            int candidatesSum = sumDegrees(candidates);
            int poolSum = 100 * sumDegrees(reserved)
                    + frontierWeight * sumDegrees(frontier);
            score = candidatesSum < poolSum / 2 ? 30 : -30;
        } else {
            int totalScore = 0;
            int divisor = 0;

            for (int i = 0; i < reservedCount; i++) {
                Domino d = (Domino) reserved.elementAt(i);
                totalScore += 100 * scoreNode(d, depth + 1);
                divisor += 100;
            }

            for (int i = 0; i < frontierCount; i++) {
                Domino d = (Domino) frontier.elementAt(i);
                totalScore += frontierWeight * scoreNode(d, depth + 1);
                divisor += frontierWeight;
            }

            if (divisor > 0) {
                compensation = totalScore / divisor;
            }

            // No reply from the other side earns a bonus of 20.
            if (compensation == 0) {
                score += 20;
            }

            score -= compensation;
        }

        // Restores the tile and ends exactly as found so sibling candidates are scored from the
        // same state.
        candidates.addElement(ts.tile);
        bestNode = savedLeft;
        bestEnd = savedRight;
        return score;
    }

    /**
     * Scores the reply a tile could make, less our best answer; tiles that fit neither end score
     * 0.
     */
    private int scoreNode(Domino d, int depth) {
        boolean isActive = d.leftPip == bestNode || d.leftPip == bestEnd
                || d.rightPip == bestNode || d.rightPip == bestEnd;
        if (!isActive) {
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

        int savedLeft = bestNode;
        int savedRight = bestEnd;
        if (d.leftPip == bestNode || d.rightPip == bestNode) {
            bestNode = d.leftPip == bestNode ? d.rightPip : d.leftPip;
        } else {
            bestEnd = d.leftPip == bestEnd ? d.rightPip : d.leftPip;
        }
        boolean inReserved = reserved.removeElement(d);
        boolean inFrontier = frontier.removeElement(d);

        depthLimit--;
        score -= estimateDepth(depth + 1);

        bestNode = savedLeft;
        bestEnd = savedRight;
        if (inReserved) {
            reserved.addElement(d);
        }
        if (inFrontier) {
            frontier.addElement(d);
        }
        depthLimit++;

        return score;
    }

    private int estimateDepth(int depth) {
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
            if (d.leftPip == bestNode || d.rightPip == bestNode) {
                moves.addElement(new TileSlot(d, 1));
            }
            if (bestNode != bestEnd
                    && (d.leftPip == bestEnd || d.rightPip == bestEnd)) {
                moves.addElement(new TileSlot(d, 2));
            }
        }

        int moveCount = moves.size();

        // No playable reply is scored as -20 for this side.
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

    private int sumDegrees(Vector v) {
        int sz = v.size();
        int sum = 0;
        for (int i = 0; i < sz; i++) {
            Domino d = (Domino) v.elementAt(i);
            sum += d.leftPip + d.rightPip;
        }
        return sum;
    }
}
