/*
 * Lists the main-scoreboard objective names that start with "ts" or "hc", ignoring case, with each
 * prefix included only while its integration flag is on. Both the flags and the scoreboard are
 * read through reflection. eligibleObjectives reads the flags on every call and reuses a sorted,
 * unmodifiable list for ten seconds while the plugin and flags stay the same; otherwise it
 * rescans. invalidate forces the next call to rescan. Both are synchronized, so the cache fields
 * change together.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Exposes main-scoreboard objectives whose names start with "ts" or "hc"
 * (e.g. ts4, hc6), depending on the enabled integration flags.
 * Results are cached briefly.
 */
public final class CustomGoalIntegration {
    private static final String TS_KEY = "integrations.VanillaTweaksTSIntegration";
    private static final String HC_KEY = "integrations.VanillaTweaksHCIntegration";
    private static final long CACHE_MS = 10_000L;

    private static Object cachedPlugin;
    private static boolean cachedTs;
    private static boolean cachedHc;
    private static long expiresAt;
    private static List<String> cached = Collections.emptyList();

    private CustomGoalIntegration() {}

    public static synchronized List<String> eligibleObjectives(Object plugin) {
        boolean ts = configBoolean(plugin, TS_KEY, true);
        boolean hc = configBoolean(plugin, HC_KEY, true);
        // When both flags are off, an empty list is returned and the cache is left as it was.
        if (!ts && !hc) return Collections.emptyList();

        long now = System.currentTimeMillis();
        // The plugin is compared by identity.
        if (plugin == cachedPlugin && ts == cachedTs && hc == cachedHc && now < expiresAt) return cached;

        List<String> out = scan(ts, hc);
        // The sort ignores case, so "TS4", "hc6" and "ts1" become "hc6", "ts1", "TS4".
        out.sort(String.CASE_INSENSITIVE_ORDER);
        cachedPlugin = plugin;
        cachedTs = ts;
        cachedHc = hc;
        expiresAt = now + CACHE_MS;
        cached = Collections.unmodifiableList(out);
        return cached;
    }

    public static synchronized void invalidate() {
        // Setting zero makes the expiry check fail on the next call.
        expiresAt = 0L;
        cached = Collections.emptyList();
    }

    private static List<String> scan(boolean ts, boolean hc) {
        List<String> out = new ArrayList<>();
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object manager = ReflectionCache.findMethod(bukkit, "getScoreboardManager").invoke(null);
            if (manager == null) return out;
            Object board = ReflectionCache.invoke(manager, "getMainScoreboard");
            if (board == null) return out;
            Object raw = ReflectionCache.invoke(board, "getObjectives");
            if (!(raw instanceof Set<?> objectives)) return out;
            for (Object objective : objectives) {
                if (objective == null) continue;
                Object nameObj = ReflectionCache.invoke(objective, "getName");
                if (!(nameObj instanceof String name)) continue;
                String lower = name.toLowerCase(Locale.ROOT);
                // Matching uses the lower-cased name, but the name is added with its original
                // casing.
                if ((ts && lower.startsWith("ts")) || (hc && lower.startsWith("hc"))) out.add(name);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static boolean configBoolean(Object plugin, String path, boolean def) {
        if (plugin == null) return def;
        try {
            Object config = ReflectionCache.invoke(plugin, "getConfig");
            if (config == null) return def;
            Object exists = ReflectionCache.invoke(config, "isSet", path);
            // A key that is not set yields the default, even if getBoolean would give a value.
            if (!Boolean.TRUE.equals(exists)) return def;
            Object value = ReflectionCache.invoke(config, "getBoolean", path);
            return value instanceof Boolean ? (Boolean) value : def;
        } catch (Throwable ignored) {
            return def;
        }
    }
}
