/*
 * Stand-in for Realm's query (see Realm.java): conditions on the model class's fields by name,
 * run over the in-memory store.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();
    private Field sortField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, value, 0, 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(fieldName, value, 1, 1);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, value, 0, 1);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, value, -1, -1);
    }

    /** Ascending by the field. */
    public RealmQuery<E> sort(String fieldName) {
        sortField = Realm.field(clazz, fieldName);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    private RealmQuery<E> add(String fieldName, Object value, int min, int max) {
        conditions.add(new Condition(Realm.field(clazz, fieldName), value, min, max));
        return this;
    }

    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        synchronized (realm.configuration) {
            for (Object object : realm.configuration.table(clazz).values()) {
                if (matches(object)) {
                    rows.add(clazz.cast(object));
                }
            }
        }
        if (sortField != null) {
            Collections.sort(rows, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    return compareValues(get(sortField, a), get(sortField, b));
                }
            });
        }
        return rows;
    }

    private boolean matches(Object object) {
        for (Condition condition : conditions) {
            Object value = get(condition.field, object);
            // A value whose type does not match the field just fails the condition here, so
            // greaterThan on a text field finds nothing, where Realm throws
            // IllegalArgumentException.
            int order = (value instanceof Number && condition.value instanceof Number)
                    ? Integer.signum(compareValues(value, condition.value))
                    : (value == null ? condition.value == null : value.equals(condition.value)) ? 0 : 2;
            if (order < condition.min || order > condition.max) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a row when comparing its field with the value gives an order within [min, max]. */
    private static class Condition {
        final Field field;
        final Object value;
        final int min;
        final int max;

        Condition(Field field, Object value, int min, int max) {
            this.field = field;
            this.value = value;
            this.min = min;
            this.max = max;
        }
    }
}
