package me.evrilor.opvp;

import java.util.Map;

/** Generic removal helper that works with ordinary maps and the multi-goal store. */
public final class GoalMapSupport {
    private GoalMapSupport() {
    }

    public static Object removeAll(Map map, String key) {
        if (map instanceof MultiGoalMap) return ((MultiGoalMap) map).removeAll(key);
        return map.remove(key);
    }

    // A multi-goal store reports a pair key as present only once all of its goal slots are taken.
    public static boolean isFull(Map map, String key) {
        return map.containsKey(key);
    }
}
