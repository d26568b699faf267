/*
 * Plays whole rounds through the headless phone. arrange starts a game, waits for the player's
 * turn, then rebuilds the board, both hands and the deck from allPieces on the display's event
 * thread. take sets the side and state 4, and waits for the game to leave that state. Each test
 * then presses keys and waits on frames, states or sizes.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Rounds of the game, from New game in the menu; where a case needs given tiles, they are laid
 * out at the player's turn and the game then takes the turn again from its start.
 */
public class GameTest {

    /**
     * Static so the lambdas and tile() can reach it; newGame and arrange replace it for each case.
     */
    private static PlayScreen game;

    /**
     * Finds a tile among all 28 by its pips in either order, so tile(2, 1) and tile(1, 2) give the
     * same piece.
     */
    private static Domino tile(int a, int b) {
        for (int i = 0; i < 28; i++) {
            Domino d = (Domino) game.allPieces.elementAt(i);
            if (d.leftPip == a && d.rightPip == b || d.leftPip == b && d.rightPip == a) {
                return d;
            }
        }
        throw new AssertionError();
    }

    /**
     * Waits for the player's turn with tiles on the board, playing the opening tile and choosing
     * a side on the way.
     */
    private static void playerTurn() throws Exception {
        Phone.until(() -> {
            int state = Phone.state();
            // Fire is pressed in state 11, and in state 7 while the board is still empty. The loop
            // ends only in state 7 with a tile down.
            if (state == 11 || state == 7 && game.board.isEmpty()) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state() == 7 && !game.board.isEmpty();
        });
    }

    /**
     * Lays the line (tiles given pip by pip from its left end, the first with its higher pip
     * first) and the hands; the other tiles go to the deck.
     */
    private static void arrange(int[] line, int[] player, int[] phone) throws Exception {
        game = Phone.newGame();
        playerTurn();
        // Run serially so that no paint walks the hands while they are emptied and refilled.
        Phone.serially(() -> {
            game.board.reset();
            game.humanPieces.removeAllElements();
            game.cpuPieces.removeAllElements();
            game.deck.removeAllElements();
            for (int i = 0; i < 28; i++) {
                Domino d = (Domino) game.allPieces.elementAt(i);
                // Clear marks that the game just played may have left on any tile.
                d.placed = false;
                d.highlight = 0;
                game.deck.addElement(d);
            }
            for (int i = 0; i < line.length; i += 2) {
                Domino d = tile(line[i], line[i + 1]);
                game.deck.removeElement(d);
                // Every tile joins the right end at once, so each pair must share a pip with the
                // previous right end. For {4, 3, 3, 6, 6, 4}, 4-3 opens ends 4 and 3, 3-6 makes
                // the right end 6, and 6-4 makes it 4.
                game.board.placeTile(d, 2, 0);
            }
            deal(player, game.humanPieces);
            deal(phone, game.cpuPieces);
        });
    }

    /**
     * Gives the turn to a side (0 the player, 1 the phone) from its start.
     */
    private static void take(int side) throws Exception {
        // The side is set before the state, so the game finds it when it picks up state 4.
        game.turnSide = side;
        Phone.setState(4);
        Phone.until(() -> Phone.state() != 4);
    }

    private static void deal(int[] pips, Vector hand) {
        for (int i = 0; i < pips.length; i += 2) {
            Domino d = tile(pips[i], pips[i + 1]);
            game.deck.removeElement(d);
            hand.addElement(d);
        }
    }

    /**
     * The player's tile with the whole-tile highlight (3), or null when none has it.
     */
    private static Domino highlighted() {
        for (int i = 0; i < game.humanPieces.size(); i++) {
            Domino d = (Domino) game.humanPieces.elementAt(i);
            if (d.highlight == 3) {
                return d;
            }
        }
        return null;
    }

