/*
 * Gathers player statistics and registry internals for the plugin, reaching KillRegistry's private
 * "plugin" and "data" fields by reflection and caching the Field handles in static volatile fields
 * after the first successful lookup. Every method catches Throwable and falls back to a default
 * (null, "en", -1 or an empty collection) instead of throwing. statistic() tries the online
 * player, then the offline player, then stats JSON files on disk, and raises the result to a
 * caller-given floor. killerDeaths() prefers the registry's own answer and otherwise rebuilds it
 * from each stored entry's "victims" map.
 */
package me.evrilor.opvp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class StatsSupport {
    /**
     * Volatile so a handle cached by one thread is seen by others; threads racing on first use may
     * each perform the lookup, and the last write wins.
     */
    private static volatile Field pluginField;
    private static volatile Field dataField;
    private static volatile Field victimsField;

    private StatsSupport() {
    }

    static JavaPlugin plugin(KillRegistry registry) {
        try {
            Field field = pluginField;
            if (field == null) {
                field = KillRegistry.class.getDeclaredField("plugin");
                field.setAccessible(true);
                pluginField = field;
            }
            // Returns null when the field is missing, inaccessible or holds something other than a
            // JavaPlugin.
            Object value = field.get(registry);
            return value instanceof JavaPlugin ? (JavaPlugin) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Input is trimmed and lowercased first, so " DE " yields "de", while "fr", null or a missing
     * plugin all yield "en".
     */
    static String language(KillRegistry registry) {
        JavaPlugin plugin = plugin(registry);
        if (plugin == null || plugin.getConfig() == null) {
            return "en";
        }
        String value = plugin.getConfig().getString("language", "en");
        if (value == null) {
            return "en";
        }
        value = value.trim().toLowerCase(Locale.ROOT);
        return "pl".equals(value) || "de".equals(value) ? value : "en";
    }

    /**
     * -1 marks "no value yet"; minimumLieOldCount is a floor on the result, e.g. online deaths 3,
     * floor 5: deaths are below the floor, so disk is read; disk 4 gives best 4, and the return is
     * max(5, 4) = 5.
     */
    static int statistic(KillRegistry registry, UUID uuid, Statistic stat, int minimumLieOldCount) {
        int best = -1;
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            try {
                // If this throws, best stays -1, which triggers the disk fallback below.
                best = online.getStatistic(stat);
            } catch (Throwable ignored) {
            }
        } else {
            best = offlineStatistic(uuid, stat);
        }

        // Fall back to the stats files on disk when no value was found or the death count is below the minimum.
        if (best < 0 || stat == Statistic.DEATHS && best < minimumLieOldCount) {
            int diskValue = diskStatistic(registry, uuid, stat);
            if (diskValue >= 0) {
                // Taking the max means disk can only raise a value that was already found.
                best = Math.max(best, diskValue);
            }
        }
        // An unknown value (-1) becomes 0 before the floor is applied.
        int accepted = Math.max(minimumLieOldCount, Math.max(0, best));
        return accepted;
    }

    private static int offlineStatistic(UUID uuid, Statistic stat) {
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            if (player == null) {
                return -1;
            }
            // The method is resolved by name on the runtime class, so an absent method, a failed
            // call or a non-Number result all end as -1.
            java.lang.reflect.Method method = player.getClass().getMethod("getStatistic", Statistic.class);
            Object value = method.invoke(player, stat);
            return value instanceof Number ? ((Number) value).intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Only DEATHS, DAMAGE_DEALT and DAMAGE_TAKEN have disk keys; any other statistic returns -1
     * without touching the file system.
     */
    private static int diskStatistic(KillRegistry registry, UUID uuid, Statistic stat) {
        JavaPlugin plugin = plugin(registry);
        if (plugin == null || plugin.getServer() == null) {
            return -1;
        }
        try {
            File worldContainer = plugin.getServer().getWorldContainer();
            if (worldContainer == null || !worldContainer.isDirectory()) {
                return -1;
            }
            String statName;
            if (stat == Statistic.DEATHS) {
                statName = "minecraft:deaths";
            } else if (stat == Statistic.DAMAGE_DEALT) {
                statName = "minecraft:damage_dealt";
            } else if (stat == Statistic.DAMAGE_TAKEN) {
                statName = "minecraft:damage_taken";
            } else {
                return -1;
            }
            // Stats files are named by the lowercased UUID string plus ".json".
            String fileName = uuid.toString().toLowerCase(Locale.ROOT) + ".json";
            // Matches the quoted key, optional whitespace, a colon and a run of digits, so
            // "minecraft:deaths": 12 yields 12.
            Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(statName) + "\\\"\\s*:\\s*(\\d+)");
            // Checks a stats folder directly under the world container, then one inside each
            // subdirectory, keeping the highest value; it stays -1 if no file has the key.
            int best = readStat(new File(new File(worldContainer, "stats"), fileName), pattern);
            File[] worlds = worldContainer.listFiles();
            if (worlds != null) {
                for (File world : worlds) {
                    if (world.isDirectory()) {
                        best = Math.max(best, readStat(new File(new File(world, "stats"), fileName), pattern));
                    }
                }
            }
            return best;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static int readStat(File file, Pattern pattern) {
        if (file == null || !file.isFile()) {
            return -1;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher matcher = pattern.matcher(json);
            // Only the first match in the file is used.
            if (!matcher.find()) {
                return -1;
            }
            long value = Long.parseLong(matcher.group(1));
            // Values above Integer.MAX_VALUE are clamped; digit runs too long for a long fail
            // parsing and give -1.
            return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    static Set<UUID> knownPlayers(KillRegistry registry) {
        try {
            Field field = dataField;
            if (field == null) {
                field = KillRegistry.class.getDeclaredField("data");
                field.setAccessible(true);
                dataField = field;
            }
            Object value = field.get(registry);
            if (!(value instanceof Map)) {
                return Collections.emptySet();
            }
            Map<?, ?> map = (Map<?, ?>) value;
            // Builds a new set from the data map's keys, skipping any key that is not a UUID.
            Set<UUID> result = new HashSet<>(map.size());
            for (Object key : map.keySet()) {
                if (key instanceof UUID) {
                    result.add((UUID) key);
                }
            }
            return result;
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * Returns a copy of the registry's own answer when it is non-empty; otherwise, for each
     * UUID-keyed store, it maps that store's key to the count stored under uuid in the store's
     * "victims" map.
     */
    static Map<UUID, Integer> killerDeaths(KillRegistry registry, UUID uuid) {
        Map<UUID, Integer> direct = registry.getKillerDeaths(uuid);
        if (direct != null && !direct.isEmpty()) {
            return new HashMap<>(direct);
        }
        Map<UUID, Integer> result = new HashMap<>();
        try {
            Field field = dataField;
            if (field == null) {
                field = KillRegistry.class.getDeclaredField("data");
                field.setAccessible(true);
                dataField = field;
            }
            Object stores = field.get(registry);
            if (!(stores instanceof Map)) {
                return result;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) stores).entrySet()) {
                if (!(entry.getKey() instanceof UUID) || entry.getValue() == null) {
                    continue;
                }
                Field victimsFieldLocal = victimsField;
                // The cached victims handle is reused only while the value is an instance of its
                // declaring class; otherwise it is looked up again on the value's runtime class.
                if (victimsFieldLocal == null || !victimsFieldLocal.getDeclaringClass().isInstance(entry.getValue())) {
                    victimsFieldLocal = entry.getValue().getClass().getDeclaredField("victims");
                    victimsFieldLocal.setAccessible(true);
                    victimsField = victimsFieldLocal;
                }
                Object killsObject = victimsFieldLocal.get(entry.getValue());
                if (!(killsObject instanceof Map)) {
                    continue;
                }
                Object killCount = ((Map<?, ?>) killsObject).get(uuid);
                // Counts of zero or below, and non-numeric values, are left out.
                if (killCount instanceof Number && ((Number) killCount).intValue() > 0) {
                    result.put((UUID) entry.getKey(), ((Number) killCount).intValue());
                }
            }
        } catch (Throwable ignored) {
        }
        // Entries gathered before a failure are kept, so the map can be partial.
        return result;
    }
}
