import javax.microedition.lcdui.Graphics;

/**
 * Main menu; the item index is the command that GameMIDlet.handleCommand runs.
 */
public class MainMenuScreen extends GameScreen {

    /**
     * The position of each key is the command index passed to handleCommand, so reordering changes
     * what each item does.
     */
    private static final String[] itemKeys = {
        "NEW_GAME", "CONTINUE", "OPTIONS", "HELP", "LANGUAGE", "EXIT" };
    /**
     * Continue stays off until a game has been left.
     */
    public static boolean[] itemEnabled = { true, false, true, true, true, true };
    private String[] labels = new String[itemKeys.length];
    private int item;

    public void load(boolean inGame) {
        for (int i = 0; i < itemKeys.length; i++) {
            // Labels are read again on each load, so they follow the current language.
            labels[i] = Localization.translate(itemKeys[i]);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x044C8E);
        g.fillRect(0, 0, 176, 220);
        for (int i = 0; i < labels.length; i++) {
            // The cursor colour wins over the disabled colour.
            if (i == item) {
                g.setColor(0xFFF41C);
            } else if (itemEnabled[i]) {
                g.setColor(0xEEEEEE);
            } else {
                g.setColor(0x7F8FA0);
            }
            g.drawString(labels[i], 88, 50 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void keyPressed(int key) {
        switch (key) {
            case -1:
            case '2':
                move(-1);
                break;

            case -2:
            case '8':
                move(1);
                break;

            case -5:
            case '5':
                GameMIDlet.instance.handleCommand(item);
                break;
        }
        repaint();
    }

    /**
     * Steps over the disabled items; the first item is always enabled, so the loop ends.
     */
    private void move(int step) {
        do {
            // Adding the length keeps a step of -1 from going negative: from item 0 it wraps to 5.
            item = (item + step + labels.length) % labels.length;
        } while (!itemEnabled[item]);
    }
}
