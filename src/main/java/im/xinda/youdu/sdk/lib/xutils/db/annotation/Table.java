package im.xinda.youdu.sdk.lib.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table name of an entity class. Without it (or with an empty name) the table is the class's full
 * name with '.' replaced by '_'. Not inherited: a subclass without its own @Table gets its own name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name() default "";
}
