/*
 * Runs a background loop that updates the shared static scene about every 100 ms, and paints
 * either a loading screen or that scene within a fixed 176x220 area. Keys reach the scene only
 * while not loading; showLoading blocks until its paint is served, and setScene swaps scenes and
 * clears loading.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameView extends Canvas implements Runnable {
	public static GameScreen currentScene;
	public boolean painting;
	public boolean loading;
	
	public static Thread gameThread;

	
	public GameView()
	{
		System.out.println( "Tamanho de tela real: " + getWidth() + ", " + getHeight() );
		System.out.println( "Tamanho de tela definido: 176, 220" );
		
		setFullScreenMode(true);

		// start the game loop
        gameThread = new Thread(this);
        gameThread.start();
	}

    public final void paint(Graphics g)
    {
    	painting = true;
    	
    	if (loading) {
    		// Clip and fill use the fixed 176x220 size, whatever the real size logged in the
    		// constructor.
    		g.setClip(0, 0, 176, 220);
    		g.setColor(0x345A);
    		g.fillRect(0, 0, 176, 220);

    		g.setColor(0x000000);    	
    		// Bottom-left anchor at y=220 puts the text on the bottom edge; without a translation
    		// the key itself is shown.
    		g.drawString(Localization.translate("LOADING"), 0, 220, Graphics.BOTTOM | Graphics.LEFT);
    	} else {
    		if (currentScene != null) {
    			currentScene.paint(g);
    		}
    	}
    	
    	painting = false;
    }
    
    
    public final void keyPressed(int key) {
    	
    	// Keys pressed while loading are dropped, not queued.
    	if (!loading && currentScene != null) {
    		currentScene.keyPressed(key);
		}
    }

    public final void setScene(GameScreen screen)
    {
        currentScene = screen;
        loading = false;
        
        // force a redraw
  		repaint(0, 0, 176, 220);
    }
    
    public final void showLoading() {
    	loading = true;
    
    	// force a redraw
  		repaint(0, 0, 176, 220);
  		
  		// wait for the paint done
  		serviceRepaints();
    }
    
    public final void hideLoading() {
    	// No repaint here, so the loading screen stays until something else requests a paint.
    	loading = false;
    }
    
    public final void run()
    {
        try {
            while(true) {
            	long start = System.currentTimeMillis(); 
            	
            	if (currentScene != null) {
            		currentScene.update();
            	}
            	
            	// Outside loading, this loop requests no repaint itself.
            	if (loading) {
            		repaint(0, 0, 176, 220);
            	}
            	
            	// keep a frame period of 100 ms
            	long wait = 100L - (System.currentTimeMillis() - start);
            	// If update takes 30 ms, wait is 70 and the thread sleeps; at 120 ms, wait is -20,
            	// so it only yields and no time is made up.
            	if(wait > 0) {
            		Thread.sleep(wait);
				}
            	else {
            		Thread.yield();
				}
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (gameThread == null) {
                gameThread = null;
                System.gc();
            }
            
            // Any exception ends this loop, so after one frame period a fresh thread restarts it
            // with the same scene.
            try {
                Thread.sleep(100L);
            }
            catch(InterruptedException ie) {
            }
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
}
