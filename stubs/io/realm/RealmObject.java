// Stands in for Realm's io.realm.RealmObject: base of the model classes; managed objects are proxies bound to a Row.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.Row;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RealmObject {
    protected Realm realm;
    protected Row row;

    /** Deletes the row; needs a write transaction. */
    public void removeFromRealm() {
        realm.checkIfValid();
        row.getTable().removeRow(row);
    }

    public boolean isValid() {
        return row != null && row.isAttached();
    }

    void populateUsingJsonObject(JSONObject json) throws JSONException {
    }

    void populateUsingJsonStream(JsonReader reader) throws IOException {
    }
}
