/*
 * Checks the rules beneath the rounds without playing them. The Domino orders and the DominoTrain
 * line are tested on plain objects. The TextReader cases start the phone and read the texts a
 * Phone.Screen records. The last case feeds MoveSearch a board and hand built by hand.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The rules that the rounds rest on: the tiles' orders, the line on the board, the phone's
 * lookahead, the help's markup.
 */
public class RulesTest {

    /**
     * A line of all 28 tiles, from its left end; each shares a pip with the next.
     */
    private static final int[] LINE = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5,
        5, 5, 5, 6, 6, 6, 6, 0, 0, 2, 2, 4, 4, 6, 6, 1, 1, 3, 3, 5, 5, 0, 0, 3, 3, 6, 6, 2, 2, 5, 5,
        1, 1, 4, 4, 0};

    @Test
    public void theOpeningOrderTakesTheDoublesFromTheDoubleSixThenTheHeaviestTile() {
        // Doubles rank 100 plus the pip: 106 against 105. Other tiles rank total * 7 plus the
        // higher pip: 0-0 at 100 beats 6-5 at 83, and 6-5 beats 6-4 at 76. At equal totals, 6-1 at
        // 55 beats 5-2 at 54.
        assertTrue(new Domino(6, 6).opensBefore(new Domino(5, 5)));
        assertFalse(new Domino(5, 5).opensBefore(new Domino(6, 6)));
        assertTrue(new Domino(0, 0).opensBefore(new Domino(6, 5)));
        assertTrue(new Domino(6, 5).opensBefore(new Domino(6, 4)));
        assertTrue(new Domino(6, 1).opensBefore(new Domino(5, 2)));
        assertFalse(new Domino(5, 2).opensBefore(new Domino(6, 1)));
        assertTrue(new Domino(1, 0).opensBefore(null));
    }

    @Test
    public void aBlockedTieGoesToTheSmallerTile() {
        // Rank is total * 7 plus the lower pip, smaller winning: 1-0 gives 7 against 15, and 4-1
        // gives 36 against 37.
        assertTrue(new Domino(1, 0).precedes(new Domino(1, 1)));
        assertTrue(new Domino(4, 1).precedes(new Domino(3, 2)));
        assertFalse(new Domino(3, 2).precedes(new Domino(4, 1)));
        assertTrue(new Domino(6, 6).precedes(null));
    }

    @Test
    public void theLineGrowsAtBothEndsWithinTheBoardAndItsPipsMeet() {
        // A 176 by 153 board with tiles 27 long and 14 wide, the sizes assertLaidOut uses.
        DominoTrain board = new DominoTrain(176, 153, 27, 14);
        Domino[] line = new Domino[28];
        for (int i = 0; i < 28; i++) {
            line[i] = new Domino(LINE[2 * i], LINE[2 * i + 1]);
        }
        // The line grows out from 6-0, its 14th tile. Each step adds one tile on the left, down to
        // index 1, and one on the right, up to index 27. The line stays unblocked until 0-0 closes
        // it: both ends then show 0, and all seven tiles with a 0 are down.
        board.placeTile(line[13], 1, 0);
        for (int k = 1; k < 15; k++) {
            if (13 - k > 0) {
                board.placeTile(line[13 - k], 1, 0);
                assertEquals(LINE[2 * (13 - k)], board.leftEnd);
            }
            if (13 + k < 28) {
                board.placeTile(line[13 + k], 2, 0);
                assertEquals(LINE[2 * (13 + k) + 1], board.rightEnd);
            }
            assertFalse(board.isBlocked());
            assertLaidOut(board);
        }
        // Six frames: the tile moves above the hand, and six advance() calls bring elapsed to
        // duration, which clears both flags.
        board.placeTile(line[0], 1, 6);
        assertTrue(line[0].moving && line[0].onTop);
        for (int i = 0; i < 6; i++) {
            line[0].advance();
        }
        assertFalse(line[0].moving || line[0].onTop);
        assertLaidOut(board);
        assertTrue(board.isBlocked());
    }

    private static void assertLaidOut(DominoTrain board) {
        for (int i = 0; i < board.tiles.size(); i++) {
            Domino a = (Domino) board.tiles.elementAt(i);
            int width = a.horizontal ? 27 : 14;
            int height = a.horizontal ? 14 : 27;
            assertTrue(a.x >= 0 && a.x + width <= 176 && a.y >= 0 && a.y + height <= 153);
            if (i > 0) {
                Domino b = (Domino) board.tiles.elementAt(i - 1);
                int bHeight = b.horizontal ? 14 : 27;
                // An equal centre means the same row. A double's centre is 4 + row * 28 + 13, and
                // a lying tile's is 4 + row * 28 + 6 + 7, so both are 13. The drawn right pip of
                // the left tile must then meet the drawn left pip of the right tile.
                if (a.y + height / 2 == b.y + bHeight / 2) {
                    Domino left = a.x < b.x ? a : b;
                    Domino right = a.x < b.x ? b : a;
                    assertEquals(left.flipped ? left.leftPip : left.rightPip,
                            right.flipped ? right.rightPip : right.leftPip);
                }
            }
        }
    }

    @Test
    public void aBoardIsBlockedOnlyWhenBothEndsShowAPipThatIsAllDown() {
        DominoTrain board = new DominoTrain(176, 153, 27, 14);
        // 0-0 alone shows 0 at both ends but holds just one tile with a 0. After 1-0, 1-1 and 2-1
        // on the left, the ends are 2 and 0 and differ.
        board.placeTile(new Domino(0, 0), 1, 0);
        assertFalse(board.isBlocked());
        board.placeTile(new Domino(1, 0), 1, 0);
        board.placeTile(new Domino(1, 1), 1, 0);
        board.placeTile(new Domino(2, 1), 1, 0);
        assertFalse(board.isBlocked());
    }

    @Test
    public void underlineAndCentringTakeEffectInTheMiddleOfALine() throws Exception {
        Phone.start();
        TextReader reader = new TextReader();
        // The middle word must be drawn underlined and in 0xEEEEEE, and the plain words before and
        // after it not underlined.
        reader.setText(new StringBuffer("plain \3under\33 plain\r"));
        Phone.Screen screen = new Phone.Screen();
        reader.paint(screen);
        int under = screen.texts.indexOf("under");
        assertEquals(Boolean.TRUE, screen.underlined.elementAt(under));
        assertEquals(new Integer(0xEEEEEE), screen.colors.elementAt(under));
        assertEquals(Boolean.FALSE, screen.underlined.elementAt(screen.texts.indexOf(" plain")));
        assertEquals(Boolean.FALSE, screen.underlined.elementAt(screen.texts.indexOf("plain ")));

        reader.setText(new StringBuffer("left \5centre\33\r"));
        screen = new Phone.Screen();
        reader.paint(screen);
        int centre = screen.texts.indexOf("centre");
        // 88 is half the 176-pixel width, drawn with a top-centre anchor.
        assertEquals(new Integer(88), screen.xs.elementAt(centre));
        assertEquals(new Integer(Graphics.TOP | Graphics.HCENTER),
                screen.anchors.elementAt(centre));
    }

    @Test
    public void helpPagesRepaintWithMarkupOpenAtTheirEndAndStopAtTheLastPageKept()
            throws Exception {
        Phone.start();
        TextReader reader = new TextReader();
        StringBuffer text = new StringBuffer("\2open\r\f closed\33\f");
        for (int i = 0; i < 40; i++) {
            text.append("page\r\f");
        }
        reader.setText(text);
        // Twenty-five repaints with no key must still draw "open" in the selected colour. After
        // forty DOWN presses the frame must begin with "page".
        for (int i = 0; i < 25; i++) {
            reader.paint(new Phone.Screen());
        }
        Phone.Screen screen = new Phone.Screen();
        reader.paint(screen);
        assertEquals(new Integer(Phone.SELECTED),
                screen.colors.elementAt(screen.texts.indexOf("open")));
        for (int i = 0; i < 40; i++) {
            reader.keyPressed(Phone.DOWN);
            reader.paint(screen = new Phone.Screen());
        }
        assertEquals("page", screen.texts.firstElement());
    }

    /**
     * The phone holds 3-3, 6-3, 2-0, 6-1, 5-4 and 3-1 after the player opened with 4-4, the phone
     * laid 4-3 on its left and the player 4-1 on its right.
     */
    @Test
    public void thePhoneLooksAheadFromTheEndsThatEachReplyLeaves() {
        // Tiles are made with i >= j, so i-j sits at i * (i + 1) / 2 + j: 4-4 at 14 and 4-1 at 11.
        Vector all = new Vector();
        for (int i = 0; i <= 6; i++) {
            for (int j = 0; j <= i; j++) {
                all.addElement(new Domino(i, j));
            }
        }
        Vector hand = new Vector();
        int[] pips = {3, 3, 6, 3, 4, 3, 2, 0, 6, 1, 5, 4, 3, 1};
        for (int i = 0; i < pips.length; i += 2) {
            hand.addElement(all.elementAt(pips[i] * (pips[i] + 1) / 2 + pips[i + 1]));
        }
        DominoTrain board = new DominoTrain(176, 153, 27, 14);
        MoveSearch search = new MoveSearch();
        search.reset(board, hand, all);
        Domino opening = (Domino) all.elementAt(14);
        board.placeTile(opening, 1, 0);
        search.applyMove(opening, 1);
        // The phone's 4-3 is taken from its hand directly; only the opening and the player's reply
        // go through applyMove.
        board.placeTile((Domino) hand.elementAt(2), 1, 0);
        hand.removeElementAt(2);
        Domino reply = (Domino) all.elementAt(11);
        board.placeTile(reply, 2, 0);
        search.applyMove(reply, 2);
        for (int i = 0; i < hand.size(); i++) {
            Domino d = (Domino) hand.elementAt(i);
            // placed marks the tiles that fit the ends 3 and 1: 3-3, 6-3, 6-1 and 3-1. The search
            // must choose 3-1 on the right end.
            d.placed = board.touchesEnd(d);
        }
        TileSlot move = search.bestMove();
        assertSame(hand.lastElement(), move.tile);
        assertEquals(2, move.side);
    }
}
