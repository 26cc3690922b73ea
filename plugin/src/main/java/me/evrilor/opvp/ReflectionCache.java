/*
 * Finds fields and methods by name through reflection and caches each hit in one of two concurrent
 * maps, so repeated lookups skip the class walk. Keys join the class name, its identity hash and
 * the member name, and for methods also the runtime class name of each argument. Same-named
 * classes from different loaders and differently typed calls therefore get separate entries. The
 * get and invoke helpers resolve against the target's runtime class, then read or call the member.
 * Misses are not cached and throw on every call.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached field and method lookups by name, searching the class, its superclasses and interfaces
 * (private members included). Methods are matched by name and by the runtime types of the arguments.
 */
public final class ReflectionCache {
    /**
     * Only successful lookups are stored, and the shown code never removes an entry, so entries
     * last as long as this class is loaded.
     */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<String, Field>();
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<String, Method>();

    private ReflectionCache() {
    }

    public static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        String key = type.getName() + '@' + System.identityHashCode(type) + '#' + name;
        Field cached = FIELDS.get(key);
        if (cached != null) return cached;
        // Walks only the superclass chain, not interfaces, and returns the first declaration
        // found, so a subclass field hides a same-named superclass field.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    accessible(field);
                    FIELDS.put(key, field);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    public static Object get(Object target, String name) throws ReflectiveOperationException {
        // Resolves against the runtime class, so a field declared only on a subclass of the static
        // type is still found.
        return findField(target.getClass(), name).get(target);
    }

    public static Method findNoArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        // Passes an empty argument list, so only methods with no parameters can match.
        return findMethod(type, name);
    }

    public static Method findMethod(Class<?> type, String name, Object... args) throws NoSuchMethodException {
        Object[] values = args == null ? new Object[0] : args;
        StringBuilder key = new StringBuilder(type.getName()).append('@').append(System.identityHashCode(type))
                .append('#').append(name);
        for (Object value : values) {
            // A null argument is keyed as the text null, so a call with a String and then null for
            // a method run ends its key in #run,java.lang.String,null.
            key.append(',').append(value == null ? "null" : value.getClass().getName());
        }
        String cacheKey = key.toString();
        Method cached = METHODS.get(cacheKey);
        if (cached != null) return cached;
        // The list holds the class, then its whole superclass chain with their interfaces, then
        // the class's own interfaces, and is searched in that order.
        List<Class<?>> types = new ArrayList<Class<?>>();
        collect(type, types);
        Method found = null;
        for (Class<?> current : types) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == values.length
                        && !method.isBridge() && compatible(method.getParameterTypes(), values)) {
                    // Keeps the first match unless a later one is public in a public class while
                    // the kept one is not. After each class the search stops once the kept match
                    // is usable, so a public method on the class itself beats a copy further up.
                    if (found == null || usable(method) && !usable(found)) found = method;
                }
            }
            if (found != null && usable(found)) break;
        }
        if (found == null) throw new NoSuchMethodException(type.getName() + "." + name + "/" + values.length);
        // Failures inside accessible are swallowed, so a match that is not usable can still throw
        // IllegalAccessException when it is invoked.
        accessible(found);
        METHODS.put(cacheKey, found);
        return found;
    }

    public static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        Method method = findMethod(target.getClass(), name, args);
        // Static methods are called with a null receiver; a null argument array becomes an empty
        // one, as in findMethod.
        return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target,
                args == null ? new Object[0] : args);
    }

    private static void collect(Class<?> type, List<Class<?>> out) {
        // The contains check stops an interface reached by more than one path from being added
        // twice.
        if (type == null || out.contains(type)) return;
        out.add(type);
        collect(type.getSuperclass(), out);
        for (Class<?> each : type.getInterfaces()) collect(each, out);
    }

    // A public method declared in a public type can be called without setAccessible.
    private static boolean usable(Method method) {
        return Modifier.isPublic(method.getModifiers()) && Modifier.isPublic(method.getDeclaringClass().getModifiers());
    }

    private static void accessible(java.lang.reflect.AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A null argument fits any non-primitive parameter. Any other argument must be an instance of
     * the parameter type after it passes through RivalCommandRouter.wrap.
     */
    private static boolean compatible(Class<?>[] parameters, Object[] args) {
        for (int i = 0; i < parameters.length; i++) {
            if (args[i] == null) {
                if (parameters[i].isPrimitive()) return false;
            } else if (!RivalCommandRouter.wrap(parameters[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
