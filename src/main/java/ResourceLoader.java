import javax.microedition.lcdui.Image;

/**
 * Loads each image once, from "/<id>.png" at the jar root, and keeps it until it is released.
 */
public class ResourceLoader {

    private static Image[] images = new Image[13];

    public static Image getImage(int id, int unused) {
        // Ids run 0 to 12; a failed load returns null and is tried again on the next call.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (Exception e) {
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }
}
