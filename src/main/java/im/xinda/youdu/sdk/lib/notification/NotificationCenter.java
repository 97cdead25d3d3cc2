package im.xinda.youdu.sdk.lib.notification;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Name-based observer mechanism. Objects register their {@link NotificationHandler} methods with
 * {@link #scanHandlers}; {@link #post} calls them on the Android main thread.
 * <p>
 * Observers are held weakly, so one that never calls {@link #clearHandlers} is dropped once collected.
 */
public final class NotificationCenter {

    /**
     * Guards handlersByName and every change to its lists. deliver() holds it only while fetching
     * a list.
     */
    private static final Object LOCK = new Object();
    /**
     * CopyOnWriteArrayList lets deliver() iterate without the lock while register and clear modify
     * the list. An iteration sees the snapshot taken when it began.
     */
    private static final Map<String, CopyOnWriteArrayList<Registration>> handlersByName = new HashMap<>();
    // annotated methods declared by one class (not its superclasses), made accessible
    private static final Map<Class<?>, List<Method>> declaredHandlers = new ConcurrentHashMap<>();
    private static final Object[] NO_ARGS = new Object[0];

    private NotificationCenter() {
    }

    /** Registers the handlers of obj's class and of all its app superclasses. */
    public static void scanHandlers(Object obj) {
        if (obj == null) {
            return;
        }
        // A null upTo means collecting up to the first framework class.
        register(obj, collectHandlers(obj.getClass(), null));
    }

    /**
     * Registers the handlers declared from obj's class up to and including {@code upTo}
     * (a base class scanning with its own class thereby also covers its subclasses).
     * Handlers already registered for obj are not registered again.
     */
    public static void scanHandlers(Object obj, Class<?> upTo) {
        if (obj == null || upTo == null) {
            return;
        }
        // If obj is not an upTo, the walk would never meet upTo and would collect every app
        // superclass.
        if (!upTo.isInstance(obj)) {
            Logger.error("scanHandlers: " + obj.getClass().getName() + " is not a " + upTo.getName());
            return;
        }
        register(obj, collectHandlers(obj.getClass(), upTo));
    }

    /** Unregisters all handlers of obj; notifications not yet delivered no longer reach it. */
    public static void clearHandlers(Object obj) {
        if (obj == null) {
            return;
        }
        synchronized (LOCK) {
            for (CopyOnWriteArrayList<Registration> list : handlersByName.values()) {
                List<Registration> removed = null;
                for (Registration registration : list) {
                    Object target = registration.target.get();
                    // Also drops registrations whose observer was collected, under every name.
                    if (target == obj || target == null) {
                        // Marked inactive before removal, so a deliver() already iterating an
                        // older snapshot skips it.
                        registration.active = false;
                        if (removed == null) {
                            removed = new ArrayList<>();
                        }
                        removed.add(registration);
                    }
                }
                if (removed != null) {
                    list.removeAll(removed);
                }
            }
        }
    }

    /**
     * Calls every registered handler for {@code name} whose parameter count matches args.
     * On the main thread the handlers run before post returns; from another thread the
     * delivery is queued to the main thread.
     */
    public static void post(final String name, Object... args) {
        if (name == null) {
            return;
        }
        // A null varargs array, as in post(name, (Object[]) null), is treated as no arguments.
        final Object[] arguments = args == null ? NO_ARGS : args;
        if (TaskManager.isMainThread()) {
            deliver(name, arguments);
            return;
        }
        // The argument array is passed on without copying, so changes the caller makes to it
        // before delivery reach the handlers.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() {
                deliver(name, arguments);
            }
        });
    }

    private static void deliver(String name, Object[] args) {
        List<Registration> list;
        synchronized (LOCK) {
            list = handlersByName.get(name);
        }
        if (list == null) {
            return;
        }
        // observer -> whether one of its handlers for this name accepted the arguments
        Map<Object, Boolean> matched = null;
        for (Registration registration : list) {
            Object target = registration.target.get();
            // a handler run earlier in this loop may have cleared this observer
            if (target == null || !registration.active) {
                continue;
            }
            if (matched == null) {
                matched = new IdentityHashMap<>();
            }
            Method method = registration.method;
            // Only the parameter count is checked. A type mismatch surfaces as an
            // IllegalArgumentException in invoke().
            if (method.getParameterTypes().length != args.length) {
                // FALSE is recorded only if none of this observer's handlers matched yet, and a
                // later match overwrites it with TRUE. So an observer is warned about only when
                // none of its handlers for this name fits.
                if (!matched.containsKey(target)) {
                    matched.put(target, Boolean.FALSE);
                }
                continue;
            }
            matched.put(target, Boolean.TRUE);
            invoke(name, target, method, args);
        }
        if (matched != null && matched.containsValue(Boolean.FALSE)) {
            for (Map.Entry<Object, Boolean> entry : matched.entrySet()) {
                if (!entry.getValue()) {
                    Logger.warn("notification " + name + " with " + args.length + " argument(s): no handler of "
                            + entry.getKey().getClass().getName() + " takes that many, skipped");
                }
            }
        }
    }

    private static void invoke(String name, Object target, Method method, Object[] args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The handler itself threw. Its cause is logged and the remaining handlers still run.
            Logger.error("handler " + describe(method) + " for " + name + " failed", e.getCause());
        } catch (IllegalArgumentException e) {
            Logger.error("handler " + describe(method) + " for " + name + " does not accept "
                    + Arrays.toString(argTypes(args)), e);
        } catch (Exception e) {
            Logger.error("cannot call handler " + describe(method) + " for " + name, e);
        }
    }

    private static void register(Object obj, List<Method> methods) {
        if (methods.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            for (Method method : methods) {
                String name = method.getAnnotation(NotificationHandler.class).name();
                CopyOnWriteArrayList<Registration> list = handlersByName.get(name);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    handlersByName.put(name, list);
                }
                boolean present = false;
                List<Registration> collected = null;
                for (Registration registration : list) {
                    Object target = registration.target.get();
                    if (target == null) {
                        if (collected == null) {
                            collected = new ArrayList<>();
                        }
                        collected.add(registration);
                    } else if (target == obj && registration.method.equals(method)) {
                        present = true;
                    }
                }
                if (collected != null) {
                    list.removeAll(collected);
                }
                if (!present) {
                    list.add(new Registration(obj, method));
                }
            }
        }
    }

    /** Handlers from cls up its superclasses, stopping after upTo (or at framework classes). */
    private static List<Method> collectHandlers(Class<?> cls, Class<?> upTo) {
        List<Method> result = new ArrayList<>();
        // signatures of non-private handlers already taken from a subclass: an overridden
        // base handler must not be called a second time (invoke dispatches virtually)
        Set<String> overridable = new HashSet<>();
        for (Class<?> c = cls; c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Method method : handlersDeclaredBy(c)) {
                // Private handlers cannot be overridden, so each one is kept even when a subclass
                // declares the same signature.
                if (Modifier.isPrivate(method.getModifiers())) {
                    result.add(method);
                } else if (overridable.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    result.add(method);
                }
            }
            // Checked after collecting, so upTo's own handlers are included.
            if (c == upTo) {
                break;
            }
        }
        return result;
    }

    private static List<Method> handlersDeclaredBy(Class<?> cls) {
        List<Method> methods = declaredHandlers.get(cls);
        if (methods != null) {
            return methods;
        }
        methods = new ArrayList<>();
        try {
            for (Method method : cls.getDeclaredMethods()) {
                // Bridge and synthetic methods are skipped so a generic override is not registered
                // twice.
                if (method.isBridge() || method.isSynthetic()
                        || !method.isAnnotationPresent(NotificationHandler.class)) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers())) {
                    Logger.error("static notification handler ignored: " + describe(method));
                    continue;
                }
                // Needed to call private and package-private handlers through reflection.
                method.setAccessible(true);
                methods.add(method);
            }
        } catch (Throwable e) {
            // getDeclaredMethods may fail on classes referring to types missing on this device
            Logger.error("cannot scan notification handlers of " + cls.getName(), e);
        }
        // Two threads scanning the same class at once build equal lists, and the later put wins. A
        // failed scan caches what was found so far, so the class is not scanned again.
        declaredHandlers.put(cls, methods);
        return methods;
    }

    /**
     * The superclass walk stops at the first class matching these prefixes, and nothing above it
     * is scanned.
     */
    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("androidx.") || name.startsWith("kotlin.")
                || name.startsWith("com.google.android.");
    }

    private static String describe(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    private static String[] argTypes(Object[] args) {
        String[] types = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? "null" : args[i].getClass().getSimpleName();
        }
        return types;
    }

    /**
     * active is volatile because clearHandlers may run on any thread while deliver reads the flag
     * on the main thread.
     */
    private static final class Registration {
        final WeakReference<Object> target;
        final Method method;
        volatile boolean active = true;

        Registration(Object target, Method method) {
            // Held weakly so registering does not keep the observer alive.
            this.target = new WeakReference<>(target);
            this.method = method;
        }
    }
}
