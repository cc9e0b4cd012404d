/*
 * Backs RealmCustomLocation objects with a row of the class_RealmCustomLocation table, holding
 * timeStamp, addressString, latitude, longitude and active. Each accessor checks that the realm is
 * valid, then reads or writes the row. Static helpers create the table when absent, check an
 * existing table's schema, list the field names and copy an unmanaged object into a realm; two
 * JSON readers fill fields from an object or a stream. Equality and hashing rest on realm path,
 * table name and row index, not on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import de.quavanex.app.backend.realm.RealmCustomLocation;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmCustomLocationRealmProxy extends RealmCustomLocation {

    @Override
    public long getTimeStamp() {
        // Each accessor checks the realm first, then looks up the column index by class and field
        // name on every call.
        realm.checkIfValid();
        return row.getLong(Realm.columnIndices.get("RealmCustomLocation").get("timeStamp"));
    }

    @Override
    public void setTimeStamp(long value) {
        realm.checkIfValid();
        // Writes go straight to the stored row, so a Realm write transaction must be open.
        row.setLong(Realm.columnIndices.get("RealmCustomLocation").get("timeStamp"), value);
    }

    @Override
    public String getAddressString() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("RealmCustomLocation").get("addressString"));
    }

    @Override
    public void setAddressString(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("RealmCustomLocation").get("addressString"), value);
    }

    @Override
    public double getLatitude() {
        realm.checkIfValid();
        return row.getDouble(Realm.columnIndices.get("RealmCustomLocation").get("latitude"));
    }

    @Override
    public void setLatitude(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("RealmCustomLocation").get("latitude"), value);
    }

    @Override
    public double getLongitude() {
        realm.checkIfValid();
        return row.getDouble(Realm.columnIndices.get("RealmCustomLocation").get("longitude"));
    }

    @Override
    public void setLongitude(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("RealmCustomLocation").get("longitude"), value);
    }

    @Override
    public boolean isActive() {
        realm.checkIfValid();
        return row.getBoolean(Realm.columnIndices.get("RealmCustomLocation").get("active"));
    }

    @Override
    public void setActive(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("RealmCustomLocation").get("active"), value);
    }


    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_RealmCustomLocation")) {
            // getTable creates the absent table; the order of the addColumn calls fixes column
            // indices 0 to 4, matching getFieldNames.
            Table table = transaction.getTable("class_RealmCustomLocation");
            table.addColumn(ColumnType.INTEGER, "timeStamp");
            table.addColumn(ColumnType.STRING, "addressString");
            table.addColumn(ColumnType.DOUBLE, "latitude");
            table.addColumn(ColumnType.DOUBLE, "longitude");
            table.addColumn(ColumnType.BOOLEAN, "active");
            return table;
        }
        // An existing table is returned as is; its schema is checked only by validateTable.
        return transaction.getTable("class_RealmCustomLocation");
    }

    /**
     * Without the table nothing is checked; otherwise any column count other than five, missing
     * name or different type throws IllegalStateException.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if(transaction.hasTable("class_RealmCustomLocation")) {
            Table table = transaction.getTable("class_RealmCustomLocation");
            if(table.getColumnCount() != 5)
                throw new IllegalStateException("Column count does not match");
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Names go into a map, so column order doesn't matter; a repeated name leaves one
            // expected name missing, e.g. two timeStamp columns make one of the other names fail
            // its containsKey check.
            for(long i = 0; i < 5; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("timeStamp"))
                throw new IllegalStateException("Missing column 'timeStamp'");
            if(columnTypes.get("timeStamp") != ColumnType.INTEGER)
                throw new IllegalStateException("Invalid type 'long' for column 'timeStamp'");

            if (!columnTypes.containsKey("addressString"))
                throw new IllegalStateException("Missing column 'addressString'");
            if(columnTypes.get("addressString") != ColumnType.STRING)
                throw new IllegalStateException("Invalid type 'String' for column 'addressString'");

            if (!columnTypes.containsKey("latitude"))
                throw new IllegalStateException("Missing column 'latitude'");
            if(columnTypes.get("latitude") != ColumnType.DOUBLE)
                throw new IllegalStateException("Invalid type 'double' for column 'latitude'");

            if (!columnTypes.containsKey("longitude"))
                throw new IllegalStateException("Missing column 'longitude'");
            if(columnTypes.get("longitude") != ColumnType.DOUBLE)
                throw new IllegalStateException("Invalid type 'double' for column 'longitude'");

            if (!columnTypes.containsKey("active"))
                throw new IllegalStateException("Missing column 'active'");
            if(columnTypes.get("active") != ColumnType.BOOLEAN)
                throw new IllegalStateException("Invalid type 'boolean' for column 'active'");

        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("timeStamp", "addressString", "latitude", "longitude", "active");
    }

    @Override
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        // Only keys present in the object are written, and absent keys keep the row's current
        // value; a value that can't be converted makes the getter throw JSONException.
        if(json.has("timeStamp")) {
            setTimeStamp(json.getLong("timeStamp"));
        }
        if(json.has("addressString")) {
            setAddressString(json.getString("addressString"));
        }
        if(json.has("latitude")) {
            setLatitude(json.getDouble("latitude"));
        }
        if(json.has("longitude")) {
            setLongitude(json.getDouble("longitude"));
        }
        if(json.has("active")) {
            setActive(json.getBoolean("active"));
        }
    }

    @Override
    void populateUsingJsonStream(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {

            String name = reader.nextName();
            // An explicit null, like an unknown name, falls through to skipValue and leaves the
            // field unchanged.
            if(name.equals("timeStamp") && reader.peek() != JsonToken.NULL) {
                setTimeStamp(reader.nextLong());
            } else if(name.equals("addressString") && reader.peek() != JsonToken.NULL) {
                setAddressString(reader.nextString());
            } else if(name.equals("latitude") && reader.peek() != JsonToken.NULL) {
                setLatitude(reader.nextDouble());
            } else if(name.equals("longitude") && reader.peek() != JsonToken.NULL) {
                setLongitude(reader.nextDouble());
            } else if(name.equals("active") && reader.peek() != JsonToken.NULL) {
                setActive(reader.nextBoolean());
            } else {
                // Consumes the unread value, whether null, unknown or nested, so the next nextName
                // finds a name; without it the reader would stop on a value.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static RealmCustomLocation copyToRealm(Realm realm, RealmCustomLocation object) {
        // Builds a new managed row and copies the five fields, only reading from object; the
        // caller gets the managed copy back. createObject and the setters need an open write
        // transaction.
        RealmCustomLocation realmObject = realm.createObject(RealmCustomLocation.class);
        realmObject.setTimeStamp(object.getTimeStamp());
        realmObject.setAddressString(object.getAddressString());
        realmObject.setLatitude(object.getLatitude());
        realmObject.setLongitude(object.getLongitude());
        realmObject.setActive(object.isActive());
        return realmObject;
    }


    @Override
    public String toString() {
        // When isValid is false, a fixed text is returned instead of touching the row.
        if (!isValid()) return "Invalid object";
        // Output looks like RealmCustomLocation =
        // [{timeStamp:5},{addressString:null},{latitude:1.0},{longitude:2.0},{active:true}], with
        // a null address appearing as null.
        StringBuilder stringBuilder = new StringBuilder("RealmCustomLocation = [");
        stringBuilder.append("{timeStamp:");
        stringBuilder.append(getTimeStamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{addressString:");
        stringBuilder.append(getAddressString());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{latitude:");
        stringBuilder.append(getLatitude());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{longitude:");
        stringBuilder.append(getLongitude());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{active:");
        stringBuilder.append(isActive());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash comes from where the object is stored, not from its field values, so it stays
        // the same when fields change and agrees with equals.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XORing its upper and lower halves.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an unmanaged RealmCustomLocation is never equal to
        // a proxy, even with the same values.
        if (o == null || getClass() != o.getClass()) return false;

        RealmCustomLocationRealmProxy aRealmCustomLocation = (RealmCustomLocationRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aRealmCustomLocation.realm.getPath();
        // Two null paths count as equal; otherwise the strings must match.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRealmCustomLocation.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The same realm path, table name and row index means the same stored object.
        if (row.getIndex() != aRealmCustomLocation.row.getIndex()) return false;

        return true;
    }

}
