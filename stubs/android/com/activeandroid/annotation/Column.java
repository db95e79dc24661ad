// Stand-in for ActiveAndroid's @Column: marks a Model field stored in the column of that name.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** What the database does to a referencing row when the referenced row is deleted. */
    enum ForeignKeyAction {
        NO_ACTION,
        CASCADE;

        @Override
        public String toString() {
            return name().replace('_', ' ');
        }
    }

    String name();

    /** Used only on fields whose type is a Model, which are stored as that row's id. */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
