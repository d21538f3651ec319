package obverix.omlib.db.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a public field to a column; name() is read first, then value(), then the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value() default "";
    String name() default "";
    boolean primaryKey() default false;
    boolean secondaryKey() default false;
    boolean secondaryKeyQuickIndex() default false;
    boolean modificationTimestamp() default false;
}
