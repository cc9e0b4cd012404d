// Stands in for Realm's io.realm.internal.ColumnType: column types, each with the value a new row holds.
package io.realm.internal;

public enum ColumnType {
    INTEGER(0L), STRING(""), DOUBLE(0d), BOOLEAN(false);

    final Object empty;

    ColumnType(Object empty) {
        this.empty = empty;
    }
}