    /**
     * Waits for the second tile on the board, then checks that it joined the given end (1 left,
     * 2 right) and the open ends it left.
     */
    private static void assertSecondTile(Domino tile, int side, int leftEnd, int rightEnd)
            throws Exception {
        Phone.until(() -> game.board.tiles.size() == 2);
        // Side 1 puts the tile first and side 2 puts it second, so side - 1 is its index.
        assertSame(tile, game.board.tiles.elementAt(side - 1));
        assertEquals(leftEnd, game.board.leftEnd);
        assertEquals(rightEnd, game.board.rightEnd);
    }

    /**
     * Draws frames until one shows the text, and gives that frame's texts.
     */
    private static Vector shown(String text) throws Exception {
        // A one-element array lets the lambda hand back the frame whose texts matched.
        Vector[] texts = new Vector[1];
        Phone.until(() -> (texts[0] = Phone.frame().texts).contains(text));
        return texts[0];
    }

    @Test
    public void aRoundDealsSevenEachAndTheBestOpeningTileStarts() throws Exception {
        game = Phone.newGame();
        // 28 tiles less seven for each side.
        assertEquals(14, game.deck.size());
        Phone.until(() -> {
            if (Phone.state() == 7 && game.board.isEmpty()) {
                Phone.press(Phone.FIRE);
            }
            return !game.board.isEmpty();
        });
        Domino opening = (Domino) game.board.tiles.firstElement();
        Vector hands = new Vector(game.humanPieces);
        hands.addAll(game.cpuPieces);
        // Fourteen dealt tiles less the opening tile now on the board.
        assertEquals(13, hands.size());
        for (int i = 0; i < hands.size(); i++) {
            assertTrue(opening.opensBefore((Domino) hands.elementAt(i)));
        }
    }

    @Test
    public void thePlayerScrollsMovesTheHighlightAndPlaysTheTileOnTheEndItFits() throws Exception {
        // The board shows 3-2. Of the player's tiles only 3-5 (on the 3) and 1-2 (on the 2) fit,
        // so the highlight moves between just these two and wraps.
        arrange(new int[] {3, 2}, new int[] {6, 6, 3, 5, 4, 4, 1, 2}, new int[] {0, 0});
        take(0);
        Domino first = (Domino) game.board.tiles.firstElement();
        int y = first.y;
        Phone.press(Phone.DOWN);
        assertEquals(y + 27, first.y);
        Phone.press(Phone.UP);
        assertEquals(y, first.y);
        assertSame(tile(3, 5), highlighted());
        Phone.press(Phone.RIGHT);
        assertSame(tile(1, 2), highlighted());
        Phone.press(Phone.RIGHT);
        assertSame(tile(3, 5), highlighted());
        Phone.press(Phone.LEFT);
        assertSame(tile(1, 2), highlighted());
        Phone.press(Phone.FIRE);
        // 1-2 joins the right end 2, leaving 1 there; the left end stays 3, and four tiles become
        // three.
        assertSecondTile(tile(1, 2), 2, 3, 1);
        assertEquals(3, game.humanPieces.size());
    }

