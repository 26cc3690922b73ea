/*
 * Tracks each player's current and best kill streak and last seen name, and keeps them in a
 * properties file under the plugin's data folder. Death events update three concurrent maps and
 * bump a change counter. A timer on an async thread compares that counter with the version last
 * written and saves only when they differ. The constructor loads the file before publishing the
 * static instance and starting the timer. `shutdown` cancels the timer and saves once more on the
 * calling thread.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class KillStreakManager implements Listener {
    /**
     * Read by the static `current(UUID)`. It is assigned only after `load()` has filled the maps,
     * and `shutdown` clears it only if it still points to this manager.
     */
    private static volatile KillStreakManager INSTANCE;

    private final JavaPlugin plugin;
    private final File file;

    private final Map<UUID, Integer> current = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> best = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    /**
     * Bumped once per recorded change; `savedVersion` holds the value captured at the start of the
     * last successful save, so the data is dirty whenever the two differ.
     */
    private final AtomicLong changeVersion = new AtomicLong();
    private volatile long savedVersion;
    private final BukkitTask saveTask;

    public KillStreakManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/kill-streaks.dat");
        load();
        INSTANCE = this;
        BukkitTask task = null;
        try {
            // Starts after 100 ticks and repeats every 100 ticks, about every 5 seconds at 20
            // ticks per second. If scheduling throws, `saveTask` stays null and data is written
            // only by `saveNow` or `shutdown`.
            task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::saveIfDirty, 100L, 100L);
        } catch (Throwable ignored) {
        }
        this.saveTask = task;
    }

    public static int current(UUID playerId) {
        KillStreakManager m = INSTANCE;
        // Returns 0 when no manager is active, the id is null or the player has no entry.
        if (m == null || playerId == null) return 0;
        return m.current.getOrDefault(playerId, 0);
    }

    public int getCurrent(UUID playerId) {
        return playerId == null ? 0 : current.getOrDefault(playerId, 0);
    }

    public int getBest(UUID playerId) {
        return playerId == null ? 0 : best.getOrDefault(playerId, 0);
    }

    public String getName(UUID playerId) {
        return names.get(playerId);
    }

    /**
     * MONITOR priority makes this run after handlers of every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        if (victim == null) return;
        UUID victimId = victim.getUniqueId();

        remember(victim);
        // The victim's streak resets even when there is no killer. It is stored as 0 rather than
        // removed, so the player keeps an entry and is still written to the file.
        current.put(victimId, 0);

        Player killer = victim.getKiller();
        // A player credited with their own death gains nothing.
        if (killer != null && killer.getUniqueId() != null && !killer.getUniqueId().equals(victimId)) {
            remember(killer);
            UUID killerId = killer.getUniqueId();
            // For example, with current 2 and best 2 this gives current 3 and best 3; with best 5
            // it gives current 3 and best stays 5.
            int now = current.merge(killerId, 1, Integer::sum);
            best.merge(killerId, now, Math::max);
        }

        changeVersion.incrementAndGet();
    }

    private void remember(Player player) {
        if (player == null || player.getUniqueId() == null || player.getName() == null) return;
        names.put(player.getUniqueId(), player.getName());
    }

    public void shutdown() {
        if (saveTask != null) {
            try {
                saveTask.cancel();
            } catch (Throwable ignored) {
            }
        }
        saveNow();
        if (INSTANCE == this) INSTANCE = null;
    }

    private void saveIfDirty() {
        // Runs on the scheduler's async thread. `saveNow` is synchronized, so it cannot overlap a
        // `load` or a manual save.
        if (changeVersion.get() != savedVersion) {
            saveNow();
        }
    }

    private synchronized void load() {
        // The maps are cleared first, so a reload replaces the in-memory data instead of merging
        // with it. A missing file leaves them empty.
        current.clear();
        best.clear();
        names.clear();
        if (!file.isFile()) return;

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
            for (String key : properties.stringPropertyNames()) {
                if (!key.startsWith("player.")) continue;
                String rest = key.substring("player.".length());
                // Keys have the form `player.<uuid>.<field>`, so splitting at the last dot yields
                // the uuid and the field. A key with nothing before that dot is skipped.
                int lastDot = rest.lastIndexOf('.');
                if (lastDot <= 0) continue;
                UUID playerId;
                try {
                    playerId = UUID.fromString(rest.substring(0, lastDot));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                String field = rest.substring(lastDot + 1);
                String value = properties.getProperty(key, "");
                try {
                    if (field.equals("current")) {
                        // Negative counts are clamped to 0. A number that fails to parse, or a
                        // name that is not valid Base64, throws and skips only that one entry.
                        current.put(playerId, Math.max(0, Integer.parseInt(value)));
                    } else if (field.equals("best")) {
                        best.put(playerId, Math.max(0, Integer.parseInt(value)));
                    } else if (field.equals("name")) {
                        names.put(playerId, new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
                    }
                } catch (RuntimeException ignored) {
                }
            }
        } catch (IOException e) {
            // If reading fails part way through, the entries loaded before the error stay in the
            // maps.
            plugin.getLogger().warning("Could not load kill streak data: " + e.getMessage());
        }
    }

    public synchronized void reloadFromDisk() {
        load();
        // Marks the freshly read data as already saved, so the timer does not write it straight
        // back.
        savedVersion = changeVersion.incrementAndGet();
    }

    public synchronized void saveNow() {
        // The version is taken before the maps are read. A kill recorded during the write raises
        // the counter above this value, and the next timer run saves again.
        long version = changeVersion.get();
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();

            Properties properties = new Properties();
            // Takes the union of ids from all three maps. A player missing from one map is written
            // with a count of 0 and, if no name is known, no name key.
            Set<UUID> ids = new HashSet<>();
            ids.addAll(current.keySet());
            ids.addAll(best.keySet());
            ids.addAll(names.keySet());

            for (UUID playerId : ids) {
                String prefix = "player." + playerId + ".";
                properties.setProperty(prefix + "current", Integer.toString(current.getOrDefault(playerId, 0)));
                properties.setProperty(prefix + "best", Integer.toString(best.getOrDefault(playerId, 0)));
                String name = names.get(playerId);
                if (name != null) {
                    properties.setProperty(prefix + "name", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
                }
            }

            // Write to a temporary file first, then move it over the real one.
            Path tmp = file.toPath().resolveSibling(file.getName() + ".tmp");
            // TRUNCATE_EXISTING overwrites any temporary file left behind by an earlier failed
            // save.
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                properties.store(writer, "opvp kill streaks");
            }
            try {
                // Uses an atomic replace where the file system supports it, and otherwise falls
                // back to a plain replacing move.
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Set only after the move succeeds. On an IOException the versions still differ, so
            // the timer tries again.
            savedVersion = version;
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save kill streak data: " + e.getMessage());
        }
    }
}
