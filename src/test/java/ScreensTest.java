/*
 * Drives the game's screens the way a phone would. The Phone helper starts or restarts the MIDlet,
 * presses keys and reads the painted texts, while each assertion checks GameView.currentScene or
 * other static state. Because SoundManager.enabled, the language index and
 * MainMenuScreen.itemEnabled are static and outlive a single test, the tests that change sound or
 * language put them back in finally blocks. Numbered handleCommand calls open the options (2) and
 * help (3) screens directly, so a test does not have to steer the menu to reach them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The scenes around the game, driven through GameMIDlet as the phone starts it.
 */
public class ScreensTest {

    @Test
    public void startShowsTheSplashThenTheMenuWithTheSavedSettings() throws Exception {
        Phone.start();
        assertTrue(Phone.firstScene instanceof SplashScreen);
        // Blocks until the splash has handed over to the main menu, so the checks below see the
        // menu rather than the splash.
        Phone.until(() -> GameView.currentScene == GameMIDlet.mainMenuScreen);
        assertTrue(Phone.texts().contains("New game"));
        assertTrue(SoundManager.enabled);
    }

    @Test
    public void aSceneWhoseUpdateFailsIsRunAgainOnceAFrame() throws Exception {
        Phone.menu();
        int[] updates = new int[1];
        GameMIDlet.screenManager.setScene(new GameScreen() {
            public void paint(Graphics g) {
            }

            public void keyPressed(int key) {
            }

            // Throws on every frame, so the count below shows how often the screen manager calls a
            // scene that keeps failing.
            public void update() {
                updates[0]++;
                throw new IllegalStateException("failing scene");
            }
        });
        // In half a second the count must be at least 1 and at most 10. This proves the failing
        // update is retried rather than dropped, yet no more than about once every 50 ms.
        Thread.sleep(500);
        // Swaps the failing scene back out for the menu, so later tests do not inherit it.
        GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);
        assertTrue(updates[0] > 0 && updates[0] <= 10);
    }

    @Test
    public void menuMovesOverTheEnabledItemsAndFireOpensOne() throws Exception {
        Phone.menu();
        // With item 1 disabled, moving down from "New game" must skip straight to "Options".
        // Moving up from "New game" wraps round to "Exit".
        MainMenuScreen.itemEnabled[1] = false;
        // Presses up until "New game" is selected, whatever item the menu started on.
        while (!"New game".equals(Phone.press(Phone.UP).in(Phone.SELECTED))) {
        }
        assertEquals("Options", Phone.press(Phone.DOWN).in(Phone.SELECTED));
        assertEquals("New game", Phone.press(Phone.UP).in(Phone.SELECTED));
        assertEquals("Exit", Phone.press(Phone.UP).in(Phone.SELECTED));
        assertEquals("New game", Phone.press(Phone.DOWN).in(Phone.SELECTED));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertSame(GameMIDlet.optionsScreen, GameView.currentScene);
    }

    @Test
    public void leftSoftKeyPausesAndAnyKeyResumes() throws Exception {
        PlayScreen game = Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        // Takes a snapshot of the game state, so the check after the sleep proves that pausing
        // freezes play.
        int state = Phone.state();
        assertTrue(Phone.texts().contains("PAUSE"));
        Thread.sleep(300);
        assertEquals(state, Phone.state());
        // Any key ends the pause, not only a soft key, and the same game scene stays current.
        Phone.press(Phone.LEFT);
        assertFalse(Phone.texts().contains("PAUSE"));
        assertSame(game, GameView.currentScene);
    }

    @Test
    public void rightSoftKeyLeavesTheGameAndContinueResumesIt() throws Exception {
        PlayScreen game = Phone.newGame();
        // Copies the player's pieces now, so the check after "Continue" proves it resumed this
        // game rather than dealing a new one.
        Object[] hand = game.humanPieces.toArray();
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(GameMIDlet.mainMenuScreen, GameView.currentScene);
        while (!"New game".equals(Phone.press(Phone.UP).in(Phone.SELECTED))) {
        }
        assertEquals("Continue", Phone.press(Phone.DOWN).in(Phone.SELECTED));
        Phone.press(Phone.FIRE);
        assertSame(game, GameView.currentScene);
        assertArrayEquals(hand, game.humanPieces.toArray());
        assertFalse(Phone.texts().contains("PAUSE"));
    }

    @Test
    public void musicPlaysInAGameOnlyWithSoundOn() throws Exception {
        Phone.newGame();
        assertEquals(Player.STARTED, SoundManager.players[0].getState());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(SoundManager.players[0].getState() != Player.STARTED);

        // Opens the options, where FIRE switches sound off.
        GameMIDlet.instance.handleCommand(2);
        Phone.press(Phone.FIRE);
        try {
            Phone.newGame();
            assertTrue(SoundManager.players[0].getState() != Player.STARTED);
        } finally {
            // Turns sound back on, so later tests start with music.
            SoundManager.enabled = true;
        }
    }

    @Test
    public void optionsToggleSoundAndExitSavesItForTheNextStart() throws Exception {
        Phone.menu();
        GameMIDlet.instance.handleCommand(2);
        assertTrue(Phone.texts().contains("Sound: on"));
        // A press returns the next painted frame, whose texts are checked directly.
        assertTrue(Phone.press(Phone.FIRE).texts.contains("Sound: off"));
        assertFalse(SoundManager.enabled);
        Phone.press(Phone.SOFT_LEFT);
        assertSame(GameMIDlet.mainMenuScreen, GameView.currentScene);
        try {
            // Command 5 leaves the app and saves the settings, which the restart must read back.
            GameMIDlet.instance.handleCommand(5);
            Phone.restart();
            assertFalse(SoundManager.enabled);
        } finally {
            SoundManager.enabled = true;
        }
    }

    @Test
    public void languageSwitchesEveryTextAndExitSavesIt() throws Exception {
        Phone.menu();
        GameMIDlet.instance.handleCommand(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        try {
            assertTrue(Phone.press(Phone.FIRE).texts.contains("Sprache"));
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.texts().contains("Neues Spiel"));
            assertEquals("Du ziehst einen Stein", Localization.translate("YOU_BUY"));
            GameMIDlet.instance.handleCommand(3);
            assertTrue(Phone.texts().contains("DOMINO"));

            GameMIDlet.instance.handleCommand(5);
            // Sets the index back to 0 in memory first, so the check after the restart proves the
            // saved value was loaded.
            Localization.setLanguageIndex(0);
            Phone.restart();
            assertEquals(2, Localization.getLanguageIndex());
            assertTrue(Phone.texts().contains("Neues Spiel"));
        } finally {
            Localization.setLanguageIndex(0);
            // Repaints every screen's texts in the default language after the index is reset.
            GameMIDlet.instance.reloadStrings();
        }
    }

    @Test
    public void helpPagesForwardAndBackAndReturnsToTheMenu() throws Exception {
        Phone.menu();
        GameMIDlet.instance.handleCommand(3);
        assertTrue(Phone.texts().contains("DOMINOES"));
        assertTrue(Phone.press(Phone.DOWN).texts.contains("Playing"));
        // The '8' key moves a page forward like DOWN, and '2' moves back like UP. UP on the first
        // page stays there.
        assertTrue(Phone.press('8').texts.contains("Scoring"));
        assertTrue(Phone.press(Phone.UP).texts.contains("Playing"));
        assertTrue(Phone.press('2').texts.contains("DOMINOES"));
        assertTrue(Phone.press(Phone.UP).texts.contains("DOMINOES"));
        Phone.press(Phone.SOFT_LEFT);
        assertSame(GameMIDlet.mainMenuScreen, GameView.currentScene);
    }
}
