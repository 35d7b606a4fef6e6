// Stand-in for Realm Java's io.realm.Realm: an in-memory object store per configuration, saved as JSON on commit.
package io.realm;

import android.content.Context;
import java.io.Closeable;
import java.lang.reflect.Field;

public class Realm implements Closeable {
    private static volatile Context context;
    private static volatile RealmConfiguration defaultConfiguration;
    private final RealmStore store;
    private boolean closed;

    Realm(RealmStore store) { this.store = store; }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static Context context() {
        if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` first.");
        return context;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) { defaultConfiguration = configuration; }

    public static Realm getDefaultInstance() {
        RealmConfiguration c = defaultConfiguration;
        if (c == null) throw new IllegalStateException("Call `Realm.init(Context)` first.");
        return new Realm(RealmStore.get(c.file, c.deleteRealmIfMigrationNeeded));
    }

    /** Closes this instance only: instances share one store (the real Realm's per-thread reference counting is not modelled). */
    @Override public void close() { closed = true; }

    public boolean isClosed() { return closed; }

    /**
     * Only closing is checked here. The real Realm also throws when an instance is used on a
     * thread other than the one that opened it.
     */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed.");
    }

    public void beginTransaction() {
        checkOpen();
        if (store.writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Already in a write transaction.");
        store.writeLock.lock();
    }

    public void commitTransaction() {
        store.checkWrite();
        try { store.save(); } finally { store.writeLock.unlock(); }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) { checkOpen(); return new RealmQuery<>(store, clazz); }

    public void delete(Class<? extends RealmModel> clazz) { store.checkWrite(); store.clear(clazz); }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        store.checkWrite();
        Field pk = RealmStore.field(clazz, null);
        if (pk == null) throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey");
        try {
            E obj = clazz.getDeclaredConstructor().newInstance();
            pk.set(obj, primaryKeyValue);
            store.put(obj, true);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /** Stores the object, replacing the one with the same primary key. */
    public void insert(RealmModel object) { store.checkWrite(); store.put(object, false); }

    /** Runs the transaction on a new daemon thread with its own instance; an exception ends it uncommitted. */
    public void executeTransactionAsync(Transaction transaction) {
        Thread t = new Thread(() -> {
            Realm bg = new Realm(store);
            bg.beginTransaction();
            // Changes go straight into the shared in-memory store, so after an exception they stay
            // visible to queries though they are never saved. Realm rolls them back instead.
            try { transaction.execute(bg); bg.commitTransaction(); }
            finally { if (store.writeLock.isHeldByCurrentThread()) store.writeLock.unlock(); }
        }, "RealmAsyncTransaction");
        t.setDaemon(true);
        t.start();
    }

    public interface Transaction { void execute(Realm realm); }
}
