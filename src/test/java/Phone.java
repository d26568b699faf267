import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts GameMIDlet once in MicroEmulator's headless phone and, as the phone's
 * display would, draws its frames and hands it the keys on the display's event thread.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;
    public static final int SELECTED = 0xFFF41C;

    public static GameScreen firstScene;
    private static boolean started;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * A frame of the screen that keeps the texts drawn on it, with their colour, underline, x and
     * anchor.
     */
    static final class Screen extends J2SEDisplayGraphics {
        final Vector texts = new Vector();
        final Vector xs = new Vector();
        final Vector anchors = new Vector();
        final Vector colors = new Vector();
        final Vector underlined = new Vector();

        Screen() {
            // The same 176 by 220 size that the scenes paint.
            this(new J2SEMutableImage(176, 220));
        }

        private Screen(J2SEMutableImage image) {
            super(clipped(image), image);
        }

        private static Graphics2D clipped(J2SEMutableImage image) {
            Graphics2D g = (Graphics2D) image.getImage().getGraphics();
            g.setClip(0, 0, 176, 220);
            return g;
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.addElement(text);
            xs.addElement(new Integer(x));
            anchors.addElement(new Integer(anchor));
            // Only the RGB bits, so colours compare equal to 0xRRGGBB constants.
            colors.addElement(new Integer(getColor() & 0xFFFFFF));
            underlined.addElement(Boolean.valueOf(getFont().isUnderlined()));
            super.drawString(text, x, y, anchor);
        }

        String in(int color) {
            // The text of the first string drawn in that colour, or null if there is none.
            int i = colors.indexOf(new Integer(color));
            return i < 0 ? null : (String) texts.elementAt(i);
        }
    }

    public static synchronized void start() {
        // Once per JVM: every test shares this one running MIDlet.
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            firstScene = GameView.currentScene;
        }
    }

    /**
     * Draws the current scene on the display's event thread, where the display's own paints
     * run. The game is not drawn while it deals (state 3): the game's thread then empties the
     * hands that a frame walks through.
     */
    public static Screen frame() throws Exception {
        Screen screen = new Screen();
        // Read once, so the scene that is checked is the one that is painted.
        GameScreen scene = GameView.currentScene;
        if (scene != null && !(scene == GameMIDlet.gameScreen && state() == 3)) {
            serially(() -> scene.paint(screen));
        }
        return screen;
    }

    /**
     * The texts of the next frame that draws any.
     */
    public static Vector texts() throws Exception {
        Vector texts;
        while ((texts = frame().texts).isEmpty()) {
            Thread.sleep(10);
        }
        return texts;
    }

    /**
     * Runs the action on the display's event thread, where the phone hands over its keys and
     * paints, so that it never meets the display's own paint.
     */
    public static void serially(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // finally releases the latch even if the action throws; a run that never comes fails after
        // ten seconds.
        GameMIDlet.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Hands the key to the game as the phone does, and draws a frame after it.
     */
    public static Screen press(int key) throws Exception {
        serially(() -> GameMIDlet.screenManager.keyPressed(key));
        return frame();
    }

    /**
     * Draws frames until the condition holds; fails after twenty seconds.
     */
    public static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the deadline, so one that holds is never failed.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            frame();
            Thread.sleep(10);
        }
    }

    public static void menu() throws Exception {
        start();
        // Waits for the splash to leave first, so its own switch to the menu does not follow this
        // one.
        until(() -> GameView.currentScene != GameMIDlet.splashScreen);
        GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);
    }

    /**
     * Starts the MIDlet again, as the phone does after an exit. The splash waits its two seconds
     * again, as on a new start, so that the new display holds the canvas before the menu.
     */
    public static void restart() throws Exception {
        // ticks is private; it must be 0 again or the splash would leave at once.
        Field ticks = SplashScreen.class.getDeclaredField("ticks");
        ticks.setAccessible(true);
        ticks.setInt(GameMIDlet.splashScreen, 0);
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        ((Common) f.get(null)).initMIDlet(true);
        menu();
    }

    /**
     * Starts a new game from the menu and waits for its first turn.
     */
    public static PlayScreen newGame() throws Exception {
        menu();
        // Command 0 is New game, as chosen in the menu.
        GameMIDlet.instance.handleCommand(0);
        // The phone may open the round, so either a player turn or a tile on the board ends the
        // wait.
        until(() -> state() == 7 || !GameMIDlet.gameScreen.board.isEmpty());
        return GameMIDlet.gameScreen;
    }

    private static Field stateField() throws Exception {
        Field f = PlayScreen.class.getDeclaredField("state");
        f.setAccessible(true);
        return f;
    }

    public static int state() throws Exception {
        // state is static on PlayScreen, hence the null receiver.
        return stateField().getInt(null);
    }

    public static void setState(int state) throws Exception {
        stateField().setInt(null, state);
    }
}
