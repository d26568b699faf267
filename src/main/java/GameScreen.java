import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene; GameView paints the current scene, hands it the keys and calls update()
 * every frame.
 */
public abstract class GameScreen {

    /**
     * Shared by all scenes; it must be set before any scene calls repaint.
     */
    public static GameView canvas;

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int key);

    public void update() {
    }

    public final void repaint() {
        // Always the full 176x220 screen.
        canvas.repaint(0, 0, 176, 220);
    }
}
