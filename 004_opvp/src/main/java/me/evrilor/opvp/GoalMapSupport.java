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
}
