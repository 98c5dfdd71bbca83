package app.reversi.search;

final public class MoveEntry {
    private Object value;

    /**
     * -1 for row and column marks an entry with no square set.
     */
    public MoveEntry() {
        this.row = -1;
        this.column = -1;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int row;
    public int column;

    public MoveEntry(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
