/*
 * Resets the registry's dirty flag after a save by reaching its fields through reflection. It
 * clears the flag first, then compares the live data map with the saved snapshot. Both maps must
 * have the same size, and each saved player must match on both counters and on both maps of UUIDs
 * to counts. Clearing before comparing means a kill that lands after the comparison sets the flag
 * again through the event handler itself. Found fields are kept in static volatile fields so later
 * saves reuse them.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Clears the kill registry's dirty flag after a save, and sets it again when
 * the live data no longer matches the snapshot that was written.
 */
public final class KillRegistryDirtyGuard {
    private static volatile Field dirtyField;
    private static volatile Field dataField;
    private static volatile Class<?> playerKillsClass;
    private static volatile Field totalField;
    private static volatile Field deathsField;
    private static volatile Field victimsField;
    private static volatile Field killersField;

    private KillRegistryDirtyGuard() {
    }

    /**
     * Any reflective failure after the dirty field is found leaves the flag set, so the next save
     * rewrites the file rather than losing changes.
     */
    public static void afterSave(Object registry, Map<?, ?> saved) {
        if (registry == null) return;
        Field dirty = null;
        try {
            dirty = dirty(registry.getClass());
            dirty.setBoolean(registry, false);

            Object liveRaw = data(registry.getClass()).get(registry);
            // A live value that is not a map also counts as changed.
            if (!(liveRaw instanceof Map<?, ?>) || !sameData((Map<?, ?>) liveRaw, saved)) {
                dirty.setBoolean(registry, true);
            }
        } catch (Throwable ignored) {
            // Reflection is best-effort; on failure keep the registry marked dirty if possible.
            if (dirty != null) {
                try {
                    dirty.setBoolean(registry, true);
                } catch (Throwable ignoredAgain) {
                }
            }
        }
    }

    private static boolean sameData(Map<?, ?> live, Map<?, ?> saved) throws ReflectiveOperationException {
        // Because the sizes are equal and every saved key must be present in the live map, the two
        // key sets end up identical.
        if (saved == null || live.size() != saved.size()) return false;
        for (Map.Entry<?, ?> entry : saved.entrySet()) {
            Object liveStats = live.get(entry.getKey());
            Object savedStats = entry.getValue();
            if (liveStats == null || savedStats == null || !samePlayerKills(liveStats, savedStats)) return false;
        }
        return true;
    }

    private static boolean samePlayerKills(Object left, Object right) throws ReflectiveOperationException {
        // Fields are resolved from the live object's class and then read from the snapshot too;
        // both are created as the same record class.
        Class<?> type = left.getClass();
        ensurePlayerFields(type);
        if (totalField.getInt(left) != totalField.getInt(right)) return false;
        if (deathsField.getInt(left) != deathsField.getInt(right)) return false;
        if (!((Map<?, ?>) victimsField.get(left)).equals((Map<?, ?>) victimsField.get(right))) return false;
        return ((Map<?, ?>) killersField.get(left)).equals((Map<?, ?>) killersField.get(right));
    }

    /**
     * Uses double-checked locking: the unsynchronized check serves the common case, and the locked
     * check keeps two threads from both resolving fields.
     */
    private static void ensurePlayerFields(Class<?> type) throws NoSuchFieldException {
        if (playerKillsClass == type && totalField != null && deathsField != null && victimsField != null && killersField != null) {
            return;
        }

        synchronized (KillRegistryDirtyGuard.class) {
            if (playerKillsClass == type && totalField != null && deathsField != null && victimsField != null && killersField != null) {
                return;
            }

            Field total = findField(type, "total");
            Field deaths = findField(type, "pvpDeaths");
            Field victims = findField(type, "victims");
            Field killers = findField(type, "killers");
            total.setAccessible(true);
            deaths.setAccessible(true);
            victims.setAccessible(true);
            killers.setAccessible(true);

            totalField = total;
            deathsField = deaths;
            victimsField = victims;
            killersField = killers;
            // Assigned last, so another thread never sees a matching class paired with fields that
            // are not yet set.
            playerKillsClass = type;
        }
    }

    private static Field dirty(Class<?> type) throws NoSuchFieldException {
        Field cached = dirtyField;
        // A cached field is reused for any class that inherits it from its declaring class.
        if (cached != null && cached.getDeclaringClass().isAssignableFrom(type)) return cached;
        Field found = findField(type, "dirty");
        found.setAccessible(true);
        dirtyField = found;
        return found;
    }

    private static Field data(Class<?> type) throws NoSuchFieldException {
        Field cached = dataField;
        if (cached != null && cached.getDeclaringClass().isAssignableFrom(type)) return cached;
        Field found = findField(type, "data");
        found.setAccessible(true);
        dataField = found;
        return found;
    }

    /**
     * Walks up the superclass chain, so inherited fields are found as well, and throws with the
     * field name if no class declares it.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
