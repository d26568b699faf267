/**
 * A move: a tile and the open end it goes to (1 left, 2 right).
 */
public class TileSlot {

    public Domino tile;
    /**
     * 1 for the left open end, 2 for the right, as in playSide.
     */
    public int side;

    public TileSlot(Domino tile, int side) {
        this.tile = tile;
        this.side = side;
    }
}
