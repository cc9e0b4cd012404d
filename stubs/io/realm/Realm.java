// Stands in for Realm's io.realm.Realm: one store file in the app's files folder, written on each commit.
package io.realm;

import android.content.Context;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Realm {
    /** Model class name to field name to column index, filled when a model's table is opened. */
    static final Map<String, Map<String, Long>> columnIndices = new HashMap<>();
    // Instances of one file share its tables; reloaded when the file changed behind them.
    private static final Map<String, ImplicitTransaction> stores = new HashMap<>();

    private final File file;
    private final ImplicitTransaction transaction;
    private final Thread thread = Thread.currentThread();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(File file, ImplicitTransaction transaction) {
        this.file = file;
        this.transaction = transaction;
    }

    public static Realm getInstance(Context context) {
        File file = new File(context.getFilesDir(), "default.realm");
        ImplicitTransaction transaction = stores.get(file.getPath());
        if (transaction == null || transaction.savedAt != file.lastModified()) {
            transaction = new ImplicitTransaction();
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    transaction = (ImplicitTransaction) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
            transaction.savedAt = file.lastModified();
            stores.put(file.getPath(), transaction);
        }
        return new Realm(file, transaction);
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    void checkIfValid() {
        if (Thread.currentThread() != thread)
            throw new IllegalStateException("Realm access from incorrect thread.");
    }

    /** Opens the model's table through its proxy's initTable/validateTable and maps its columns. */
    Table getTable(Class<? extends RealmObject> clazz) {
        checkIfValid();
        try {
            Class<?> proxy = Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy");
            Table table = (Table) proxy.getMethod("initTable", ImplicitTransaction.class).invoke(null, transaction);
            proxy.getMethod("validateTable", ImplicitTransaction.class).invoke(null, transaction);
            Map<String, Long> indices = new HashMap<>();
            for (Object field : (List<?>) proxy.getMethod("getFieldNames").invoke(null))
                indices.put((String) field, table.getColumnIndex((String) field));
            columnIndices.put(clazz.getSimpleName(), indices);
            return table;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No usable proxy for " + clazz.getName(), e);
        }
    }

    <E extends RealmObject> E bind(Class<E> clazz, Row row) {
        try {
            E object = clazz.cast(Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy").getDeclaredConstructor().newInstance());
            object.realm = this;
            object.row = row;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No usable proxy for " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Adds a row with empty values; needs a write transaction. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return bind(clazz, getTable(clazz).addEmptyRow());
    }

    public void beginTransaction() {
        checkIfValid();
        transaction.writing = true;
    }

    /** Ends the write transaction and stores all tables in the file. */
    public void commitTransaction() {
        checkIfValid();
        transaction.writing = false;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(transaction);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        transaction.savedAt = file.lastModified();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        // If execute throws, commit is skipped, so the changes stay in memory and writing stays
        // true here, while Realm cancels the transaction, undoing the changes, and rethrows.
        transaction.execute(this);
        commitTransaction();
    }
}
