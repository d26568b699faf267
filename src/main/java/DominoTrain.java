import java.util.Vector;

/**
 * The line of tiles on the board, kept in order from its left end to its right end and laid out
 * in rows that turn at the board's sides.
 */
public class DominoTrain {

    /**
     * Distance between two rows of the line.
     */
    private static final int ROW_HEIGHT = 28;
    /**
     * Tiles in line order, left end first; layout and setPlaySide depend on that order.
     */
    public Vector tiles = new Vector(28);
    public int boardWidth;
    public int boardHeight;
    /**
     * -1 on an empty line matches no pip, so countEndMatches then returns 0.
     */
    public int leftEnd;
    public int rightEnd;
    /**
     * 1 for the left end, 2 for the right, as in placeTile.
     */
    public int playSide;
    private int tileLength;
    private int tileBreadth;
    private int scrollY;

    public DominoTrain(int boardWidth, int boardHeight, int tileLength, int tileBreadth) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.tileLength = tileLength;
        this.tileBreadth = tileBreadth;
        reset();
    }

    public void reset() {
        tiles.removeAllElements();
        leftEnd = -1;
        rightEnd = -1;
        scrollY = 0;
    }

    public boolean isEmpty() {
        return tiles.isEmpty();
    }

    public boolean touchesEnd(Domino d) {
        return countEndMatches(d) > 0;
    }

    /**
     * Counts 0 to 2, one for each end the tile can join; a tile joining both ends counts 2.
     */
    public int countEndMatches(Domino d) {
        int count = 0;
        if (d.leftPip == leftEnd || d.rightPip == leftEnd) {
            count++;
        }
        if (d.leftPip == rightEnd || d.rightPip == rightEnd) {
            count++;
        }
        return count;
    }

    public int sideFor(Domino d) {
        // Left is preferred when both ends match; a tile matching neither end still gets 2, so
        // callers check touchesEnd first.
        return d.leftPip == leftEnd || d.rightPip == leftEnd ? 1 : 2;
    }

    /**
     * Joins d at the left (1) or the right (2) end; the first tile opens both ends.
     */
    public void placeTile(Domino d, int side, int frames) {
        if (tiles.isEmpty()) {
            tiles.addElement(d);
            leftEnd = d.leftPip;
            rightEnd = d.rightPip;
        } else if (side == 1) {
            tiles.insertElementAt(d, 0);
            // The pip that does not join becomes the new end; a double leaves the end as it was.
            leftEnd = d.leftPip == leftEnd ? d.rightPip : d.leftPip;
        } else {
            tiles.addElement(d);
            rightEnd = d.leftPip == rightEnd ? d.rightPip : d.leftPip;
        }
        d.placed = true;
        d.visible = true;
        d.faceDown = false;
        layout(d, frames);
    }

    /**
     * Lays the line out from its left end: rows go right, then left, and so on; the tiles of a row
     * going left are drawn flipped so that the matching pips still meet. d slides to its place,
     * drawn above the hand on its way; the others are put at theirs.
     */
    private void layout(Domino d, int frames) {
        int pip = leftEnd;
        int row = 0;
        int rowX = 0;
        for (int i = 0; i < tiles.size(); i++) {
            Domino t = (Domino) tiles.elementAt(i);
            int width = t.isDouble() ? tileBreadth : tileLength;
            // A 4 px margin on each side: with a width of 176 and tiles 27 long, six fit in a row
            // (162) and a seventh (189 > 168) starts the next row.
            if (rowX + width > boardWidth - 8) {
                row++;
                rowX = 0;
            }
            t.horizontal = !t.isDouble();
            // On even rows a tile is flipped when its left pip is not the joining one; odd rows
            // run right to left, which inverts that.
            t.flipped = (t.leftPip != pip) != (row % 2 == 1);
            t.highlight = 0;
            // pip follows the open pip that the next tile must join.
            pip = t.leftPip == pip ? t.rightPip : t.leftPip;
            // Odd rows are mirrored from the right edge: row 1, first tile 27 wide, x = 176 - 4 -
            // 0 - 27 = 145.
            int x = row % 2 == 0 ? 4 + rowX : boardWidth - 4 - rowX - width;
            // Adding scrollY keeps a fresh layout at the current scroll. Lying tiles are shifted
            // down to centre on upright doubles: with 27 and 14 that is 6 px.
            int y = 4 + row * ROW_HEIGHT + scrollY + (t.isDouble() ? 0 : (tileLength - tileBreadth) / 2);
            rowX += width;
            if (t == d) {
                t.slideTo(x, y, frames, true);
                t.moving = true;
            } else {
                t.x = x;
                t.y = y;
            }
        }
    }

    /**
     * Records the chosen end and highlights the outer half of its tile.
     */
    public void setPlaySide(int side) {
        playSide = side;
        // Expects at least one tile on the line; firstElement throws NoSuchElementException on an
        // empty Vector.
        Domino left = (Domino) tiles.firstElement();
        Domino right = (Domino) tiles.lastElement();
        left.highlight = 0;
        right.highlight = 0;
        if (side == 1) {
            // Lights the half of the leftmost tile that shows the open left pip; the right end
            // mirrors this.
            left.highlight = left.leftPip == leftEnd ? 1 : 2;
        } else {
            right.highlight = right.rightPip == rightEnd ? 2 : 1;
        }
    }

    public void scroll(int dy) {
        // The offset is kept so the next layout places tiles at the same scroll.
        scrollY += dy;
        for (int i = 0; i < tiles.size(); i++) {
            ((Domino) tiles.elementAt(i)).y += dy;
        }
    }

    /**
     * The board is blocked: both ends show one pip and all seven tiles with it are down.
     */
    public boolean isBlocked() {
        // In a double-six set each pip is on exactly 7 tiles, six others and its double, so 7 on
        // the line means none is left to play.
        if (leftEnd != rightEnd) {
            return false;
        }
        int count = 0;
        for (int i = 0; i < tiles.size(); i++) {
            Domino t = (Domino) tiles.elementAt(i);
            if (t.leftPip == leftEnd || t.rightPip == leftEnd) {
                count++;
            }
        }
        return count == 7;
    }
}
