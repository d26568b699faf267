/*
 * Runs one dominoes match between the human and the CPU on a MIDP canvas. update() advances a
 * state machine held in the static field state: intro animation, deal, each side's turn with
 * buying from the deck, an optional board-end choice, placement and end-of-round scoring. paint()
 * draws the board, hands, scores and message box, and it also counts down the frame timers
 * counter, animDelay and pauseTicks that update waits on, so both must keep being called.
 * handleKey moves the highlight, picks a tile or a board end, and changes state directly.
 * startGame must run before update, because state 1 onward reads all 28 tiles from allPieces.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class PlayScreen extends GameScreen
{
  private SoundManager soundManager;
  /**
   * Shared by randomIndex and created in the constructor, so randomIndex cannot run before a
   * PlayScreen exists.
   */
  private static Random random;
  private static String pauseText;
  /**
   * All 28 tiles of the set, rebuilt by each startGame; humanPieces, cpuPieces, deck and the board
   * hold references to these same Domino objects.
   */
  Vector allPieces = new Vector(28);
  Vector humanPieces = new Vector(28);
  Vector cpuPieces = new Vector(28);
  /**
   * Tiles not yet dealt or bought; dealHand refills it from allPieces and dealOne takes one random
   * tile at a time out of it.
   */
  Vector deck = new Vector(28);
  Image pauseBackground = null;
  Image pipImage = null;
  Image cardImage = null;
  Image background = null;
  DominoTrain board = new DominoTrain(176, 153, 27, 14);
  int playerScore = 0;
  int opponentScore = 0;
  int lastScore = 0;
  /**
   * Set by decideRound: 0 for the human, 1 for the CPU. It picks which total receives lastScore.
   */
  int winnerSide = 0;
  /**
   * Chosen by decideRound and shown through setMessage in state 13; values 4 to 9 select the
   * end-of-round texts in paintMessage.
   */
  int messageCode = 0;
  // 0 = human's turn, 1 = CPU's turn
  int turnSide = 0;
  Domino currentPiece = null;
  /**
   * Selects what paintMessage draws; 0 hides the box.
   */
  int messageType = 0;
  /**
   * Board end that the current tile goes to, passed to placeTile in state 10.
   */
  int selectedSide = 0;
  MoveSearch moveSearch = new MoveSearch();
  long timestamp = 0L;
  /**
   * Frames to wait after a deal or a buy: dealOne sets 6, paint counts it down, and state 6 waits
   * for 0.
   */
  int animDelay = 0;
  /**
   * Frames to wait after the deal: dealHand sets 10, paint counts it down, and state 12 waits for
   * 0.
   */
  int pauseTicks = 0;
  /**
   * Updates left in state 15 before the round is checked; state 10 sets it to 7 and update counts
   * it down itself, not paint.
   */
  int framesLeft = 0;
  /**
   * Frames for each intro step in states 0 to 2. paint counts it down and, while it is above 0,
   * also draws every tile.
   */
  int counter = 0;
  /**
   * Current step of the update state machine; handleKey also sets it. It is static, so every
   * instance shares it.
   */
  private static int state = 0;
  private static boolean paused = false;
  /**
   * Set while startGame rebuilds the tiles and while a frame is drawn; paint returns at once while
   * it is set.
   */
  private static boolean busy;

  /**
   * Creates the shared Random and the sound manager, then puts a MIDI player for /music.mid in
   * SoundManager.players slot 0, which resume plays through index 0. Any failure while creating
   * the player is swallowed, and the game then runs without it.
   */
  public PlayScreen()
  {
    random = new Random();
    this.soundManager = new SoundManager(2);
    try {
      SoundManager.players[0] = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
    } catch (Exception e) {
    }
  }

  public final void startGame()
  {
    // Keeps paint from drawing a half-built set while the vectors are emptied and refilled.
    busy = true;

    pause(false);
    resetState();

    int pieceCount = 0;
    // The nested loops make every pair with i >= j from 0 to 6 exactly once: 1+2+...+7 = 28 tiles,
    // the set size the rest of the class relies on.
    for (int i = 0; i <= 6; i++)
    {
      for (int j = 0; j <= i; j++)
      {
        Domino newPiece = new Domino(i, j);
        // Tiles fly in from alternating sides: odd-numbered ones from x 0, the others from x 220,
        // and y follows the parity of j. Targets form a grid 5 wide; for example tile 7 goes to x
        // 20+2*28 = 76, y 28+1*15 = 43.
        int startX = pieceCount % 2 == 1 ? 0 : 220;
        int startY = j % 2 == 1 ? 0 : 240;
        int targetX = 20 + pieceCount % 5 * 28;
        int targetY = 28 + pieceCount / 5 * 15;
        pieceCount++;
        // Each start point is shifted back by 0 to 39 px at random so the tiles arrive scattered,
        // taking 10 steps to reach the grid.
        newPiece.moveTo(startX - randomIndex(40), startY - randomIndex(40), targetX, targetY, 10, false);
        this.allPieces.addElement(newPiece);
      }
    }

    // Gives the fly-in 10 painted frames before state 0 moves on. It is set after resetState,
    // which zeroed it.
    this.counter = 10;
    state = 0;
    this.playerScore = 0;
    this.opponentScore = 0;

    resume(false);
    busy = false;
  }

  /**
   * Empties every hand, the deck and the board and zeroes all round and match fields; startGame
   * runs it before building new tiles.
   */
  private void resetState()
  {
    this.cpuPieces.removeAllElements();
    this.humanPieces.removeAllElements();
    this.deck.removeAllElements();
    this.allPieces.removeAllElements();
    this.board.reset();
    this.playerScore = 0;
    this.opponentScore = 0;
    this.lastScore = 0;
    this.winnerSide = 0;
    this.messageCode = 0;
    this.turnSide = 0;
    this.currentPiece = null;
    this.messageType = 0;
    this.selectedSide = 0;
    this.timestamp = 0L;
    this.animDelay = 0;
    this.pauseTicks = 0;
    this.framesLeft = 0;
    this.counter = 0;
  }

  /**
   * Shifting left and then unsigned right by one clears the sign bit, so the remainder lies in
   * 0..range-1. A range of 0 would throw ArithmeticException, and dealOne checks the deck size
   * before calling.
   */
  private static int randomIndex(int range)
  {
    return (random.nextInt() << 1 >>> 1) % range;
  }

  /**
   * Looks up the localized label that paintPause draws. The old string is dropped and gc is
   * requested before the lookup.
   */
  public final void loadPauseText()
  {
    pauseText = null;
    System.gc();
    pauseText = Localization.translate("PAUSE");
  }

  /**
   * Clears the pause, releases image 3 (the image paintPause loads), then starts sound 0.
   */
  public final void resume(boolean showMainMenu)
  {
    paused = false;

    ResourceLoader.releaseImage(3);
    System.gc();

    soundManager.play(0);
  }

  /**
   * Sets the flag and repaints so that paint shows the pause screen; until resume, update does
   * nothing but repaint.
   */
  public final void pause(boolean unused)
  {
    paused = true;
    repaint();
  }

  /**
   * One step of the round per call. Several states only wait for the timers that paint decrements,
   * so they advance only as frames are painted.
   */
  public final void update()
  {
    // While paused, no state changes happen; the repaint keeps the pause screen shown.
    if (paused)
    {
      repaint();
      return;
    }

    switch (state)
    {
    // States 0 to 2 make up the intro: each waits until paint has run counter down to 0.
    case 0:
      repaint();
      if (this.counter == 0)
      {
        state = 1;
        this.counter = 10;
      }
      break;
    case 1:
      repaint();

      if (this.counter == 0)
      {
        state = 2;
        this.counter = 10;

        Domino piece = null;
        // Sends all 28 tiles to x 177, just past the 176 px clip width that paintPiece restores,
        // so they leave to the right over 10 steps before the deal.
        for (int k = 0; k < 28; k++)
        {
          piece = (Domino)this.allPieces.elementAt(k);
          piece.slideTo(177, 110, 10, false);
        }

      }

      break;
    case 2:
      repaint();

      if (this.counter == 0)
      {
        state = 3;
      }

      break;
    case 3:
      setMessage(0);

      this.board.reset();
      // dealHand sets pauseTicks, which state 12 waits on before the first turn.
      dealHand();
      // chooseFirst returns 0 or 1, matching the turnSide convention. It also marks the opening
      // tile with highlight 3, which playTile and the human selection look for.
      this.turnSide = chooseFirst();
      state = 12;

      break;
    case 12:
      repaint();

      if (this.pauseTicks <= 0)
      {
        state = 4;
      }

      break;
    // Picks the hand of the side to move. markPlayable flags its playable tiles and highlights the
    // first. The human then waits in state 7 for keys, while the CPU chooses at once and goes to
    // state 8.
    case 4:
      this.selectedSide = 0;

      Vector playerHand = this.cpuPieces;
      if (this.turnSide == 0)
        playerHand = this.humanPieces;

      boolean canPlay = markPlayable(playerHand);

      if (canPlay)
      {
        if (this.turnSide == 0)
        {
          state = 7;
        }
        else
        {
          playTile();
          state = 8;
        }
      }
      else
        state = 5;

      break;
    // The side to move has nothing playable, so it buys a tile while a message shows. On an empty
    // deck the turn passes to the other side. When the human passes or buys, moveSearch is told
    // through settle or advance.
    case 5:
      if (this.turnSide == 0)
      {
        setMessage(3);
      }
      else
      {
        setMessage(2);
      }

      Vector buyerHand = this.cpuPieces;

      if (this.turnSide == 0) {
        buyerHand = this.humanPieces;
      }

      if (!dealOne(buyerHand))
      {
        if (this.turnSide == 0)
        {
          this.moveSearch.settle();
          this.turnSide = 1;
        }
        else
        {
          this.turnSide = 0;
        }

      }
      else if (this.turnSide == 0)
      {
        this.moveSearch.advance();
      }

      // State 6 waits for animDelay, which a successful dealOne has set to 6, before checking
      // playability again; a pass leaves animDelay unchanged.
      state = 6;

      break;
    case 6:
      repaint();

      if (this.animDelay == 0)
      {
        state = 4;
        setMessage(0);
      }

      break;
    // Waits for handleKey to move the highlight or play a tile; the catch lets a repaint that
    // throws IllegalStateException leave the state unchanged.
    case 7:
      try {
        repaint();
      }
      catch (IllegalStateException ignored)
      {
      }
      break;
    // Waits for handleKey to choose a board end.
    case 11:
      repaint();
      break;
    // For the human, sideFor picks the board end for the chosen tile. A non-double that fits both
    // ends needs the player to choose, so it goes to state 9 to ask. The CPU's tile, already
    // chosen with a side by playTile, is turned face up.
    case 8:
      if (this.turnSide == 0)
      {
        this.selectedSide = this.board.sideFor(this.currentPiece);

        if ((this.board.countEndMatches(this.currentPiece) == 2) && (!this.currentPiece.isDouble()))
        {
          state = 9;
          break;
        }
      }
      else {
        this.currentPiece.visible = true;
        this.currentPiece.faceDown = false;
      }
      state = 10;
      break;
    case 9:
      setMessage(1);
      state = 11;
      break;
    // Only the human's move is reported to moveSearch here, because the CPU's moves come from
    // moveSearch itself. placeTile starts the tile's placement, and state 15 then waits 7 updates.
    case 10:
      if (this.turnSide == 0)
      {
        this.moveSearch.applyMove(this.currentPiece, this.selectedSide);
      }
      this.framesLeft = 7;
      this.board.placeTile(this.currentPiece, this.selectedSide, 6);
      state = 15;
      break;
    // Counts framesLeft down once per update. At 0 the round is either scored, with lastScore
    // added to the winner's total, or the turn passes and play goes back to state 4.
    case 15:
      repaint();
      this.framesLeft -= 1;
      if (this.framesLeft == 0) {
        if (decideRound())
        {
          this.lastScore = computeScore();
          if (this.winnerSide == 0)
            this.playerScore += this.lastScore;
          else {
            this.opponentScore += this.lastScore;
          }
          state = 13;
        }
        else
        {
          if (this.turnSide == 0)
          {
            this.turnSide = 1;
          }
          else
          {
            this.turnSide = 0;
          }
          state = 4;
        }
      }
      break;
    // Shows the result and notes the time. It then clears each tile's drawing and animation flags,
    // so the next round starts from plain, visible, horizontal tiles.
    case 13:
      setMessage(this.messageCode);
      this.timestamp = System.currentTimeMillis();
      state = 14;

      Domino tile = null;
      int index = 0;
      int count = this.allPieces.size();

      for (index = 0; index < count; index++)
      {
        tile = (Domino)this.allPieces.elementAt(index);
        tile.placed = false;
        tile.flipped = false;
        tile.horizontal = true;
        tile.faceDown = false;
        tile.moving = false;
        tile.duration = 0;
        tile.elapsed = 0;
        tile.highlight = 0;
        tile.visible = true;
      }

      break;
    case 14:
      // Returns to state 1 once 5 ms have passed since state 13, so the slide-out and new deal
      // follow almost at once; any key does the same through handleKey.
      if (System.currentTimeMillis() - this.timestamp >= 5L)
      {
        state = 1;
      }

      break;
    }
  }

  /**
   * A round is worth 1 point. When it ended with an empty hand, 1 is added if the last tile played
   * is a double and 2 more if both board ends now match. For example, going out with a double that
   * leaves equal ends scores 1+1+2 = 4. A blocked round scores 1.
   */
  private int computeScore()
  {
    int score = 1;
    if ((this.cpuPieces.size() == 0) || (this.humanPieces.size() == 0))
    {
      if (this.currentPiece.isDouble())
      {
        score++;
      }

      if (this.board.leftEnd == this.board.rightEnd)
      {
        score += 2;
      }

    }

    return score;
  }

  /**
   * Adds both halves of every tile in the hand; an empty hand gives 0.
   */
  private int sumPips(Vector hand)
  {
    int count = hand.size();
    int sum = 0;
    for (int i = 0; i < count; i++)
    {
      Domino piece = (Domino)hand.elementAt(i);
      sum += piece.leftPip + piece.rightPip;
    }

    return sum;
  }

  /**
   * Returns true when the round is over and records the winner and message. An empty CPU hand is
   * checked before an empty human hand. On a blocked board the lower pip total wins. On equal
   * totals each hand's highest tile by precedes decides, and the CPU wins unless the human's tile
   * precedes it.
   */
  private boolean decideRound()
  {
    if (this.cpuPieces.size() == 0)
    {
      this.winnerSide = 1;
      this.messageCode = 8;
      return true;
    }

    if (this.humanPieces.size() == 0)
    {
      this.winnerSide = 0;
      this.messageCode = 9;
      return true;
    }

    if (this.board.isBlocked())
    {
      int humanSum = sumPips(this.humanPieces);
      int cpuSum = sumPips(this.cpuPieces);
      if (humanSum < cpuSum)
      {
        this.winnerSide = 0;
        this.messageCode = 5;
      }
      else if (cpuSum < humanSum)
      {
        this.winnerSide = 1;
        this.messageCode = 4;
      }
      else
      {
        Domino cpuTile = findHighest(this.cpuPieces);
        Domino humanTile = findHighest(this.humanPieces);
        if (humanTile.precedes(cpuTile))
        {
          this.winnerSide = 0;
          this.messageCode = 7;
        }
        else
        {
          this.winnerSide = 1;
          this.messageCode = 6;
        }

      }

      return true;
    }
    return false;
  }

  /**
   * Chooses the CPU's tile and side, sets currentPiece and selectedSide, and takes the tile out of
   * cpuPieces.
   */
  private void playTile()
  {
    // On an empty board the CPU plays the tile that chooseFirst marked with highlight 3, always on
    // side 1.
    if (this.board.isEmpty())
    {
      int count = this.cpuPieces.size();
      for (int i = 0; i < count; i++)
      {
        Domino piece = (Domino)this.cpuPieces.elementAt(i);
        if (piece.highlight != 3)
          continue;
        this.currentPiece = piece;

        this.selectedSide = 1;
        this.cpuPieces.removeElement(piece);

        break;
      }

      this.moveSearch.removePiece(this.currentPiece, this.selectedSide);
      return;
    }

    // On a board with tiles, moveSearch chooses the move, and the tile it names is removed from
    // the hand here.
    TileSlot move = this.moveSearch.bestMove();
    this.currentPiece = move.tile;
    this.selectedSide = move.side;
    this.cpuPieces.removeElement(move.tile);
  }

  /**
   * An empty board accepts a play, so it returns true without changing any flags. Otherwise it
   * flags each tile that fits an end and reports whether any did.
   */
  private boolean markPlayable(Vector hand)
  {
    if (this.board.isEmpty()) {
      return true;
    }
    boolean canPlay = false;
    int count = hand.size();
    for (int i = 0; i < count; i++)
    {
      Domino piece = (Domino)hand.elementAt(i);
      // The placed flag doubles as a "playable" marker. Only the first playable tile gets highlight
      // 3, which is the highlight the human cursor starts from.
      piece.placed = this.board.touchesEnd(piece);
      if (piece.placed)
      {
        if (!canPlay)
        {
          piece.highlight = 3;
        }
        canPlay = true;
      }
    }

    return canPlay;
  }

  /**
   * Ranks the tiles by opensBefore; chooseFirst uses the result to decide who opens.
   */
  private Domino findBest(Vector hand)
  {
    int count = hand.size();
    Domino best = null;
    for (int i = 0; i < count; i++)
    {
      Domino piece = (Domino)hand.elementAt(i);
      // Keeps the last tile for which opensBefore(best) holds, starting from null. The result is
      // null only when the hand is empty.
      if (!piece.opensBefore(best)) {
        continue;
      }
      best = piece;
    }

    return best;
  }

  /**
   * Same scan as findBest but ordered by precedes; decideRound uses it to break a tie in pip
   * totals.
   */
  private Domino findHighest(Vector hand)
  {
    int count = hand.size();
    Domino best = null;
    for (int i = 0; i < count; i++)
    {
      Domino piece = (Domino)hand.elementAt(i);
      if (!piece.precedes(best)) {
        continue;
      }
      best = piece;
    }

    return best;
  }

  /**
   * Compares the best opener of each hand. The CPU goes first whenever the human's tile does not
   * open before the CPU's, ties included. The winning tile is flagged placed and given highlight
   * 3.
   */
  private int chooseFirst()
  {
    int index = 0;

    Domino humanBest = findBest(this.humanPieces);
    Domino cpuBest = findBest(this.cpuPieces);
    if (humanBest.opensBefore(cpuBest))
    {
      humanBest.placed = true;
      humanBest.highlight = 3;
    }
    else
    {
      cpuBest.placed = true;
      cpuBest.highlight = 3;
      index = 1;
    }

    return index;
  }

  /**
   * Puts all 28 tiles back in the deck, hidden, and deals 7 random tiles to each hand. It then
   * rebuilds moveSearch and lays out the human hand. The deal runs in state 3, so dealOne gives
   * these tiles no face-down slide.
   */
  private void dealHand()
  {
    this.deck.removeAllElements();

    Domino piece = null;
    for (int i = 0; i < 28; i++)
    {
      piece = (Domino)this.allPieces.elementAt(i);
      this.deck.addElement(piece);
      piece.visible = false;
    }

    this.humanPieces.removeAllElements();
    this.cpuPieces.removeAllElements();

    for (int i = 0; i < 7; i++) {
      dealOne(this.humanPieces);
    }
    for (int i = 0; i < 7; i++) {
      dealOne(this.cpuPieces);
    }
    // The moveSearch is rebuilt after both hands are dealt, so it sees the final CPU hand.
    this.moveSearch.reset(this.board, this.cpuPieces, this.allPieces);
    // The CPU hand stays hidden at (2,188), the spot that bought tiles slide to; paint draws
    // CPU-hand tiles only while they are face down.
    for (int i = 0; i < 7; i++) {
      Domino tile = (Domino)this.cpuPieces.elementAt(i);
      tile.visible = false;
      tile.faceDown = false;
      tile.x = 2;
      tile.y = 188;
    }

    // Gives the deal 10 frames to show before state 12 lets play start.
    this.pauseTicks = 10;

    layoutPieces(0, false);
  }

  /**
   * Moves one random tile from the deck to the hand. It returns false and changes nothing when the
   * deck is empty. Each tile starts at (30,188), beside the deck counter.
   */
  private boolean dealOne(Vector hand)
  {
    int remaining = this.deck.size();
    if (remaining == 0)
    {
      return false;
    }

    int pick = randomIndex(remaining);
    Domino tile = (Domino)this.deck.elementAt(pick);
    hand.addElement(tile);
    this.deck.removeElementAt(pick);

    this.animDelay = 6;

    tile.x = 30;
    tile.y = 188;
    // The branch follows turnSide, not the hand that receives the tile.
    if (this.turnSide == 0)
    {
      tile.horizontal = true;

      // Only a draw during play, which happens in state 5, sets the faceDown flag that drives the
      // slide animation. Tiles from the initial deal skip it.
      if (state == 5)
      {
        tile.faceDown = true;
      }

      tile.visible = true;

      // Lays the whole human hand out again with a 6-frame slide, so the new tile and the others
      // move into their grid places.
      layoutPieces(this.animDelay, true);
    } else {
      // A CPU purchase is shown as a face-down tile sliding from (30,188) to (2,188) over 6 steps.
      if (state == 5)
      {
        tile.faceDown = true;
        tile.visible = false;

        tile.horizontal = true;
        tile.moveTo(30, 188, 2, 188, 6, false);
      }

    }

    return true;
  }

  /**
   * Places the human hand in rows of 4, bottom row first: x = 63 + (i%4)*29, y = 219 - (i/4+1)*16.
   * For example tile 5 goes to (92,187), and rows grow upward. delay is passed on to slideTo.
   */
  private void layoutPieces(int delay, boolean animate)
  {
    Domino piece = null;

    int spread = 0;
    int offset = 0;

    boolean horizontal = true;
    if (horizontal)
    {
      spread = 29;
      offset = 16;
    }
    else
    {
      spread = 16;
      offset = 29;
    }
    int count = this.humanPieces.size();
    for (int i = 0; i < count; i++)
    {
      piece = (Domino)this.humanPieces.elementAt(i);

      piece.horizontal = horizontal;
      piece.visible = true;
      int x;
      int y;
      // This is true whenever animate is set or the tile is not face down. So tiles that are
      // face down only move when the layout is animated.
      if (((piece.faceDown) && (animate)) || (!piece.faceDown))
      {
        x = 63 + i % 4 * spread;
        y = 219 - (i / 4 + 1) * offset;
        piece.slideTo(x, y, delay, false);
      }
    }
  }

  /**
   * Draws one frame in layers, then counts down counter, animDelay and pauseTicks. While busy is
   * set it draws nothing. A paused frame shows only the pause screen and counts nothing down.
   */
  public final void paint(Graphics g)
  {
    if (busy)
    {
      return;
    }

    busy = true;

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    if (paused)
    {
      paintPause(g);
      busy = false;

      return;
    }

    paintBackground(g);

    // The drawn flag marks a tile as already drawn in this frame. Clearing it first lets every
    // tile be drawn once, in the layer reached first.
    for (int i = 0; i < this.allPieces.size(); i++)
    {
      ((Domino)this.allPieces.elementAt(i)).drawn = false;
    }

    Domino piece = null;

    // Board tiles are drawn before the hand. Moving tiles on top are skipped here and drawn
    // later, above the hand.
    for (int i = 0; i < this.board.tiles.size(); i++)
    {
      piece = (Domino)this.board.tiles.elementAt(i);

      if (piece.moving)
      {
        if (piece.onTop)
        {
          continue;
        }

      }

      paintPiece(g, piece, true);
    }

    // Scores and counts are drawn between the board and the hand, so tiles in the hand cover them.
    paintScores(g);

    paintOverlay(g);

    for (int i = 0; i < this.humanPieces.size(); i++)
    {
      paintPiece(g, (Domino)this.humanPieces.elementAt(i), false);
    }

    for (int i = 0; i < this.board.tiles.size(); i++)
    {
      piece = (Domino)this.board.tiles.elementAt(i);

      if (piece.moving)
      {
        if (piece.onTop)
        {
          paintPiece(g, piece, false);
        }

      }

    }

    // Only face-down CPU tiles, such as a purchase in flight, are drawn here; the rest of the CPU
    // hand is never shown.
    for (int i = 0; i < this.cpuPieces.size(); i++)
    {
      piece = (Domino)this.cpuPieces.elementAt(i);

      if (piece.faceDown)
      {
        paintPiece(g, piece, false);
      }

    }

    // During the intro every tile is drawn; the drawn flags keep tiles from earlier layers from
    // being drawn twice.
    if (this.counter > 0)
    {
      for (int i = 0; i < this.allPieces.size(); i++)
      {
        paintPiece(g, (Domino)this.allPieces.elementAt(i), false);
      }

    }

    paintMessage(g);

    if (this.counter > 0)
    {
      this.counter -= 1;
    }

    if (this.animDelay > 0)
    {
      this.animDelay -= 1;
    }

    if (this.pauseTicks > 0)
    {
      this.pauseTicks -= 1;
    }

    busy = false;
  }

  /**
   * Draws the pause background and the label with a one-pixel outline: four copies offset
   * diagonally in one color, then the label in another color on top, centered at x 88 with anchor
   * 17 (HCENTER|TOP). The color and font in use before the call are restored afterwards.
   */
  private void paintPause(Graphics g)
  {
    if (this.pauseBackground == null)
    {
      this.pauseBackground = ResourceLoader.getImage(3, 0);
    }

    g.drawImage(this.pauseBackground, 0, 0, 20);

    int color = g.getColor();

    Font previousFont = g.getFont();

    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    g.setFont(f);

    g.setColor(4406392);

    // Centers the text vertically on the 220 px screen; a 16 px font gives (220-16)/2 = 102, and
    // the outline copies sit 1 px above and below that.
    g.drawString(pauseText, 87, (220 - f.getHeight()) / 2 - 1, 17);

    g.drawString(pauseText, 89, (220 - f.getHeight()) / 2 - 1, 17);

    g.drawString(pauseText, 87, (220 - f.getHeight()) / 2 + 1, 17);

    g.drawString(pauseText, 89, (220 - f.getHeight()) / 2 + 1, 17);

    g.setColor(16777215);

    g.drawString(pauseText, 88, (220 - f.getHeight()) / 2, 17);

    g.setColor(color);
    g.setFont(previousFont);
  }

  /**
   * Loads the background image on first use and keeps it, then draws it from the top-left corner
   * (anchor 20, TOP|LEFT).
   */
  private void paintBackground(Graphics g)
  {
    if (this.background == null)
    {
      this.background = ResourceLoader.getImage(2, 0);
    }

    g.drawImage(this.background, 0, 0, 20);
  }

  /**
   * Draws counts right-aligned with anchor 24 (TOP|RIGHT): the deck size and CPU hand size in
   * black at y 189, then both scores in white at y 164.
   */
  private void paintScores(Graphics g)
  {
    StringBuffer text = null;

    int cpuCount = this.cpuPieces.size();
    int deckCount = this.deck.size();

    g.setColor(0, 0, 0);

    text = new StringBuffer();
    text.append("").append(deckCount);

    g.drawString(text.toString(), 56, 189, 24);

    text = new StringBuffer();
    text.append("").append(cpuCount);

    g.drawString(text.toString(), 27, 189, 24);

    g.setColor(255, 255, 255);

    text = new StringBuffer();
    text.append("").append(this.playerScore);

    g.drawString(text.toString(), 28, 164, 24);

    text = new StringBuffer();
    text.append("").append(this.opponentScore);

    g.drawString(text.toString(), 52, 164, 24);
  }

  private void paintOverlay(Graphics g)
  {
  }

  /**
   * Builds each tile fresh in a new 27x14 or 14x27 image. It uses the back image when face down;
   * otherwise it draws a base image chosen by highlight and placed, an overlay for highlights, and
   * then the two pip halves. Tiles already drawn this frame are skipped, as are tiles neither
   * visible nor face down. Each drawn tile steps its animation once through advance.
   */
  private void paintPiece(Graphics g, Domino piece, boolean placed)
  {
    if (piece.drawn) {
      return;
    }
    if ((!piece.visible) && (!piece.faceDown)) {
      return;
    }

    Image pieceImage = null;

    if (piece.horizontal)
    {
      pieceImage = Image.createImage(27, 14);
    }
    else
    {
      pieceImage = Image.createImage(14, 27);
    }

    Graphics pieceGraphics = pieceImage.getGraphics();
    Image baseTile = null;
    Image overlayTile = null;

    if (piece.faceDown)
    {
      pieceGraphics.drawImage(ResourceLoader.getImage(5, 0), 0, 0, 20);
    }
    else
    {
      // Highlight 3 uses only the full overlay. Highlights 1 and 2 draw a base plus half the
      // overlay. With no highlight, placed (playable) tiles get one base image and other tiles
      // another.
      if (piece.highlight != 0)
      {
        if (piece.horizontal)
        {
          overlayTile = ResourceLoader.getImage(7, 0);

          if (piece.highlight != 3)
          {
            baseTile = ResourceLoader.getImage(4, 0);
          }

        }
        else
        {
          overlayTile = ResourceLoader.getImage(8, 0);

          if (piece.highlight != 3)
          {
            baseTile = ResourceLoader.getImage(9, 0);
          }

        }

      }
      else if (piece.placed)
      {
        if (piece.horizontal)
        {
          baseTile = ResourceLoader.getImage(4, 0);
        }
        else
        {
          baseTile = ResourceLoader.getImage(9, 0);
        }

      }
      else
      {
        baseTile = ResourceLoader.getImage(6, 0);
      }

      if (piece.highlight == 0)
      {
        pieceGraphics.setClip(0, 0, baseTile.getWidth(), baseTile.getHeight());

        pieceGraphics.drawImage(baseTile, 0, 0, 20);
      }
      else
      {
        if (piece.highlight == 3)
        {
          pieceGraphics.drawImage(overlayTile, 0, 0, 20);
        }
        else
        {
          pieceGraphics.drawImage(baseTile, 0, 0, 20);

          if (piece.horizontal)
          {
            // For a highlight other than 3, only half of the overlay is drawn. Which
            // half depends on the highlight and on the flipped flag.
            if (((piece.highlight == 1) && (!piece.flipped)) || ((piece.highlight == 2) && (piece.flipped)))
            {
              pieceGraphics.setClip(0, 0, 13, 14);
            }
            else
            {
              pieceGraphics.setClip(13, 0, 13, 14);
            }
          }
          else if (((piece.highlight == 1) && (!piece.flipped)) || ((piece.highlight == 2) && (piece.flipped)))
          {
            pieceGraphics.setClip(0, 0, 14, 13);
          }
          else
          {
            pieceGraphics.setClip(0, 13, 14, 13);
          }

          pieceGraphics.drawImage(overlayTile, 0, 0, 20);
        }

      }

      // Loads the pip strip once and reuses it for every tile.
      if (this.pipImage == null)
      {
        this.pipImage = ResourceLoader.getImage(10, 0);
      }

      // Each half is a 12x12 window, at (1,1) for one half and at (14,1) or (1,14) for the other;
      // flipped swaps which half shows leftPip. A count of 0 draws no pips, so that half shows
      // only the base image.
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 12;
      int clipHeight = 12;

      if (piece.leftPip > 0)
      {
        if (piece.flipped)
        {
          if (piece.horizontal)
          {
            clipX = 14;
            clipY = 1;
          }
          else
          {
            clipX = 1;
            clipY = 14;
          }

        }
        else
        {
          clipX = 1;
          clipY = 1;
        }

        pieceGraphics.setClip(clipX, clipY, clipWidth, clipHeight);

        int drawX = clipX;
        int drawY = clipY;

        int pipOffset = 0;
        if (piece.horizontal)
        {
          // The pip image is a horizontal strip of 12 px cells, and the offset picks the cell. For
          // example, 4 pips means a shift of 36. Upright tiles with 6 pips use a fixed 72.
          pipOffset = (piece.leftPip - 1) * 12;
        }
        else if (piece.leftPip < 6)
        {
          pipOffset = (piece.leftPip - 1) * 12;
        }
        else
        {
          pipOffset = 72;
        }

        pieceGraphics.drawImage(this.pipImage, drawX - pipOffset, drawY, 20);
      }

      if (piece.rightPip > 0)
      {
        if (piece.flipped)
        {
          clipX = 1;
          clipY = 1;
        }
        else if (piece.horizontal)
        {
          clipX = 14;
          clipY = 1;
        }
        else
        {
          clipX = 1;
          clipY = 14;
        }

        pieceGraphics.setClip(clipX, clipY, clipWidth, clipHeight);

        int drawX = clipX;
        int drawY = clipY;

        // Same cell selection as for the left half: a shift of 12 px per pip beyond the first,
        // with upright 6s fixed at 72.
        if (piece.horizontal)
        {
          drawX -= (piece.rightPip - 1) * 12;
        }
        else if (piece.rightPip < 6)
        {
          drawX -= (piece.rightPip - 1) * 12;
        }
        else
        {
          drawX -= 72;
        }

        pieceGraphics.drawImage(this.pipImage, drawX, drawY, 20);
      }

    }

    // Tiles on the board are clipped to the board area unless they are moving on top.
    if (((placed) && (!piece.moving)) || (
      (piece.moving) && (!piece.onTop)))
    {
      // Tiles on the board are clipped to the board area unless they move on top. The
      // full screen clip is restored afterwards.
      g.setClip(0, 0, this.board.boardWidth, this.board.boardHeight);
    }

    g.drawImage(pieceImage, piece.x, piece.y, 20);

    // Restores the full 176x220 clip so the next drawing is not cut to the board area.
    g.setClip(0, 0, 176, 220);

    piece.drawn = true;

    // Steps the tile's animation once per painted frame, which is what makes slides progress.
    piece.advance();
  }

  /**
   * Looks up to four localized lines for messageType and draws them centered in a framed box. The
   * box is as wide as the widest line plus 6, and as tall as the non-empty lines with 2 px between
   * them plus 6; two 14 px lines give 14+14+2+6 = 36.
   */
  private void paintMessage(Graphics g)
  {
    if (this.messageType == 0) {
      return;
    }
    g.setColor(255, 255, 255);

    String str1 = "";
    String str2 = "";
    String str3 = "";
    String str4 = "";

    switch (this.messageType)
    {
    case 1:
      str1 = Localization.translate("CHOOSE_SIDE");
      break;
    case 3:
      str1 = Localization.translate("YOU_BUY");
      break;
    case 2:
      str1 = Localization.translate("CEL_BUY");
      break;
    case 4:
      str1 = Localization.translate("CEL_WIN_SOMA1");
      str2 = Localization.translate("CEL_WIN_SOMA2");
      str3 = Localization.translate("CEL_WIN_SOMA3");
      str4 = Localization.translate("CEL_WIN_SOMA4");
      break;
    case 5:
      str1 = Localization.translate("YOU_WIN_SOMA1");
      str2 = Localization.translate("YOU_WIN_SOMA2");
      str3 = Localization.translate("YOU_WIN_SOMA3");
      str4 = Localization.translate("YOU_WIN_SOMA4");
      break;
    case 6:
      str1 = Localization.translate("CEL_WIN_SMALL1");
      str2 = Localization.translate("CEL_WIN_SMALL2");
      str3 = Localization.translate("CEL_WIN_SMALL3");
      str4 = Localization.translate("CEL_WIN_SMALL4");
      break;
    case 7:
      str1 = Localization.translate("YOU_WIN_SMALL1");
      str2 = Localization.translate("YOU_WIN_SMALL2");
      str3 = Localization.translate("YOU_WIN_SMALL3");
      str4 = Localization.translate("YOU_WIN_SMALL4");
      break;
    case 8:
    case 9:
      if (this.messageType == 8)
      {
        str1 = Localization.translate("CEL_WIN1");
        str2 = Localization.translate("CEL_WIN2");
        // The win line begins with lastScore, and a singular or plural word is appended depending
        // on whether lastScore is 1.
        str3 = new StringBuffer().append(this.lastScore).append(Localization.translate("CEL_WIN3")).toString();
      }
      else
      {
        str1 = Localization.translate("YOU_WIN1");
        str2 = Localization.translate("YOU_WIN2");
        str3 = new StringBuffer().append(this.lastScore).append(Localization.translate("YOU_WIN3")).toString();
      }

      if (this.lastScore == 1)
      {
        str3 = new StringBuffer().append(str3).append(Localization.translate("SINGULAR")).toString();
      }
      else
      {
        str3 = new StringBuffer().append(str3).append(Localization.translate("PLURAL")).toString();
      }

    }

    Font previousFont = g.getFont();
    Font f = previousFont;
    g.setFont(f);

    int boxWidth = f.stringWidth(str1);

    if (f.stringWidth(str2) > boxWidth)
    {
      boxWidth = f.stringWidth(str2);
    }
    if (f.stringWidth(str3) > boxWidth)
    {
      boxWidth = f.stringWidth(str3);
    }
    if (f.stringWidth(str4) > boxWidth)
    {
      boxWidth = f.stringWidth(str4);
    }

    int boxHeight = 0;

    int lineHeight = f.getHeight();

    boolean lineExists = false;
    if (str4.length() > 0)
    {
      boxHeight = lineHeight;

      lineExists = true;
    }

    if (str3.length() > 0)
    {
      boxHeight += lineHeight;

      if (lineExists) {
        boxHeight += 2;
      }
      else {
        lineExists = true;
      }

    }

    if (str2.length() > 0)
    {
      boxHeight += lineHeight;

      if (lineExists) {
        boxHeight += 2;
      }
      else {
        lineExists = true;
      }

    }

    if (str1.length() > 0)
    {
      boxHeight += lineHeight;

      if (lineExists) {
        boxHeight += 2;
      }
      else {
        lineExists = true;
      }

    }

    boxWidth += 6;
    boxHeight += 6;

    // Centers the box on the 176x220 screen and raises it by 3 px.
    int boxX = (176 - boxWidth) / 2;
    int boxY = (220 - boxHeight) / 2 - 3;

    g.setColor(3526647);
    g.drawRect(boxX, boxY, boxWidth, boxHeight);

    g.setColor(3293864);
    g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);

    int lineStep = lineHeight + 2;

    // The text starts 3 px below the frame top, inside the padding, and each line is lineHeight+2
    // below the previous one.
    int y = (220 - boxHeight) / 2;

    g.setColor(16777215);

    g.drawString(str1, 88, y, 17);
    g.drawString(str2, 88, y + lineStep, 17);
    g.drawString(str3, 88, y + 2 * lineStep, 17);
    g.drawString(str4, 88, y + 3 * lineStep, 17);

    g.setFont(previousFont);
  }

  public final void keyPressed(int whatKey)
  {
    handleKey(whatKey, true);
  }

  /**
   * Handles a key for the current state. Key -7 leaves for the main menu: it pauses, stops sound
   * and enables menu item 1 before switching screens. While paused, any other key resumes, and -6
   * pauses. Otherwise state 11 picks a board end, state 7 moves the highlight or plays the
   * highlighted tile, and state 14 starts the next round.
   */
  private final void handleKey(int i, boolean isKeyPress)
  {
    if (i == -7)
    {
      pause(true);

      this.soundManager.stopAll();

      MainMenuScreen.itemEnabled[1] = true;

      GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);

      return;
    }

    if (paused)
    {
      resume(true);

      return;
    }

    if (i == -6)
    {
      pause(false);

      return;
    }

    switch (state)
    {
    case 11:
      switch (i)
      {
      case -3:
      case Canvas.KEY_NUM4:
        // setPlaySide marks end 1 or 2. The select key then copies board.playSide into
        // selectedSide and goes to state 10, which places the tile.
        this.board.setPlaySide(1);

        repaint();

        break;
      case -4:
      case Canvas.KEY_NUM6:
        this.board.setPlaySide(2);

        repaint();

        break;
      case -5:
      case Canvas.KEY_NUM5:
        this.selectedSide = this.board.playSide;

        state = 10;

        setMessage(0);

        break;
      case -2:
      case Canvas.KEY_NUM8:
        // Scrolls the board by one tile length, 27 px, in either direction.
        this.board.scroll(27);

        break;
      case -1:
      case Canvas.KEY_NUM2:
        this.board.scroll(-27);
      }break;
    case 7:
      if ((i != -3) && (i != Canvas.KEY_NUM4))
      {
        if ((i == -4) || (i == Canvas.KEY_NUM6))
        {
          int count = this.humanPieces.size();
          Domino choice = null;
          Domino fallback = null;
          boolean isFirst = true;

          // Moves the highlight (3) to the next playable tile after the current one. If
          // there is none, it wraps to the first playable tile, and if there is no playable tile
          // the highlight stays where it was.
          for (int index = 0; index < count; index++)
          {
            Domino current = (Domino)this.humanPieces.elementAt(index);

            if (current.highlight != 0)
            {
              fallback = current;

              current.highlight = 0;
            }
            else if (current.placed)
            {
              if (fallback != null)
              {
                choice = current;

                break;
              }

              if (isFirst)
              {
                isFirst = false;

                choice = current;
              }

            }

          }

          if (choice == null)
          {
            choice = fallback;
          }

          choice.highlight = 3;
        }
        else if ((i == -5) || (i == Canvas.KEY_NUM5))
        {
          // Takes the highlighted tile out of the hand as currentPiece and hands over to state 8,
          // which works out its board end.
          int count = this.humanPieces.size();
          Domino choice = null;
          boolean isFirst = true;

          for (int index = 0; index < count; index++)
          {
            Domino current = (Domino)this.humanPieces.elementAt(index);

            if (current.highlight != 0)
            {
              choice = current;

              current.highlight = 0;

              this.humanPieces.removeElement(current);

              break;
            }

          }

          this.currentPiece = choice;

          state = 8;
        }
        else if ((i == -1) || (i == Canvas.KEY_NUM2))
        {
          this.board.scroll(-27);
        }
        else if ((i == -2) || (i == Canvas.KEY_NUM8))
        {
          this.board.scroll(27);
        }

      }
      else {
        // Moves the highlight to the nearest playable tile before the current one. If none comes
        // before it, the scan runs on and ends on the last playable tile, wrapping round. If no
        // tile is playable, the highlight stays where it was.
        int count = this.humanPieces.size();
        Domino choice = null;
        Domino fallback = null;
        for (int index = 0; index < count; index++)
        {
          Domino current = (Domino)this.humanPieces.elementAt(index);

          if (current.highlight != 0)
          {
            fallback = current;

            current.highlight = 0;

            if (choice != null)
            {
              break;
            }
          }
          else if (current.placed)
          {
            choice = current;
          }

        }

        if (choice == null)
        {
          choice = fallback;
        }

        choice.highlight = 3;
      }

      break;
    // Any key ends the result display at once, like the timeout in update.
    case 14:
      state = 1;
      break;
    }
  }

  /**
   * Sets the message and repaints so it shows on the next frame; code 0 clears it.
   */
  private void setMessage(int code)
  {
    this.messageType = code;
    repaint();
  }
}
