// Stand-in internals for Realm Java: the live objects of one Realm file, in memory, saved to it as JSON.
package io.realm;

import com.google.gson.*;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong())).create();

    /** Held by the thread inside a write transaction. */
    final ReentrantLock writeLock = new ReentrantLock();
    private final File file;
    /** class -> primary key (or the object itself if none) -> object, in insertion order */
    private final Map<Class<?>, LinkedHashMap<Object, RealmModel>> tables = new LinkedHashMap<>();

    private RealmStore(File file) { this.file = file; }

    /** The store of this file; the first call for a path loads the file if it exists. */
    static synchronized RealmStore get(File file, boolean deleteIfMigrationNeeded) {
        RealmStore s = STORES.get(file.getAbsolutePath());
        if (s == null) {
            s = new RealmStore(file);
            if (file.exists()) {
                try {
                    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                        Class<?> c = Class.forName(e.getKey(), true, RealmStore.class.getClassLoader());
                        for (JsonElement o : e.getValue().getAsJsonArray()) s.put((RealmModel) GSON.fromJson(o, c), false);
                    }
                } catch (Exception e) {
                    // With the delete flag set, any read or parse failure drops all data,
                    // including a class name that no longer loads. Realm deletes only when the
                    // schema needs a migration.
                    if (!deleteIfMigrationNeeded) throw new IllegalStateException("Cannot read " + file, e);
                    s.tables.clear();
                }
            }
            STORES.put(file.getAbsolutePath(), s);
        }
        return s;
    }

    synchronized void save() {
        JsonObject root = new JsonObject();
        tables.forEach((c, t) -> {
            JsonArray arr = new JsonArray();
            for (RealmModel o : t.values()) arr.add(GSON.toJsonTree(o));
            root.add(c.getName(), arr);
        });
        try {
            Files.write(file.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Not in a write transaction.");
    }

    private static void attach(RealmModel o, RealmStore s) {
        if (o instanceof RealmObject) ((RealmObject) o).realmStore = s;
    }

    /** Stores o, replacing the object with the same key, or throwing if failIfExists. */
    synchronized void put(RealmModel o, boolean failIfExists) {
        Field pk = field(o.getClass(), null);
        Object k = pk == null ? o : read(pk, o);
        LinkedHashMap<Object, RealmModel> t = tables.computeIfAbsent(o.getClass(), c -> new LinkedHashMap<>());
        RealmModel old = t.get(k);
        if (old != null && failIfExists)
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + k);
        if (old != null) attach(old, null);
        // The passed instance itself becomes the stored, managed object, while Realm's insert
        // stores a copy and leaves the argument unmanaged.
        t.put(k, o);
        attach(o, this);
    }

    synchronized void remove(RealmModel o) {
        tables.getOrDefault(o.getClass(), new LinkedHashMap<>()).values().remove(o);
        attach(o, null);
    }

    synchronized void clear(Class<?> c) {
        tables.getOrDefault(c, new LinkedHashMap<>()).values().forEach(o -> attach(o, null));
        tables.remove(c);
    }

    synchronized <E> Stream<E> all(Class<E> c) {
        return new ArrayList<>(tables.getOrDefault(c, new LinkedHashMap<>()).values()).stream().map(c::cast);
    }

    /** Field of the model class or its superclasses below RealmObject; name null: the @PrimaryKey one. */
    static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (name == null ? f.isAnnotationPresent(PrimaryKey.class) : f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        if (name == null) return null; // no @PrimaryKey
        throw new IllegalArgumentException("Field '" + name + "' not found in " + c.getName());
    }

    static Object read(Field f, Object o) {
        try { return f.get(o); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
}
