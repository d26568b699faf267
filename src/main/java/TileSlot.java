/**
 * A move: a tile and the open end it goes to (1 left, 2 right).
 */
public class TileSlot {

    public Domino tile;
    public int index;

    public TileSlot(Domino tile, int index) {
        this.tile = tile;
        this.index = index;
    }
}
