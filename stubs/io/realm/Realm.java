/*
 * Stand-in for the Realm database (io.realm), which runs on Android devices only: its engine is a
 * native library and its model classes need its Gradle bytecode transformer. This one keeps the
 * objects in memory, in the store of the default configuration, and holds only the members that
 * the app calls. Queries read and write the model classes' fields by their names.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import io.realm.annotations.PrimaryKey;

public class Realm implements Closeable {
    private static RealmConfiguration defaultConfiguration;

    final RealmConfiguration configuration;
    private final Handler handler;
    private final List<Runnable> changeListeners = new ArrayList<>();

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        // Each call builds a new instance, whereas Realm hands back one reference-counted instance
        // per thread and frees it only at the last matching close.
        Realm realm = new Realm(defaultConfiguration);
        synchronized (defaultConfiguration) {
            defaultConfiguration.openRealms.add(realm);
        }
        return realm;
    }

    @Override
    public void close() {
        synchronized (configuration) {
            configuration.openRealms.remove(this);
        }
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction under the store's lock, then tells the change listeners of every open
     * Realm on their own loopers.
     */
    public void executeTransaction(Transaction transaction) {
        List<Realm> toNotify;
        synchronized (configuration) {
            // An exception here leaves any changes already made in the store and skips the version
            // bump and listeners, whereas Realm cancels the transaction, undoing them, before
            // rethrowing.
            transaction.execute(this);
            configuration.version++;
            toNotify = new ArrayList<>(configuration.openRealms);
        }
        for (final Realm realm : toNotify) {
            if (realm.handler != null) {
                realm.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        realm.notifyChangeListeners();
                    }
                });
            }
        }
    }

    /** Stores a copy of the object, replacing the one under the same primary key. */
    public <E> E copyToRealmOrUpdate(E object) {
        @SuppressWarnings("unchecked")
        E copy = (E) newInstance(object.getClass());
        for (Field field : fields(object.getClass())) {
            try {
                field.set(copy, field.get(object));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (configuration) {
            // No open write transaction is required here, unlike Realm. A class with no primary
            // key gets a fresh key on every call, so copies pile up where Realm throws.
            configuration.table(object.getClass()).put(primaryKey(copy), copy);
        }
        return copy;
    }

    /** Stores a new object under the primary key, which must not be taken. */
    public <E> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = newInstance(clazz);
        synchronized (configuration) {
            if (configuration.table(clazz).containsKey(primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            try {
                primaryKeyField(clazz).set(object, primaryKeyValue);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            configuration.table(clazz).put(primaryKeyValue, object);
        }
        return object;
    }

    void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    private void notifyChangeListeners() {
        boolean open;
        synchronized (configuration) {
            open = configuration.openRealms.contains(this);
        }
        if (open) {
            for (Runnable listener : new ArrayList<>(changeListeners)) {
                listener.run();
            }
        }
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + clazz.getSimpleName());
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static Object primaryKey(Object object) {
        Field field = primaryKeyField(object.getClass());
        try {
            return field == null ? new Object() : field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
