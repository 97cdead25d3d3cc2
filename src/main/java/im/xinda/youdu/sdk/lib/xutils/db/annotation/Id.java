package im.xinda.youdu.sdk.lib.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The primary key field (column name = field name when empty). An int/long id (boxed or not)
 * auto-increments unless also marked {@link NoAutoIncrement}. Without any @Id, a field named
 * "id" or "_id" is the key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    /**
     * Empty is the default and means the key column takes the field's own name.
     */
    String column() default "";
}
