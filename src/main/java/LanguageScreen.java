/*
 * Lists the language names from Localization, highlighting one. open() must run first, as only it
 * sets the title and starts the highlight on the current language. Up and down wrap around the
 * list, fire makes the highlighted language current, and a soft key goes to the menu.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Lists the languages; fire switches every text to the highlighted one, a soft key returns to the
 * menu.
 */
public class LanguageScreen extends GameScreen {

    private String title;
    private int item;

    public void open() {
        title = Localization.translate("LANGUAGE");
        item = Localization.getLanguageIndex();
    }

    public void paint(Graphics g) {
        g.setColor(0x044C8E);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xEEEEEE);
        g.drawString(title, 88, 20, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < Localization.languageNames.length; i++) {
            g.setColor(i == item ? 0xFFF41C : 0xEEEEEE);
            g.drawString(Localization.languageNames[i], 88, 60 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void keyPressed(int key) {
        int count = Localization.languageNames.length;
        switch (key) {
            case -1:
            case '2':
                // Adding count - 1 instead of subtracting 1 keeps the index non-negative: with
                // three names, 0 goes to 2.
                item = (item + count - 1) % count;
                break;

            case -2:
            case '8':
                item = (item + 1) % count;
                break;

            case -5:
            case '5':
                Localization.setLanguageIndex(item);
                GameMIDlet.instance.reloadStrings();
                break;

            case -6:
            case -7:
                GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);
                // Return skips the repaint, since another scene is now shown.
                return;
        }
        repaint();
    }
}
