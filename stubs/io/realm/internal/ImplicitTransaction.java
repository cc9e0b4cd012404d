// Stands in for Realm's io.realm.internal.ImplicitTransaction: the named tables of one Realm file.
package io.realm.internal;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImplicitTransaction implements Serializable {
    private final Map<String, Table> tables = new LinkedHashMap<>();
    public transient boolean writing;
    public transient long savedAt;

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** Creates the table when it does not exist yet. */
    public Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(this, name);
            tables.put(name, table);
        }
        return table;
    }
}
