import javax.microedition.lcdui.Graphics;

/**
 * First scene: shows the title, then the main menu after two seconds or on any key.
 */
public class SplashScreen extends GameScreen {

    private int ticks;

    public void paint(Graphics g) {
        g.setColor(0x044C8E);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.drawString(Localization.translate("TITLE"), 88, 100, Graphics.TOP | Graphics.HCENTER);
    }

    public void keyPressed(int key) {
        GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);
    }

    public void update() {
        ticks++;
        // Twenty updates make the two seconds. Nothing here resets ticks; Phone.restart sets it
        // back to 0.
        if (ticks >= 20) {
            GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);
        }
    }
}
