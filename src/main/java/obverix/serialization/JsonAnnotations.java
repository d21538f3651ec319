package obverix.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations read by {@link Json}.
 */
public class JsonAnnotations {
    /**
     * The JSON key of a field. {@code name} wins when it is set, otherwise {@code value}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonField {
        String value() default "";
        String name() default "";
    }
}