    @Test
    public void aTileThatFitsBothEndsGoesToTheSideChosen() throws Exception {
        // 4-1 fits both ends of 4-4, so the game asks for a side; 6-6 fits neither.
        arrange(new int[] {4, 4}, new int[] {4, 1, 6, 6}, new int[] {0, 0});
        take(0);
        Phone.press(Phone.FIRE);
        shown("Choose a side");
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.board.playSide);
        Phone.press(Phone.FIRE);
        assertSecondTile(tile(4, 1), 2, 4, 1);
    }

    @Test
    public void aSideWithNoPlayableTileDrawsAndPassesWhenTheDeckIsEmpty() throws Exception {
        // 6-6 cannot go on 5-5, so the player draws until a tile fits. The 26 is 28 less the board
        // tile and the phone's 0-0.
        arrange(new int[] {5, 5}, new int[] {6, 6}, new int[] {0, 0});
        take(0);
        shown("You draw a tile");
        Phone.until(() -> Phone.state() == 7);
        assertTrue(game.humanPieces.size() > 1);
        assertEquals(26, game.humanPieces.size() + game.deck.size());
        assertTrue(game.board.touchesEnd(highlighted()));

        // With the deck empty the player passes, and the phone lays 5-1 on the left, leaving ends
        // 1 and 5.
        arrange(new int[] {5, 5}, new int[] {6, 6}, new int[] {0, 0, 5, 1});
        Phone.serially(() -> game.deck.removeAllElements());
        take(0);
        assertSecondTile(tile(5, 1), 1, 1, 5);
        assertEquals(1, game.humanPieces.size());

        // The phone holds only 0-0 and the deck only 6-6. It draws 6-6, which fits neither end,
        // and ends its turn holding two tiles.
        arrange(new int[] {5, 5}, new int[] {5, 1, 2, 2}, new int[] {0, 0});
        Phone.serially(() -> {
            game.deck.removeAllElements();
            game.deck.addElement(tile(6, 6));
        });
        take(1);
        Phone.until(() -> Phone.state() == 7);
        assertEquals(2, game.cpuPieces.size());
        assertEquals(2, tile(6, 6).x);
        assertFalse(tile(6, 6).faceDown);
    }

    @Test
    public void thePhoneAnswersWithALegalMove() throws Exception {
        // Only 3-5 fits 3-3; the phone lays it on the left, leaving ends 5 and 3.
        arrange(new int[] {3, 3}, new int[] {6, 6}, new int[] {1, 2, 3, 5, 4, 6});
        take(1);
        assertSecondTile(tile(3, 5), 1, 5, 3);
        assertEquals(2, game.cpuPieces.size());
    }

    @Test
    public void goingOutWithADoubleOnEqualEndsScoresFourAndTheNextRoundDeals() throws Exception {
        // The line's ends are 4 and 4, and the player's only tile, 4-4, goes out on them.
        arrange(new int[] {4, 3, 3, 6, 6, 4}, new int[] {4, 4}, new int[] {0, 0});
        take(0);
        Phone.press(Phone.FIRE);
        assertTrue(shown("You went out!").contains("4 points."));
        assertEquals(4, game.playerScore);
        assertEquals(0, game.opponentScore);
        Phone.until(() -> game.deck.size() == 14 && game.humanPieces.size() == 7
                && game.cpuPieces.size() == 7);
        assertEquals(4, game.playerScore);
    }

    @Test
    public void aBlockedBoardGoesToTheLowerTotalAndATieToTheSmallerTile() throws Exception {
        // The line ends are 0 and 6, and six tiles with a 0 are down. Laying 6-0 on the 6 puts
        // down the seventh. First the player keeps 1-1 (total 2) against 2-3 (total 5). Then 1-4
        // against 2-3 is a tie at 5, won by 1-4 with rank 5 * 7 + 1 = 36 against 37.
        int[] line = {0, 0, 0, 1, 1, 2, 2, 0, 0, 3, 3, 4, 4, 0, 0, 5, 5, 6};
        arrange(line, new int[] {6, 0, 1, 1}, new int[] {2, 3});
        blockTheBoard();
        shown("You have");
        assertEquals(1, game.playerScore);

        arrange(line, new int[] {6, 0, 1, 4}, new int[] {2, 3});
        blockTheBoard();
        shown("the smallest tile.");
        assertEquals(1, game.playerScore);
        assertEquals(0, game.opponentScore);
    }

    /**
     * Plays 6-0, the highlighted tile, on the 6 end: both ends then show 0.
     */
    private static void blockTheBoard() throws Exception {
        take(0);
        Phone.press(Phone.FIRE);
        shown("Choose a side");
        // The right end shows 6, so 6-0 there turns it to 0.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
    }
}
