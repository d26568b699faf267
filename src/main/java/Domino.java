/**
 * One tile of the double-six set, with its place on the screen and its drawing flags.
 */
public class Domino {

    public int leftPip;
    public int rightPip;
    public int x;
    public int y;
    public boolean visible = true;
    /**
     * True: drawn lying, 27x14; false: drawn upright, 14x27.
     */
    public boolean horizontal = true;
    /**
     * Pips drawn swapped.
     */
    public boolean flipped;
    /**
     * On the board, or marked playable in a hand.
     */
    public boolean placed;
    /**
     * Highlight: 0 none, 1 the left pip's half, 2 the right pip's half, 3 the whole tile.
     */
    public int highlight;
    /**
     * Already drawn in this frame.
     */
    public boolean drawn;
    /**
     * Drawn face down while it moves.
     */
    public boolean faceDown;
    /**
     * Travelling to its place on the board.
     */
    public boolean moving;
    /**
     * Drawn above the hand, outside the board clip, while it moves.
     */
    public boolean onTop;
    /**
     * duration and elapsed count frames of the current move; elapsed climbs to duration, and a
     * move of duration 0 is already finished.
     */
    public int duration;
    public int elapsed;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;

    public Domino(int leftPip, int rightPip) {
        this.leftPip = leftPip;
        this.rightPip = rightPip;
    }

    public int pipSum() {
        return leftPip + rightPip;
    }

    public boolean isDouble() {
        return leftPip == rightPip;
    }

    /**
     * Opening order: the doubles from the double six down, then the other tiles by pip total and
     * then by their higher pip.
     */
    public boolean opensBefore(Domino other) {
        // A null other always loses, so a search that starts from null keeps the first tile it
        // meets.
        return other == null || openingRank() > other.openingRank();
    }

    private int openingRank() {
        // Doubles rank 100 to 106, above every other tile, whose rank tops out at 6-5: 11*7 + 6 =
        // 83. The total and the higher pip fix the tile, so no two tiles share a rank.
        return isDouble() ? 100 + leftPip : pipSum() * 7 + Math.max(leftPip, rightPip);
    }

    /**
     * Tie rule of a blocked board: the smaller tile ranks higher, by pip total and then by its
     * lower pip.
     */
    public boolean precedes(Domino other) {
        // As with opensBefore, a null other always loses.
        return other == null || tieRank() < other.tieRank();
    }

    private int tieRank() {
        // Lower is better: 3-1 gives 4*7 + 1 = 29, 2-2 gives 4*7 + 2 = 30. The total and the lower
        // pip fix the tile, so ranks never tie.
        return pipSum() * 7 + Math.min(leftPip, rightPip);
    }

    public void moveTo(int fromX, int fromY, int toX, int toY, int frames, boolean onTop) {
        x = fromX;
        y = fromY;
        slideTo(toX, toY, frames, onTop);
    }

    public void slideTo(int toX, int toY, int frames, boolean onTop) {
        // The move starts from wherever the tile is now; moving is left as it was.
        fromX = x;
        fromY = y;
        this.toX = toX;
        this.toY = toY;
        duration = frames;
        elapsed = 0;
        this.onTop = onTop;
        if (frames <= 0) {
            x = toX;
            y = toY;
        }
    }

    /**
     * One frame of the move; once it has ended, moving, faceDown and onTop are cleared.
     */
    public void advance() {
        if (elapsed < duration) {
            elapsed++;
            // Integer steps: from x 0 to 100 over 10 frames, frame 3 gives 30, and the last frame
            // lands exactly on the target.
            x = fromX + (toX - fromX) * elapsed / duration;
            y = fromY + (toY - fromY) * elapsed / duration;
        }
        if (elapsed == duration) {
            moving = false;
            faceDown = false;
            onTop = false;
        }
    }
}
