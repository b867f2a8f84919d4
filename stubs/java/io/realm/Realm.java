package io.realm;

import android.content.Context;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;

/**
 * Stand-in for Realm's io.realm.Realm (Realm's own library loads native code built for devices
 * only). It is an in-process object store: the objects of one configuration name are kept, as
 * plain Java objects, in a static map for the life of the process, and every Realm instance of
 * that name sees them. Writes (createObject, copyToRealmOrUpdate, delete) need a write transaction
 * of the instance; cancelTransaction, and executeTransaction when execute throws, end the transaction
 * restoring the kept objects. Queries compare the models' declared fields by reflection (RealmQuery).
 * getDefaultInstance() before any setDefaultConfiguration opens the "default.realm" configuration.
 *
 * Asset files (RealmConfiguration.Builder#assetFile), read through the AssetManager of the
 * context given to Realm.init when the configuration is first opened: UTF-8 text, one object per
 * line as a JSON object whose "class" is the model's full class name and whose other keys are the
 * model's field names with values of the fields' types (a whole number for an int field, a string
 * for a String field); blank lines and lines starting with '#' are skipped. Example:
 * {"class":"com.example.Model","name":"Some name","zipcode":85001}
 */
public class Realm {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private Map<Class<?>, List<Object>> beforeTransaction;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Works without Realm.init unless an asset file is read; Realm throws when init was not called
     * first.
     */
    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration != null ? defaultConfiguration : new RealmConfiguration.Builder().build());
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.get(configuration.name);
            if (store == null) {
                store = new Store();
                if (configuration.assetFile != null) store.load(configuration.assetFile);
                STORES.put(configuration.name, store);
            }
            return new Realm(store);
        }
    }

    public void beginTransaction() {
        checkOpen();
        if (beforeTransaction != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        beforeTransaction = new HashMap<>();
        for (Map.Entry<Class<?>, List<Object>> table : store.tables.entrySet()) {
            beforeTransaction.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
    }

    public void commitTransaction() {
        checkWrite();
        beforeTransaction = null;
    }

    public boolean isInTransaction() {
        return beforeTransaction != null;
    }

    /** Ends the write transaction, putting back the kept objects as they were at its start. */
    public void cancelTransaction() {
        // Only which objects are kept is restored here, not fields changed on them; Realm rolls
        // those field changes back as well.
        checkWrite();
        store.tables.clear();
        store.tables.putAll(beforeTransaction);
        beforeTransaction = null;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (beforeTransaction != null) {
                store.tables.clear();
                store.tables.putAll(beforeTransaction);
                beforeTransaction = null;
            }
            throw e;
        }
        commitTransaction();
    }

    public <E> E createObject(Class<E> clazz) {
        checkWrite();
        E object = newInstance(clazz);
        // The object stays a plain one: its fields can be set outside a transaction, which Realm
        // refuses for a managed object.
        store.keep(object);
        return object;
    }

    /** Keeps a copy of the object, in place of the kept one with the same @PrimaryKey value. */
    public <E> E copyToRealmOrUpdate(E object) {
        checkWrite();
        Field key = null;
        for (Field f : fields(object.getClass())) {
            if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
        }
        if (key == null) throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey");
        Object keyValue = read(key, object);
        for (Iterator<Object> it = store.table(object.getClass()).iterator(); it.hasNext(); ) {
            Object kept = it.next();
            if (Objects.equals(keyValue, read(key, kept))) {
                it.remove();
                ((RealmObject) kept).realmStore = null;
            }
        }
        E copy = copy(object);
        store.keep(copy);
        return copy;
    }

    public void delete(Class<?> clazz) {
        checkWrite();
        List<Object> table = store.table(clazz);
        for (Object object : table) ((RealmObject) object).realmStore = null;
        table.clear();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        @SuppressWarnings("unchecked")
        List<E> objects = (List<E>) store.table(clazz);
        return new RealmQuery<>(clazz, objects);
    }

    public void close() {
        closed = true;
    }

    /**
     * No thread check here; Realm throws when an instance is used on a thread other than the one
     * that opened it.
     */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed.");
    }

    private void checkWrite() {
        checkOpen();
        if (beforeTransaction == null) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    /** The objects of one Realm name, by class. */
    static final class Store {
        final Map<Class<?>, List<Object>> tables = new HashMap<>();

        List<Object> table(Class<?> clazz) {
            List<Object> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        /** Keeps the object (once) and, through its RealmList fields, the objects it holds. */
        @SuppressWarnings("unchecked")
        void keep(Object object) {
            if (object instanceof RealmObject) {
                if (((RealmObject) object).realmStore == this) return;
                ((RealmObject) object).realmStore = this;
            }
            table(object.getClass()).add(object);
            for (Field f : fields(object.getClass())) {
                if (!RealmList.class.isAssignableFrom(f.getType())) continue;
                RealmList<Object> list = (RealmList<Object>) read(f, object);
                if (list == null) continue;
                list.realmStore = this;
                for (Object element : list) {
                    if (element instanceof RealmObject) keep(element);
                }
            }
        }

        void load(String assetFile) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(assetFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    JSONObject record = new JSONObject(line);
                    Object object = newInstance(Class.forName(record.getString("class"), true, Realm.class.getClassLoader()));
                    for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("class")) field(object.getClass(), key).set(object, record.get(key));
                    }
                    keep(object);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot load the asset Realm " + assetFile, e);
            }
        }
    }

    // ---- reflection helpers, shared with RealmQuery ----

    /** The persisted fields of a model (its own: the app's models extend RealmObject directly). */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        try {
            for (Field f : fields(object.getClass())) {
                Object value = f.get(object);
                if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    list.addAll((RealmList<Object>) value);
                    value = list;
                }
                f.set(copy, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
