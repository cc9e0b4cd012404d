// Stands in for Realm's io.realm.internal.Table: named typed columns and rows held as Object[] (one value per column).
package io.realm.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {
    private final ImplicitTransaction group;
    private final String name;
    private final List<String> names = new ArrayList<>();
    private final List<ColumnType> types = new ArrayList<>();
    /**
     * Rows are kept in memory as Object arrays here, whereas Realm stores table rows in its native
     * database file.
     */
    final List<Object[]> rows = new ArrayList<>();

    Table(ImplicitTransaction group, String name) {
        this.group = group;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String name) {
        names.add(name);
        types.add(type);
        return names.size() - 1;
    }

    public long getColumnCount() {
        return names.size();
    }

    public String getColumnName(long column) {
        return names.get((int) column);
    }

    public ColumnType getColumnType(long column) {
        return types.get((int) column);
    }

    /** Index of the named column, or -1. */
    public long getColumnIndex(String name) {
        return names.indexOf(name);
    }

    /** Live views on all rows, in insertion order. */
    public List<Row> getRows() {
        List<Row> result = new ArrayList<>();
        for (Object[] data : rows) result.add(new Row(this, data));
        return result;
    }

    public Row addEmptyRow() {
        checkWrite();
        Object[] data = new Object[types.size()];
        for (int i = 0; i < data.length; i++) data[i] = types.get(i).empty;
        rows.add(data);
        return new Row(this, data);
    }

    public void removeRow(Row row) {
        checkWrite();
        rows.remove(row.data);
    }

    void checkWrite() {
        if (!group.writing)
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }
}
