/*
 * Stand-in for Realm's configuration (see Realm.java). Each built configuration owns its own
 * in-memory store, which every Realm opened with it shares for the life of the process.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmConfiguration {
    /** Objects of each class, by primary key, in the order they were first stored. */
    final Map<Class<?>, LinkedHashMap<Object, Object>> tables = new HashMap<>();
    /** Counts committed transactions; results re-run their query when it moves. */
    long version = 0;
    /** Realms opened with this configuration and not yet closed. */
    final List<Realm> openRealms = new ArrayList<>();

    private RealmConfiguration() {
    }

    LinkedHashMap<Object, Object> table(Class<?> clazz) {
        LinkedHashMap<Object, Object> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    public static class Builder {
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder modules(Object... modules) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
