package unnamed;

/**
 * The level's terrain in 16-pixel tiles. Columns outside the map count as wall, so nothing walks
 * off its sides; rows outside it count as air, so a body can fall out of the bottom.
 */
public final class TileMap
{
    public static final byte EMPTY = 0;
    public static final byte SOLID = 1;
    // A board holds up a body that comes down onto it; key 0 drops through it.
    public static final byte BOARD = 2;

    public final int columns;
    public final int rows;
    private final byte[] tiles;

    public TileMap(int columns, int rows)
    {
        this.columns = columns;
        this.rows = rows;
        tiles = new byte[columns * rows];
    }

    public final byte tileAt(int column, int row)
    {
        if (column < 0 || column >= columns)
        {
            return SOLID;
        }
        if (row < 0 || row >= rows)
        {
            return EMPTY;
        }
        return tiles[row * columns + column];
    }

    public final void setTile(int column, int row, byte tile)
    {
        if (column >= 0 && column < columns && row >= 0 && row < rows)
        {
            tiles[row * columns + column] = tile;
        }
    }

    // Checkpoint triggers close and open passages with these two.
    public final void showTile(int column, int row)
    {
        setTile(column, row, SOLID);
    }

    public final void hideTile(int column, int row)
    {
        setTile(column, row, EMPTY);
    }
}
