/*
 * Plays sounds through a static array of media players indexed by sound number. The constructor
 * allocates empty slots, replacing any earlier array. play starts a slot only while enabled is
 * set, stop halts a slot only when it is started, stopAll does this for every slot, and errors are
 * ignored.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener {

    public static Player[] players;
    private static int current;
    public static boolean enabled;

    public SoundManager(int count) {
        players = new Player[count];
        current = -1;
    }

    public void play(int index) {
        try {
            if (enabled) {

                players[index].start();
                current = index;
            }
        } catch (Exception e) {
        }
    }

    public void stop(int index) {
        try {
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
        } catch (Exception e) {
        }
    }

    public void stopAll() {
        for (int i = players.length - 1; i >= 0; i--) {
            stop(i);
        }
    }

    public void playerUpdate(Player player, String s, Object arg) {

    }
}
