/*
 * Shows one line: the translated word for sound, then on or off from SoundManager.enabled. open()
 * builds both texts, so it must run before paint. Fire flips the flag and calls open() again so
 * the line matches before the repaint, and a soft key goes to the menu.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sound on or off; fire toggles it, a soft key returns to the menu.
 */
public class OptionsScreen extends GameScreen {

    private String title;
    private String sound;

    public void open() {
        title = Localization.translate("OPTIONS");
        sound = Localization.translate("SOUND") + ": "
                + Localization.translate(SoundManager.enabled ? "ON" : "OFF");
    }

    public void paint(Graphics g) {
        g.setColor(0x044C8E);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xEEEEEE);
        g.drawString(title, 88, 40, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFF41C);
        g.drawString(sound, 88, 100, Graphics.TOP | Graphics.HCENTER);
    }

    public void keyPressed(int key) {
        switch (key) {
            case -5:
            case '5':
                SoundManager.enabled = !SoundManager.enabled;
                open();
                repaint();
                break;

            case -6:
            case -7:
                GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);
                break;
        }
    }
}
