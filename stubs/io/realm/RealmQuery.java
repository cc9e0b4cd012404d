// Stands in for Realm's io.realm.RealmQuery: filters the rows of one model's table.
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final List<Row> rows;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = realm.getTable(clazz);
        this.rows = table.getRows();
    }

    private long column(String fieldName) {
        long column = table.getColumnIndex(fieldName);
        if (column < 0) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        return column;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        final long column = column(fieldName);
        rows.removeIf(row -> value == null ? row.getString(column) != null : !value.equals(row.getString(column)));
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> objects = new ArrayList<>();
        for (Row row : rows) objects.add(realm.bind(clazz, row));
        // The results are a fixed list here, while Realm's results follow later commits.
        return new RealmResults<>(objects);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAllSorted(String fieldName, boolean sortAscending) {
        final long column = column(fieldName);
        Comparator<Row> order = (a, b) -> ((Comparable<Object>) a.getValue(column)).compareTo(b.getValue(column));
        Collections.sort(rows, sortAscending ? order : order.reversed());
        return findAll();
    }

    /** The first match, or null. */
    public E findFirst() {
        return rows.isEmpty() ? null : realm.bind(clazz, rows.get(0));
    }
}
