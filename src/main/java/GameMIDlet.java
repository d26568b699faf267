/*
 * Runs the application lifecycle and swaps screens on one shared GameView canvas. startApp reads
 * the sound, score and language settings from record stores, loads that language's strings,
 * installs the canvas and shows the splash. After that, showScreen and handleCommand set scenes on
 * the canvas, creating most screens on first use and keeping each in a static field, so other
 * classes can reach them through GameMIDlet.instance. The load and open calls made on each visit
 * refresh a screen's text, and destroyApp writes the sound and language settings back before
 * exiting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements CommandListener {

    /**
     * The constructor sets display and instance; they are static so screens can call back, as
     * TextReader does through instance.showScreen.
     */
    public static Display display;
    public static GameMIDlet instance;
    public static SplashScreen splashScreen;
    public static TextReader helpScreen;
    public static OptionsScreen optionsScreen;
    public static PlayScreen gameScreen;
    public static LanguageScreen languageScreen;
    public static long score;
    public static GameView screenManager = new GameView();
    public static int language;
    /**
     * Created eagerly, unlike the other screens, so reloadStrings and showScreen can reload it
     * without a null check on first use.
     */
    public static MainMenuScreen mainMenuScreen = new MainMenuScreen();

    // Screens
    public static final byte SCREEN_SPLASH = 0;
    /**
     * showScreen does nothing for an id outside these six values.
     */
    public static final byte SCREEN_MENU = 1;
    public static final byte SCREEN_MENU_IN_GAME = 2;
    public static final byte SCREEN_HELP = 3;
    public static final byte SCREEN_OPTIONS = 4;
    public static final byte SCREEN_LANGUAGE = 5;

    public GameMIDlet() {
        display = Display.getDisplay(this);
        instance = this;
        // Sound starts enabled; startApp then replaces this with the saved setting.
        SoundManager.enabled = true;
    }

    protected final void startApp() throws MIDletStateChangeException {
        // Each setting is decimal text in record 1 of its own store, and load falls back to the
        // given default, so a first run has sound on, score 60000 and language index 0.
        SoundManager.enabled = Integer.parseInt(SaveData.load("options", 1, 1)) == 1;
        score = Integer.parseInt(SaveData.load("score", 1, 60000));
        language = Integer.parseInt(SaveData.load("lang", 1, 0));
        // Language must be set before reloadStrings, which loads the strings for the chosen
        // language.
        Localization.setLanguageIndex(language);
        reloadStrings();
        // GameScreen.canvas must point at the manager before showScreen, because the menu
        // cases call showLoading on it.
        GameScreen.canvas = screenManager;
        display.setCurrent(screenManager);
        showScreen(SCREEN_SPLASH);
    }

    protected final void pauseApp() {
        notifyPaused();
    }

    protected final void destroyApp(boolean unconditional) {
        // Written as decimal text to record 1, the same form startApp parses back.
        SaveData.save("options", "" + (SoundManager.enabled ? 1 : 0), 1);
        SaveData.save("lang", "" + Localization.getLanguageIndex(), 1);
        notifyDestroyed();
    }

    /**
     * The two menu ids share one screen and differ only in the flag passed to load, with the
     * canvas's loading indicator shown while it loads; the other screens are built once and
     * reused.
     */
    public final void showScreen(byte screen) {
        switch (screen) {
            case SCREEN_SPLASH:
                if (splashScreen == null) {
                    splashScreen = new SplashScreen();
                }
                screenManager.setScene(splashScreen);
                break;

            case SCREEN_MENU:
                GameScreen.canvas.showLoading();
                mainMenuScreen.load(false);
                GameScreen.canvas.hideLoading();
                screenManager.setScene(mainMenuScreen);
                break;

            case SCREEN_MENU_IN_GAME:
                GameScreen.canvas.showLoading();
                mainMenuScreen.load(true);
                GameScreen.canvas.hideLoading();
                screenManager.setScene(mainMenuScreen);
                break;

            case SCREEN_HELP:
                if (helpScreen == null) {
                    helpScreen = new TextReader();
                }
                try {
                    // The help text is read again on every visit from a resource named by the
                    // locale code plus "_hlp", so a language change shows up in help; read errors
                    // are swallowed and the screen keeps whatever text it already holds.
                    helpScreen.readUtf8Text(getClass().getResourceAsStream(
                            Localization.getLocaleCode() + "_hlp"));
                } catch (Exception err) {
                }
                screenManager.setScene(helpScreen);
                break;

            case SCREEN_OPTIONS:
                if (optionsScreen == null) {
                    optionsScreen = new OptionsScreen();
                }
                optionsScreen.open();
                screenManager.setScene(optionsScreen);
                break;

            case SCREEN_LANGUAGE:
                if (languageScreen == null) {
                    languageScreen = new LanguageScreen();
                }
                languageScreen.open();
                screenManager.setScene(languageScreen);
                break;
        }
    }

    /**
     * Collects garbage before loading the new strings, then reloads each screen that already
     * exists so its text follows the new language; screens still null are skipped.
     */
    public final void reloadStrings() {
        System.gc();
        Localization.loadStrings(getClass());
        if (mainMenuScreen != null) {
            mainMenuScreen.load(false);
        }
        if (optionsScreen != null) {
            optionsScreen.open();
        }
        if (languageScreen != null) {
            languageScreen.open();
        }
    }

    public final void commandAction(Command cmd, Displayable active) {
        // A command's priority doubles as the action code, so priorities 0 to 5 select the cases
        // of handleCommand and any other priority does nothing.
        handleCommand(cmd.getPriority());
    }

    public final void handleCommand(int cmd) {
        switch (cmd) {
            // New game restarts play even when a PlayScreen already exists, whereas case 1 resumes
            // an existing one and starts a fresh game only when none was created yet.
            case 0: // New game
                GameScreen.canvas.showLoading();
                // Dropping the language screen before the game loads lets gc reclaim it; it is
                // recreated on the next visit.
                languageScreen = null;
                System.gc();
                if (gameScreen == null) {
                    gameScreen = new PlayScreen();
                }
                gameScreen.loadPauseText();
                gameScreen.startGame();
                screenManager.setScene(gameScreen);
                break;

            case 1: // Continue game
                GameScreen.canvas.showLoading();
                languageScreen = null;
                System.gc();
                if (gameScreen == null) {
                    gameScreen = new PlayScreen();
                    gameScreen.loadPauseText();
                    gameScreen.startGame();
                } else {
                    gameScreen.loadPauseText();
                    gameScreen.resume(true);
                }
                screenManager.setScene(gameScreen);
                break;

            case 2: // Options
                showScreen(SCREEN_OPTIONS);
                break;

            case 3: // Help
                showScreen(SCREEN_HELP);
                break;

            case 4: // Language
                showScreen(SCREEN_LANGUAGE);
                break;

            case 5: // Exit
                // destroyApp saves the sound and language settings before notifying the platform,
                // so Exit keeps them.
                destroyApp(false);
                break;
        }
    }
}
