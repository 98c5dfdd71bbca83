package app.reversi.search;

final public class MoveEntry {
    private Object value;

    /**
     * -1 for x and y marks an entry with no square set; x is the column, y the row.
     */
    public MoveEntry() {
        this.x = -1;
        this.y = -1;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int x;
    public int y;

    public MoveEntry(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
