/*
 * Declares a Realm library module whose schema covers only Position and TextMessage.
 */
package net.quasanor.prometheus.gelios_tracker_core.model;

import io.realm.annotations.RealmModule;

@RealmModule(
        classes = {
                Position.class,
                TextMessage.class
        },
        library = true,
        allClasses = false)
public class TrackerModule {
}
