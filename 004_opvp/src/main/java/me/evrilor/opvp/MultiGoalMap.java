/*
 * A string-keyed LinkedHashMap that stores up to three values per base key, in slots `key`,
 * `key#2` and `key#3`. Keys without `#` are treated as base keys and go through the slot logic;
 * other keys behave as in a plain map. The `keysByPair` index maps each base key to its occupied
 * slot keys. `put`, `remove` and `clear` keep it in step, and `indexedKeys` rebuilds an entry
 * whenever it no longer matches the stored keys.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stores up to MAX_GOALS values per key, under "key", "key#2", "key#3".
 */
public final class MultiGoalMap<V> extends LinkedHashMap<String, V> {
    private static final long serialVersionUID = 1L;
    private static final int MAX_GOALS = 3;

    /**
     * Because the field is transient, it is null after deserialization. `ensureIndex` recreates it
     * before each use.
     */
    private transient Map<String, LinkedHashSet<String>> keysByPair = new HashMap<>();

    private static boolean canonical(Object key) {
        return key instanceof String && ((String) key).indexOf('#') < 0;
    }

    private static String baseOf(String key) {
        int cut = key.indexOf('#');
        // For example, `arena#2` gives `arena`, and `arena` is returned as it is.
        return cut < 0 ? key : key.substring(0, cut);
    }

    private void ensureIndex() {
        if (keysByPair == null) keysByPair = new HashMap<>();
    }

    private LinkedHashSet<String> indexedKeys(String canonical) {
        ensureIndex();
        LinkedHashSet<String> cached = keysByPair.get(canonical);
        boolean stale = (cached == null);
        if (!stale) {
            for (String key : cached) {
                // An entry is stale if one of its keys is gone or belongs to a different base.
                // This can happen when entries are removed through views that bypass `remove`.
                if (!super.containsKey(key) || !baseOf(key).equals(canonical)) {
                    stale = true;
                    break;
                }
            }
        }
        if (stale) {
            // A rebuild checks the base slot and then slots #2 and #3 in order, and drops the
            // entry when none of them is occupied.
            cached = new LinkedHashSet<>();
            if (super.containsKey(canonical)) cached.add(canonical);
            for (int gi = 2; gi <= MAX_GOALS; gi++) {
                String sibling = canonical + "#" + gi;
                if (super.containsKey(sibling)) cached.add(sibling);
            }
            if (cached.isEmpty()) {
                keysByPair.remove(canonical);
            } else {
                keysByPair.put(canonical, cached);
            }
        }
        return cached;
    }

    private void index(String key) {
        ensureIndex();
        String canonical = baseOf(key);
        keysByPair.computeIfAbsent(canonical, unused -> new LinkedHashSet<>()).add(key);
    }

    private void unindex(String key) {
        ensureIndex();
        String canonical = baseOf(key);
        LinkedHashSet<String> set = keysByPair.get(canonical);
        if (set == null) return;
        set.remove(key);
        if (set.isEmpty()) keysByPair.remove(canonical);
    }

    private int countFor(String canonical) {
        return indexedKeys(canonical).size();
    }

    // A canonical key only counts as present once all of its slots are taken.
    @Override
    public boolean containsKey(Object key) {
        // A base key reports present only when all three slots are filled. With `a` and `a#2`
        // stored, `containsKey("a")` is false, but `get("a")` still returns a value.
        if (!canonical(key)) return super.containsKey(key);
        return countFor((String) key) >= MAX_GOALS;
    }

    @Override
    public V get(Object key) {
        if (!canonical(key)) return super.get(key);
        String canonical = (String) key;
        // The base slot wins. If it is empty, the first sibling in index order is returned.
        // `super.containsKey` lets a stored null count as a hit.
        if (super.containsKey(canonical)) return super.get(canonical);
        for (String candidate : indexedKeys(canonical)) {
            Object hit = super.get(candidate);
            if (hit != null || super.containsKey(candidate)) {
                @SuppressWarnings("unchecked")
                V typed = (V) hit;
                return typed;
            }
        }
        return null;
    }

    @Override
    public V put(String key, V value) {
        if (!canonical(key)) {
            V old = super.put(key, value);
            index(key);
            return old;
        }
        String storeKey = key;
        // Storing under a base key fills the first free slot. Three puts of `a` fill `a`, `a#2`
        // and `a#3`, and a fourth replaces the value in `a#3` and returns it. A put into an empty
        // slot returns null.
        if (super.containsKey(storeKey)) {
            String placed = null;
            for (int gi = 2; gi <= MAX_GOALS; gi++) {
                String sibling = key + "#" + gi;
                if (!super.containsKey(sibling)) {
                    placed = sibling;
                    break;
                }
            }
            storeKey = (placed != null) ? placed : (key + "#" + MAX_GOALS);
        }
        V old = super.put(storeKey, value);
        index(storeKey);
        return old;
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> m) {
        for (Map.Entry<? extends String, ? extends V> e : m.entrySet()) {
            // Each entry goes through `put`, so base keys from `m` add slots instead of replacing
            // existing values.
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V remove(Object key) {
        // Removes only the exact key given. Removing `a` leaves `a#2` and `a#3` in place, and
        // `get("a")` then returns the value of `a#2`.
        V old = super.remove(key);
        if (key instanceof String) unindex((String) key);
        return old;
    }

    public V removeAll(String canonical) {
        // Returns only the base slot's value, which is null when that slot was empty even if
        // siblings were removed. The copy lets the index shrink while the loop runs.
        V first = super.get(canonical);
        for (String key : new ArrayList<>(indexedKeys(canonical))) {
            super.remove(key);
            unindex(key);
        }
        return first;
    }

    public List<V> valuesFor(String canonical) {
        if (canonical == null) return Collections.emptyList();
        // Called to refresh the index; the list itself is built straight from the map in slot
        // order, and stored nulls are included.
        indexedKeys(canonical);
        List<V> out = new ArrayList<>(MAX_GOALS);
        if (super.containsKey(canonical)) out.add(super.get(canonical));
        for (int gi = 2; gi <= MAX_GOALS; gi++) {
            String sibling = canonical + "#" + gi;
            if (super.containsKey(sibling)) out.add(super.get(sibling));
        }
        return out;
    }

    @Override
    public void clear() {
        // The index is cleared as well, so no base key keeps references to removed slots.
        super.clear();
        ensureIndex();
        keysByPair.clear();
    }
}
