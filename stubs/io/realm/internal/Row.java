// Stands in for Realm's io.realm.internal.Row: typed access to one row of a Table.
package io.realm.internal;

public class Row {
    private final Table table;
    final Object[] data;

    Row(Table table, Object[] data) {
        this.table = table;
        this.data = data;
    }

    public Table getTable() {
        return table;
    }

    /** Current position in the table, or -1 once the row was removed. */
    public long getIndex() {
        return table.rows.indexOf(data);
    }

    public boolean isAttached() {
        return getIndex() >= 0;
    }

    public Object getValue(long column) {
        if (!isAttached()) throw new IllegalStateException("The row was removed from the Realm.");
        return data[(int) column];
    }

    private void set(long column, Object value) {
        table.checkWrite();
        getValue(column);
        data[(int) column] = value;
    }

    public long getLong(long column) {
        return (Long) getValue(column);
    }

    public void setLong(long column, long value) {
        set(column, value);
    }

    public String getString(long column) {
        return (String) getValue(column);
    }

    public void setString(long column, String value) {
        set(column, value);
    }

    public double getDouble(long column) {
        return (Double) getValue(column);
    }

    public void setDouble(long column, double value) {
        set(column, value);
    }

    public boolean getBoolean(long column) {
        return (Boolean) getValue(column);
    }

    public void setBoolean(long column, boolean value) {
        set(column, value);
    }
}
