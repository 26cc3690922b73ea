/*
 * Lists main-scoreboard objectives whose names start with "ts" or "hc", each prefix gated by its
 * own config flag, with Bukkit reached by reflection. eligibleObjectives reads both flags, then
 * scans or reuses a sorted, unmodifiable list cached for ten seconds. invalidate clears that
 * cache. configBoolean falls back to a default whenever a flag is unset or unreadable.
 */
package me.evrilor.opvp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CustomGoalIntegration {

    public static final String TS_KEY = "integrations.VanillaTweaksTSIntegration";
    public static final String HC_KEY = "integrations.VanillaTweaksHCIntegration";
    public static final long CACHE_MS = 10_000L;

    /**
     * Cache state shared by eligibleObjectives and invalidate, which are both synchronized on the
     * class; a cached list is reused only for the same plugin instance and the same flag pair.
     */
    public static Object cachedPlugin;
    public static boolean cachedTs;
    public static boolean cachedHc;
    public static long expiresAt;
    public static List<String> cached = Collections.emptyList();

    public static synchronized List<String> eligibleObjectives(Object plugin) {
        // The flags are read fresh on each call, so a config change alters the result at once
        // instead of after the cache expires.
        boolean ts = configBoolean(plugin, TS_KEY, true);
        boolean hc = configBoolean(plugin, HC_KEY, true);
        if (!ts && !hc) return Collections.emptyList();

        long now = System.currentTimeMillis();
        // Example: a scan at now=1000 sets expiresAt to 11000, and calls before 11000 with the
        // same plugin and flags return the same list.
        if (plugin == cachedPlugin && ts == cachedTs && hc == cachedHc && now < expiresAt) {
            return cached;
        }

        List<String> found = scan(ts, hc);
        found.sort(String.CASE_INSENSITIVE_ORDER);

        cachedPlugin = plugin;
        cachedTs = ts;
        cachedHc = hc;
        expiresAt = now + CACHE_MS;
        cached = Collections.unmodifiableList(found);
        return cached;
    }

    /**
     * Zeroing expiresAt makes the next eligibleObjectives call rescan.
     */
    public static synchronized void invalidate() {
        expiresAt = 0L;
        cached = Collections.emptyList();
    }

    public static List<String> scan(boolean ts, boolean hc) {
        List<String> out = new ArrayList<>();
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Method getScoreboardManager = ReflectionCache.findMethod(bukkit, "getScoreboardManager");
            Object manager = getScoreboardManager.invoke(null);
            if (manager == null) return out;
            Object board = ReflectionCache.invoke(manager, "getMainScoreboard");
            if (board == null) return out;
            Object raw = ReflectionCache.invoke(board, "getObjectives");
            if (!(raw instanceof Set)) return out;
            for (Object objective : (Set<?>) raw) {
                if (objective == null) continue;
                Object name = ReflectionCache.invoke(objective, "getName");
                if (!(name instanceof String)) continue;
                String objectiveName = (String) name;
                String lower = objectiveName.toLowerCase(Locale.ROOT);
                // Matching uses the lowercased name but keeps the original; with only hc enabled,
                // "HCdeaths" is added and "tsFoo" is not.
                if ((ts && lower.startsWith("ts")) || (hc && lower.startsWith("hc"))) {
                    out.add(objectiveName);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Returns fallback unless the path isSet and getBoolean yields a Boolean, so an unset key
     * gives the default that callers pass (true for both integration flags).
     */
    public static boolean configBoolean(Object plugin, String path, boolean fallback) {
        if (plugin == null) return fallback;
        try {
            Object cfg = ReflectionCache.invoke(plugin, "getConfig");
            if (cfg == null) return fallback;
            Object hasPath = ReflectionCache.invoke(cfg, "isSet", path);
            if (!Boolean.TRUE.equals(hasPath)) return fallback;
            Object value = ReflectionCache.invoke(cfg, "getBoolean", path);
            return value instanceof Boolean ? (Boolean) value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
