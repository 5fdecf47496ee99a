/*
 * Stand-in for Realm's query results (see Realm.java): a live list, which runs its query again
 * once a transaction has been committed since it last did.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows;
    private long version;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        refresh();
    }

    private List<E> rows() {
        synchronized (realm.configuration) {
            if (version != realm.configuration.version) {
                refresh();
            }
        }
        return rows;
    }

    private void refresh() {
        synchronized (realm.configuration) {
            version = realm.configuration.version;
            rows = query.evaluate();
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E last() {
        return get(size() - 1);
    }

    /** Removes these rows from the store. */
    public boolean deleteAllFromRealm() {
        List<E> deleted = rows();
        synchronized (realm.configuration) {
            for (E object : deleted) {
                realm.configuration.table(object.getClass()).values().remove(object);
            }
        }
        return !deleted.isEmpty();
    }

    /**
     * On a thread without a looper the listener is kept but never called, whereas Realm throws
     * IllegalStateException when one is added there.
     */
    public void addChangeListener(final RealmChangeListener<RealmResults<E>> listener) {
        realm.addChangeListener(new Runnable() {
            @Override
            public void run() {
                listener.onChange(RealmResults.this);
            }
        });
    }
}
