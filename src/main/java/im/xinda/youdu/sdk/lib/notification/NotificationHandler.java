package im.xinda.youdu.sdk.lib.notification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be called by {@link NotificationCenter#post(String, Object...)} for notification {@link #name()}.
 * The method receives the posted arguments as its parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotificationHandler {
    /**
     * Notification name this method handles; it is matched against the name passed to post.
     */
    String name();
}
