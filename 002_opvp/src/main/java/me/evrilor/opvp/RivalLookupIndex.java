/*
 * Resolves a player name to a UUID for a community manager object, first asking the server for an
 * exact online player and then falling back to the manager's own "names" map of UUID to last known
 * name. findKnown drives the lookup, and update keeps a lower-cased name-to-UUID index in step
 * when a name becomes known. The index is held per manager in INDEXES and rebuilt whenever its
 * recorded size differs from the names map. All reads and writes of INDEXES and its NameIndex
 * objects happen while holding the INDEXES lock. The three Method fields cache reflective lookups
 * of server methods so that only the first call has to resolve them.
 */
package me.evrilor.opvp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class RivalLookupIndex {
    /**
     * Weak keys let a manager's index be dropped once the manager itself is no longer reachable;
     * lookups must hold this map's lock.
     */
    public static final Map<Object, NameIndex> INDEXES = new WeakHashMap<Object, NameIndex>();
    public static volatile Method getPlayerExact;
    public static volatile Method getUniqueId;
    public static volatile Method getName;

    public static UUID findKnown(Object communityManager, String name) {
        if (communityManager == null || name == null) {
            return null;
        }
        // An online exact match wins over any stored name, and it is also the fallback result
        // whenever the names map cannot be read.
        UUID online = online(name);
        try {
            Object namesValue = ReflectionCache.get(communityManager, "names");
            if (!(namesValue instanceof Map)) {
                return online;
            }
            Map<UUID, String> names = (Map<UUID, String>) namesValue;
            // Records the online player's current spelling so later offline lookups find this UUID
            // under that name.
            if (online != null) {
                String onlineName = onlineName(name);
                if (onlineName != null) {
                    names.put(online, onlineName);
                }
                update(communityManager, names, online, onlineName == null ? name : onlineName);
                return online;
            }
            String key = name.toLowerCase(Locale.ROOT);
            synchronized(INDEXES) {
                NameIndex index = INDEXES.computeIfAbsent(communityManager, unused -> new NameIndex());
                // A size mismatch is the only staleness check; for example, with size at -1 and
                // names holding {u1:"Steve"}, a lookup of "steve" rebuilds the index to
                // {"steve":u1}, and the check below then confirms "Steve" and returns u1.
                if (index.size != names.size()) {
                    rebuild(index, names);
                }
                UUID cached = index.byName.get(key);
                if (cached != null) {
                    String cachedName = names.get(cached);
                    // Confirms the cached UUID still carries this name, since a renamed player
                    // leaves the old lower-cased key behind in the index.
                    if (cachedName != null && cachedName.equalsIgnoreCase(name)) {
                        return cached;
                    }
                    index.byName.remove(key);
                }
                // Stale cache entry: rescan the names map, refreshing the index as we go.
                for (Map.Entry<UUID, String> entry : names.entrySet()) {
                    String known = entry.getValue();
                    if (known != null) {
                        index.byName.put(known.toLowerCase(Locale.ROOT), entry.getKey());
                    }
                    // The first entry whose name matches ignoring case is returned, so with
                    // duplicate names the result follows the map's iteration order.
                    if (known != null && known.equalsIgnoreCase(name)) {
                        return entry.getKey();
                    }
                }
                index.size = names.size();
                // Here online is null, because a non-null online match returned earlier.
                return online;
            }
        } catch (ReflectiveOperationException ignored) {
            return online;
        }
    }

    /**
     * Adds one name-to-UUID mapping and records the current map size, so the next findKnown does
     * not rebuild the index just because this entry was added.
     */
    public static void update(Object communityManager, Map<UUID, String> names, UUID uuid, String name) {
        if (name == null) {
            return;
        }
        synchronized(INDEXES) {
            NameIndex index = INDEXES.computeIfAbsent(communityManager, unused -> new NameIndex());
            index.byName.put(name.toLowerCase(Locale.ROOT), uuid);
            index.size = names.size();
        }
    }

    /**
     * Clears and refills the index from the names map, skipping null names; when two UUIDs share a
     * name ignoring case, the later one in iteration order wins. Callers must hold the INDEXES
     * lock.
     */
    public static void rebuild(NameIndex index, Map<UUID, String> names) {
        index.byName.clear();
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            if (entry.getValue() != null) {
                index.byName.put(entry.getValue().toLowerCase(Locale.ROOT), entry.getKey());
            }
        }
        index.size = names.size();
    }

    public static UUID online(String name) {
        try {
            Method lookupPlayer = getPlayerExact;
            if (lookupPlayer == null) {
                Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
                lookupPlayer = bukkitClass.getMethod("getPlayerExact", String.class);
                getPlayerExact = lookupPlayer;
            }
            Object player = lookupPlayer.invoke(null, name);
            if (player == null) {
                return null;
            }
            Method uniqueId = getUniqueId;
            // The cached method is reused only if the player object is an instance of the class
            // that declares it; otherwise it is looked up again on the player's runtime class.
            if (uniqueId == null || !uniqueId.getDeclaringClass().isInstance(player)) {
                uniqueId = player.getClass().getMethod("getUniqueId");
                getUniqueId = uniqueId;
            }
            return (UUID) uniqueId.invoke(player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the online player's exact name, falling back to the requested name when the lookup
     * method has not yet been resolved by online, no player is found, or anything fails.
     */
    public static String onlineName(String requestedName) {
        try {
            Method lookupPlayer = getPlayerExact;
            if (lookupPlayer == null) {
                return requestedName;
            }
            Object player = lookupPlayer.invoke(null, requestedName);
            if (player == null) {
                return requestedName;
            }
            Method getNameMethod = getName;
            if (getNameMethod == null || !getNameMethod.getDeclaringClass().isInstance(player)) {
                getNameMethod = player.getClass().getMethod("getName");
                getName = getNameMethod;
            }
            Object value = getNameMethod.invoke(player);
            return value instanceof String ? (String) value : requestedName;
        } catch (Throwable ignored) {
            return requestedName;
        }
    }

    private static final class NameIndex {
        final Map<String, UUID> byName = new HashMap<String, UUID>();
        /**
         * -1 never equals a map size, so the first findKnown on a new index always rebuilds it,
         * even for an empty names map.
         */
        int size = -1;

        public NameIndex() {
        }
    }
}
