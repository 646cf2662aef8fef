// Stand-in replacement of the xUtils3 library (org.xutils): marks an entity field as a table
// column; isId makes it the primary key, which SQLite numbers itself when autoGen is set and the
// field is an integer.
package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean isId() default false;

    boolean autoGen() default true;
}
