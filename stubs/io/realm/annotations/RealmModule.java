/*
 * Stand-in for Realm's annotation of the same name (see Realm.java): names the classes of a
 * schema module. The in-memory stand-in stores any class, so it reads none of these.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    Class<?>[] classes() default {};

    boolean library() default false;

    boolean allClasses() default false;
}
