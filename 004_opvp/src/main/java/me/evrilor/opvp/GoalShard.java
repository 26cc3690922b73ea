/*
 * Hands out a map's entries in 20 hash-based slices, one slice per call, so a caller working
 * through all the slices over 20 calls covers the whole map. Each map instance, matched by
 * identity, gets its own State holding a snapshot split into buckets. The snapshot is rebuilt when
 * the cycle returns to slice 0, when the map's size changes, or on first use. Entries whose key is
 * gone or whose value object was replaced since the snapshot are filtered out.
 */
package me.evrilor.opvp;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class GoalShard {
    private static final int SHARDS = 20;
    /**
     * Keyed by identity, so two equal but distinct maps keep separate cycles.
     */
    private static final Map<Map<?, ?>, State> STATES = new IdentityHashMap<>();

    private GoalShard() {
    }

    public static synchronized Collection<Map.Entry<String, Object>> entries(Map<String, Object> active) {
        if (active == null || active.isEmpty()) return Collections.emptyList();
        State state = STATES.computeIfAbsent(active, ignored -> new State());
        state.shard = (state.shard + 1) % SHARDS;
        // A key swapped for another at the same size stays unseen until the next rebuild at slice
        // 0.
        if (state.shard == 0 || state.size != active.size() || state.buckets == null) rebuild(state, active);
        List<Map.Entry<String, Object>> bucket = state.buckets.get(state.shard);
        if (bucket.isEmpty()) return Collections.emptyList();
        List<Map.Entry<String, Object>> valid = new ArrayList<>(bucket.size());
        for (Map.Entry<String, Object> entry : bucket) {
            // Uses reference equality, so even an equal replacement value drops the stale snapshot
            // entry.
            if (active.get(entry.getKey()) == entry.getValue()) valid.add(entry);
        }
        return valid;
    }

    private static void rebuild(State state, Map<String, Object> active) {
        List<List<Map.Entry<String, Object>>> buckets = new ArrayList<>(SHARDS);
        for (int i = 0; i < SHARDS; i++) buckets.add(new ArrayList<>());
        for (Map.Entry<String, Object> entry : active.entrySet()) {
            // floorMod keeps the index in 0–19 for negative hash codes, e.g. -7 maps to 13.
            buckets.get(Math.floorMod(entry.getKey().hashCode(), SHARDS))
                    .add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
        }
        state.buckets = buckets;
        state.size = active.size();
    }

    private static final class State {
        /**
         * Starts at -1 so the first call advances to slice 0 and triggers a rebuild.
         */
        int shard = -1;
        int size = -1;
        List<List<Map.Entry<String, Object>>> buckets;
    }
}
