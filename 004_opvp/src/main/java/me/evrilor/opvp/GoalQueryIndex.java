/*
 * Collects the goals stored for an unordered pair of player UUIDs in a manager's "activeGoals"
 * map, which it reads reflectively through ReflectionCache. Keys are the two UUID strings in
 * sorted order joined by ":", with an optional "#" suffix. A MultiGoalMap answers through
 * valuesFor; any other map is scanned in full. Null input, a non-map field or a reflection failure
 * gives an empty list.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GoalQueryIndex {
    private GoalQueryIndex() {
    }

    @SuppressWarnings("unchecked")
    public static List<Object> goalsFor(Object manager, UUID attacker, UUID defender) {
        if (manager == null || attacker == null || defender == null) return Collections.emptyList();
        try {
            Field field = ReflectionCache.findField(manager.getClass(), "activeGoals");
            Object value = field.get(manager);
            if (!(value instanceof Map)) return Collections.emptyList();
            Map<String, Object> map = (Map<String, Object>) value;
            String exact = pair(attacker, defender);
            // Fast path: a MultiGoalMap already groups the values for a pair key.
            if (map instanceof MultiGoalMap) return new ArrayList<>(((MultiGoalMap) map).valuesFor(exact));
            List<Object> out = new ArrayList<>(3);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // Example: for exact "a:b", keys "a:b" and "a:b#2" match, but "a:b2" does not,
                // because the suffix must start with "#".
                if (key.equals(exact) || key.startsWith(exact + "#")) out.add(entry.getValue());
            }
            return out;
        } catch (ReflectiveOperationException ex) {
            return Collections.emptyList();
        }
    }

    private static String pair(UUID a, UUID b) {
        String left = a.toString();
        String right = b.toString();
        // Sorting the two strings makes (x, y) and (y, x) produce the same key.
        return left.compareTo(right) <= 0 ? left + ":" + right : right + ":" + left;
    }
}
