/*
 * Reads player statistics and kill records for the plugin, falling back through several sources
 * when one is unavailable. Private fields of KillRegistry are reached by reflection, and the Field
 * objects are cached in static fields so later calls reuse the first successful lookup. statistic
 * asks the online player, then an offline player, then the stats JSON files under the world
 * container, and never returns less than the caller's value. knownPlayers and killerDeaths read
 * the registry's data map, and every failure becomes -1, an empty collection or a default.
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
     * Cached reflective handles; volatile makes a handle stored by one thread visible to others,
     * and a race only repeats the lookup.
     */
    private static volatile Field pluginField;
    private static volatile Field dataField;
    private static volatile Field victimsField;

    private StatsSupport() {
    }

    /**
     * Yields null when the field is missing, inaccessible or does not hold a JavaPlugin.
     */
    static JavaPlugin plugin(KillRegistry registry) {
        try {
            Field field = pluginField;
            if (field == null) {
                field = KillRegistry.class.getDeclaredField("plugin");
                field.setAccessible(true);
                pluginField = field;
            }
            Object value = field.get(registry);
            return value instanceof JavaPlugin ? (JavaPlugin) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only "pl" and "de" pass through; a missing plugin, config or value gives "en". For example "
     * DE " is trimmed and lowercased to "de".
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
        if ("pl".equals(value) || "de".equals(value)) {
            return value;
        }
        return "en";
    }

    /**
     * -1 marks an unknown value. The disk files are read when no live value was found, or for
     * DEATHS when the live value is below bukkitValue. Example: online DEATHS 3, bukkitValue 5,
     * file 7 gives max(3, 7) = 7, then max(5, 7) = 7; with no file the result is max(5, 3) = 5.
     */
    static int statistic(KillRegistry registry, UUID uuid, Statistic statistic, int bukkitValue) {
        int value = -1;
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            try {
                value = player.getStatistic(statistic);
            } catch (Throwable ignored) {
            }
        } else {
            value = offlineStatistic(uuid, statistic);
        }

        if (value < 0 || (statistic == Statistic.DEATHS && value < bukkitValue)) {
            int fileValue = diskStatistic(registry, uuid, statistic);
            if (fileValue >= 0) {
                value = Math.max(value, fileValue);
            }
        }
        return Math.max(bukkitValue, Math.max(0, value));
    }

    /**
     * getStatistic is looked up reflectively on the runtime class, so a missing method or any
     * exception yields -1 instead of propagating.
     */
    private static int offlineStatistic(UUID uuid, Statistic statistic) {
        try {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            if (offlinePlayer == null) {
                return -1;
            }
            Object value = offlinePlayer.getClass().getMethod("getStatistic", Statistic.class).invoke(offlinePlayer, statistic);
            return value instanceof Number ? ((Number) value).intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Only DEATHS, DAMAGE_DEALT and DAMAGE_TAKEN map to JSON keys; any other statistic returns -1
     * without touching the disk.
     */
    private static int diskStatistic(KillRegistry registry, UUID uuid, Statistic statistic) {
        JavaPlugin plugin = plugin(registry);
        if (plugin == null || plugin.getServer() == null) {
            return -1;
        }
        try {
            File worldContainer = plugin.getServer().getWorldContainer();
            if (worldContainer == null || !worldContainer.isDirectory()) {
                return -1;
            }
            final String id;
            if (statistic == Statistic.DEATHS) {
                id = "minecraft:deaths";
            } else if (statistic == Statistic.DAMAGE_DEALT) {
                id = "minecraft:damage_dealt";
            } else if (statistic == Statistic.DAMAGE_TAKEN) {
                id = "minecraft:damage_taken";
            } else {
                return -1;
            }

            String fileName = uuid.toString().toLowerCase(Locale.ROOT) + ".json";
            // Matches the quoted key, a colon and a run of digits, capturing the digits;
            // Pattern.quote keeps the key's characters literal.
            Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(id) + "\\\"\\s*:\\s*(\\d+)");
            // Checks the container's own stats folder and then each direct subdirectory's stats
            // folder, keeping the maximum. Missing files contribute -1, so best stays -1 when
            // nothing is found.
            int best = Math.max(-1, readStat(new File(new File(worldContainer, "stats"), fileName), pattern));
            File[] children = worldContainer.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        best = Math.max(best, readStat(new File(new File(child, "stats"), fileName), pattern));
                    }
                }
            }
            return best;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Only the first match in the file counts. Values above Integer.MAX_VALUE are clamped, and
     * digit runs too long for a long fail to parse and return -1.
     */
    private static int readStat(File file, Pattern pattern) {
        if (file == null || !file.isFile()) {
            return -1;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher matcher = pattern.matcher(text);
            if (!matcher.find()) {
                return -1;
            }
            long value = Long.parseLong(matcher.group(1));
            if (value > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) value;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Builds a new set from the UUID keys of the registry's data map, skipping keys of other
     * types.
     */
    static Set<UUID> knownPlayers(KillRegistry registry) {
        try {
            Field field = dataField;
            if (field == null) {
                field = KillRegistry.class.getDeclaredField("data");
                field.setAccessible(true);
                dataField = field;
            }
            Object value = field.get(registry);
            if (!(value instanceof Map<?, ?>)) {
                return Collections.emptySet();
            }
            Map<?, ?> data = (Map<?, ?>) value;
            Set<UUID> players = new HashSet<UUID>(data.size());
            for (Object key : data.keySet()) {
                if (key instanceof UUID) {
                    players.add((UUID) key);
                }
            }
            return players;
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * Prefers the registry's own getKillerDeaths, copied into a new map. Only when that is null or
     * empty does it scan each killer entry's victims map for counts of victimUuid above zero.
     */
    static Map<UUID, Integer> killerDeaths(KillRegistry registry, UUID victimUuid) {
        Map<UUID, Integer> exposed = registry.getKillerDeaths(victimUuid);
        if (exposed != null && !exposed.isEmpty()) {
            return new HashMap<UUID, Integer>(exposed);
        }
        Map<UUID, Integer> result = new HashMap<UUID, Integer>();
        try {
            Field field = dataField;
            if (field == null) {
                field = KillRegistry.class.getDeclaredField("data");
                field.setAccessible(true);
                dataField = field;
            }
            Object allData = field.get(registry);
            if (!(allData instanceof Map<?, ?>)) {
                return result;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) allData).entrySet()) {
                if (!(entry.getKey() instanceof UUID) || entry.getValue() == null) {
                    continue;
                }
                Field victimsViaField = victimsField;
                // getDeclaredField searches only the given class, so the cached handle is reused
                // just when the entry's value is an instance of its declaring class; otherwise it
                // is looked up again on the value's class.
                if (victimsViaField == null || !victimsViaField.getDeclaringClass().isInstance(entry.getValue())) {
                    victimsViaField = entry.getValue().getClass().getDeclaredField("victims");
                    victimsViaField.setAccessible(true);
                    victimsField = victimsViaField;
                }
                Object value = victimsViaField.get(entry.getValue());
                if (!(value instanceof Map<?, ?>)) {
                    continue;
                }
                Object count = ((Map<?, ?>) value).get(victimUuid);
                if (count instanceof Number && ((Number) count).intValue() > 0) {
                    result.put((UUID) entry.getKey(), Integer.valueOf(((Number) count).intValue()));
                }
            }
        } catch (Throwable ignored) {
        }
        // An exception partway through the scan keeps the killers already collected.
        return result;
    }
}
