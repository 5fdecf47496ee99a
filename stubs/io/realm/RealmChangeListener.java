/*
 * Stand-in for Realm's listener of the same name (see Realm.java): told after each committed
 * transaction, on the looper of the thread that opened the Realm.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
