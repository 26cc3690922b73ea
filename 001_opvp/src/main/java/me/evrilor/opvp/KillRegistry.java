/*
 * Keeps per-player PvP records in memory, persists them to a binary file, and reports them to
 * players in chat. A player death with a distinct killer updates both players' records and marks
 * the registry dirty. The constructor loads the file, then schedules a save every minute that runs
 * off the main thread. Each save writes only when the data is dirty or the file is missing, and
 * KillRegistryDirtyGuard then decides whether the flag stays set. Lookups and chat reports read
 * the same concurrent maps, and player names are cached in a second map that is filled from
 * events, lookups and the file.
 */
package me.evrilor.opvp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class KillRegistry implements Listener {
    /**
     * Header value that the file must start with; load ignores any file whose first int differs.
     */
    private static final int MAGIC = 1330662219;
    private static final int VERSION_1 = 1; // kills only
    private static final int VERSION_2 = 2; // kills + player death relationships
    private static final int VERSION_3 = 3; // kills + relationships + last known names
    /**
     * Upper bound on every count read during load, so a corrupt count cannot trigger a huge loop.
     */
    private static final int MAX_ENTRIES = 1_000_000;
    private static final Pattern STAT_PATTERN = Pattern.compile("");

    private final JavaPlugin plugin;
    private final File file;
    /**
     * One entry per player who has either killed or been killed; the same object holds both
     * directions of that player's record.
     */
    private final Map<UUID, PlayerKills> data = new ConcurrentHashMap<>();
    /**
     * Last known names by UUID, used to show readable names and to match names typed by players.
     */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final BukkitTask saveTask;
    /**
     * Set by onPlayerDeath; it is cleared and possibly set again only by KillRegistryDirtyGuard
     * after a save.
     */
    private volatile boolean dirty;

    public KillRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/kill-registry.dat");
        // Loading happens before the save task exists, so the first scheduled save never runs
        // against half-loaded data.
        load();
        BukkitTask taskReference = null;
        try {
            if (plugin.getServer() != null && plugin.getServer().getScheduler() != null) {
                // 20 ticks per second times 60 gives 1200 ticks, so the first save runs after one
                // minute and later saves follow once a minute.
                taskReference = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::save, 20L * 60L, 20L * 60L);
            }
        } catch (Throwable ignored) {
        }
        // Stays null when there is no scheduler or scheduling throws; shutdown then only performs
        // the final save.
        this.saveTask = taskReference;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        if (victim == null) return;
        Player killer = victim.getKiller();
        if (killer == null) return;
        UUID killerId = killer.getUniqueId();
        UUID victimId = victim.getUniqueId();
        // Kills where the killer is also the victim are ignored, so suicides never count as kills
        // or PvP deaths.
        if (killerId == null || victimId == null || killerId.equals(victimId)) return;
        remember(killerId, killer.getName());
        remember(victimId, victim.getName());

        // The kill is stored on the killer, and the matching death on the victim, so each side can
        // be reported without scanning other players.
        data.computeIfAbsent(killerId, id -> new PlayerKills()).recordKill(victimId);
        data.computeIfAbsent(victimId, id -> new PlayerKills()).recordDeath(killerId);
        dirty = true;
    }

    private void remember(UUID id, String name) {
        if (id == null || name == null || name.isBlank()) return;
        names.put(id, name);
    }

    public int getTotalKills(UUID playerId) {
        PlayerKills stats = data.get(playerId);
        return stats == null ? 0 : stats.total;
    }

    public Map<UUID, Integer> getVictimKills(UUID playerId) {
        PlayerKills stats = data.get(playerId);
        // An unmodifiable view of the live concurrent map rather than a copy, so callers see later
        // kills as they happen.
        return stats == null ? Collections.emptyMap() : Collections.unmodifiableMap(stats.victims);
    }

    public int getPvPDeaths(UUID playerId) {
        PlayerKills stats = data.get(playerId);
        return stats == null ? 0 : stats.pvpDeaths;
    }

    public Map<UUID, Integer> getKillerDeaths(UUID playerId) {
        PlayerKills stats = data.get(playerId);
        return stats == null ? Collections.emptyMap() : Collections.unmodifiableMap(stats.killers);
    }

    /**
     * Looks in three places in order: online players, then the name cache, then the server's
     * offline player lookup, ignoring case in the first two.
     */
    public UUID resolvePlayer(String name) {
        if (name == null || name.isBlank()) return null;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName() != null && online.getName().equalsIgnoreCase(name)) {
                remember(online.getUniqueId(), online.getName());
                return online.getUniqueId();
            }
        }
        // If two cached UUIDs share a name, whichever the map yields first wins.
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
        }
        // Any exception from the offline lookup yields null rather than escaping to the caller.
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            if (offline == null || offline.getUniqueId() == null) return null;
            remember(offline.getUniqueId(), offline.getName() == null ? name : offline.getName());
            return offline.getUniqueId();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the cache first and falls back to the server's offline player data, caching the name
     * it finds; null means no name is known.
     */
    public String getKnownName(UUID id) {
        if (id == null) return null;
        String cached = names.get(id);
        if (cached != null && !cached.isBlank()) return cached;
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
            if (offline == null || offline.getName() == null) return null;
            remember(id, offline.getName());
            return offline.getName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Commands are not handled here; this class only stores and queries the kill data.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public void sendKills(Player viewer, UUID targetId, String targetName) {
        boolean pl = isPolish();
        PlayerKills stats = data.get(targetId);
        int total = stats == null ? 0 : stats.total;
        // Copied so the sort below works on a fixed snapshot while kills may still be recorded.
        Map<UUID, Integer> victims = stats == null ? Collections.emptyMap() : new HashMap<>(stats.victims);
        OpvpMessages.send(viewer, "\u00a7b[SERVER]: " + (pl ? "" : "") + "" + targetName);
        OpvpMessages.send(viewer, "\u00a7bTotal kills: " + total);
        if (victims.isEmpty()) {
            OpvpMessages.send(viewer, "" + (pl ? "Brak zarejestrowanych zabójstw." : ""));
            return;
        }
        OpvpMessages.send(viewer, "" + (pl ? "Zabici gracze:" : ""));
        // Sorted by kill count, highest first; a victim without a known name is shown by UUID.
        victims.entrySet().stream()
            .sorted((first, second) -> Integer.compare(second.getValue(), first.getValue()))
            .forEach(entry -> {
                String victimName = getKnownName(entry.getKey());
                OpvpMessages.send(viewer, "" + (victimName == null ? entry.getKey().toString() : victimName)
                    + "" + entry.getValue());
            });
    }

    public void sendDeaths(Player viewer, UUID targetId, String targetName) {
        boolean pl = isPolish();
        // Total deaths come from the game's own statistic, so they include deaths not caused by
        // players.
        int totalDeaths = Math.max(0, getStatistic(viewer, targetId, Statistic.DEATHS));
        int pvpDeaths = getPvPDeaths(targetId);
        // Example: 10 total deaths and 4 PvP deaths give 6; if PvP deaths exceed the statistic (12
        // against 10), the result is clamped to 0.
        int naturalDeaths = Math.max(0, totalDeaths - pvpDeaths);
        Map<UUID, Integer> deaths = new HashMap<>(getKillerDeaths(targetId));

        // Registries saved before format version 2 have no killer map; rebuild it from the victims of others.
        if (deaths.isEmpty()) {
            // The count for each killer is that player's victim count for the target.
            for (Map.Entry<UUID, PlayerKills> entry : data.entrySet()) {
                int fromKills = entry.getValue().victims.getOrDefault(targetId, 0);
                if (fromKills > 0) deaths.put(entry.getKey(), fromKills);
            }
        }

        OpvpMessages.send(viewer, "\u00a7b[SERVER]: " + (pl ? "Rejestr śmierci: " : "") + "" + targetName);
        OpvpMessages.send(viewer, "" + (pl ? "" : "") + totalDeaths);
        OpvpMessages.send(viewer, "" + (pl ? "Śmierci PvP: " : "") + pvpDeaths);
        OpvpMessages.send(viewer, "" + (pl ? "Śmierci naturalne: " : "Natural deaths: ") + naturalDeaths);
        if (deaths.isEmpty()) {
            OpvpMessages.send(viewer, "" + (pl ? "Nikt nie zabił tego gracza PvP." : ""));
            return;
        }
        OpvpMessages.send(viewer, "" + (pl ? "" : ""));
        deaths.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
            .forEach(entry -> {
                String killerName = getKnownName(entry.getKey());
                OpvpMessages.send(viewer, "" + (killerName == null ? entry.getKey().toString() : killerName)
                    + "" + entry.getValue());
            });
    }

    private int getStatistic(Player viewer, UUID targetId, Statistic statistic) {
        // The viewer's own statistic is read directly; another online player is next; only offline
        // targets go to the stats files.
        if (viewer.getUniqueId().equals(targetId)) return viewer.getStatistic(statistic);
        Player online = Bukkit.getPlayer(targetId);
        if (online != null) return online.getStatistic(statistic);
        try {
            File worldContainer = plugin.getServer().getWorldContainer();
            if (worldContainer == null || !worldContainer.isDirectory()) return 0;
            // DEATHS and DAMAGE_DEALT map to their own keys, and every other statistic falls back
            // to the damage-taken key.
            String key = statistic == Statistic.DEATHS ? "minecraft:deaths"
                : statistic == Statistic.DAMAGE_DEALT ? "minecraft:damage_dealt" : "minecraft:damage_taken";
            String fileName = targetId.toString().toLowerCase(Locale.ROOT) + ".json";
            // Each directory in the world container is treated as a world that may hold a stats
            // folder with the player's JSON file.
            File[] worlds = worldContainer.listFiles(File::isDirectory);
            if (worlds == null) return 0;
            int best = 0;
            for (File world : worlds) {
                File statsFile = new File(new File(world, "stats"), fileName);
                if (!statsFile.isFile()) continue;
                String text = Files.readString(statsFile.toPath(), StandardCharsets.UTF_8);
                Matcher matcher = Pattern.compile(String.format(Locale.ROOT, "", Pattern.quote(key))).matcher(text);
                // The largest value found across worlds is kept; a missing file is skipped, and
                // any read or parse error ends the lookup with 0.
                if (matcher.find()) best = Math.max(best, Integer.parseInt(matcher.group(1)));
            }
            return best;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public void sendSimpleStatistic(Player viewer, UUID targetId, String targetName, Statistic statistic, String englishLabel, String polishLabel) {
        int value = getStatistic(viewer, targetId, statistic);
        boolean pl = isPolish();
        // Damage statistics are divided by 10.0 before formatting, e.g. a raw 57 becomes 5.7;
        // other statistics are shown as raw integers.
        if (statistic == Statistic.DAMAGE_DEALT || statistic == Statistic.DAMAGE_TAKEN) {
            OpvpMessages.send(viewer, "\u00a7b[SERVER]: " + (pl ? polishLabel : englishLabel) + " "
                + String.format(Locale.ROOT, "", value / 10.0D));
        } else {
            OpvpMessages.send(viewer, "\u00a7b[SERVER]: " + (pl ? polishLabel : englishLabel) + " " + value);
        }
    }

    /**
     * Calls getLanguage on the plugin and getCode on its result by reflection; a missing method or
     * any other failure means not Polish.
     */
    private boolean isPolish() {
        try {
            Object language = plugin.getClass().getMethod("getLanguage").invoke(plugin);
            Object code = language == null ? null : language.getClass().getMethod("getCode").invoke(language);
            return code != null && "".equalsIgnoreCase(code.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @EventHandler
    public void onPolishAdminCommand(PlayerCommandPreprocessEvent event) {
        try {
            Player sender = event.getPlayer();
            // The handler acts only when the language check passes; otherwise the command goes on
            // to normal processing.
            if (sender == null || !isPolish()) return;

            String message = event.getMessage();
            if (message == null || !message.startsWith("/")) return;

            String[] parts = message.substring(1).trim().split("");
            if (parts.length == 0) return;

            String root = parts[0].toLowerCase(Locale.ROOT);
            boolean pvp = root.equals("changepvp");
            boolean drops = root.equals("changepvpdrops");
            // Only the two PvP toggle commands are handled here; every other command passes
            // through untouched.
            if (!pvp && !drops) return;

            // A non-operator gets the command cancelled with an error, so it never reaches any
            // other handler.
            if (!sender.isOp()) {
                event.setCancelled(true);
                OpvpMessages.send(sender, "\u00a7b[SERVER]: \u00a7c\u2716 Brak uprawnień do tej komendy.");
                return;
            }

            if (parts.length != 3 || (!parts[2].equalsIgnoreCase("") && !parts[2].equalsIgnoreCase("off"))) {
                event.setCancelled(true);
                OpvpMessages.send(sender, "\u00a7b[SERVER]: \u00a7c\u2716 Użycie: /" + root + " <gracz> <on|off>");
                return;
            }

            // Only an exact name match among online players is accepted.
            Player target = Bukkit.getPlayerExact(parts[1]);
            if (target == null) {
                event.setCancelled(true);
                OpvpMessages.send(sender, "\u00a7b[SERVER]: \u00a7c\u2716 Gracz nie został znaleziony lub jest offline.");
                return;
            }

            boolean enabled = parts[2].equalsIgnoreCase("");
            // The plugin's data manager is found by reflection and its setter is chosen by command
            // name; if any step throws, the event is left uncancelled.
            Object dataManager = plugin.getClass().getMethod("getDataManager").invoke(plugin);
            String method = pvp ? "setPvpEnabled" : "setPvpDropsEnabled";
            dataManager.getClass().getMethod(method, Player.class, boolean.class).invoke(dataManager, target, enabled);

            OpvpMessages.send(target, "\u00a7b[SERVER]: \u00a7f"
                + (pvp ? "" : "")
                + " " + (enabled ? "" : ""));
            OpvpMessages.send(sender, "\u00a7b[SERVER]: \u00a7f\u2714 Zaktualizowano status gracza.");
            // The command is cancelled only after both messages are sent.
            event.setCancelled(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels the timer first, so no scheduled save can run alongside the final one.
     */
    public void shutdown() {
        if (saveTask != null) saveTask.cancel();
        save();
    }

    /**
     * Synchronized with save so a file being read is never replaced at the same moment.
     */
    private synchronized void load() {
        if (!file.isFile()) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A wrong header or unsupported version leaves the registry empty rather than failing.
            if (in.readInt() != MAGIC) return;
            int version = in.readInt();
            if (version < VERSION_1 || version > VERSION_3) return;
            int size = in.readInt();
            if (size < 0 || size > MAX_ENTRIES) return;
            for (int i = 0; i < size; i++) {
                UUID killer = new UUID(in.readLong(), in.readLong());
                String storedName = null;
                // Only format 3 stores a name after each UUID.
                if (version >= VERSION_3) storedName = in.readUTF();
                int total = in.readInt();
                int victims = in.readInt();
                // A bad count stops loading at this point; entries read before it stay loaded.
                if (total < 0 || victims < 0 || victims > MAX_ENTRIES) return;
                PlayerKills stats = new PlayerKills();
                stats.total = total;
                for (int j = 0; j < victims; j++) stats.victims.put(new UUID(in.readLong(), in.readLong()), in.readInt());
                // Format 1 has no death data, so those players keep zero PvP deaths and an empty
                // killer map.
                if (version >= VERSION_2) {
                    stats.pvpDeaths = in.readInt();
                    int killers = in.readInt();
                    if (stats.pvpDeaths < 0 || killers < 0 || killers > MAX_ENTRIES) return;
                    for (int j = 0; j < killers; j++) stats.killers.put(new UUID(in.readLong(), in.readLong()), in.readInt());
                }
                data.put(killer, stats);
                // A blank stored name falls back to the server lookup, which also fills the cache.
                if (storedName != null && !storedName.isBlank()) remember(killer, storedName);
                else getKnownName(killer);
            }
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().warning("Failed to load kill registry: " + exception.getMessage());
        }
    }

    private synchronized void save() {
        // Skips the write when nothing has changed, but always writes when the file is missing, so
        // the first save creates it.
        if (!dirty && file.isFile()) return;
        Map<UUID, PlayerKills> snapshot = new HashMap<>();
        // Each record is copied, so the file and the later comparison both use the same fixed
        // state while kills keep arriving.
        for (Map.Entry<UUID, PlayerKills> entry : data.entrySet()) snapshot.put(entry.getKey(), entry.getValue().copy());

        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        // Data goes to a temporary file first, so a failed write never truncates the existing
        // registry.
        File tmp = new File(parent, file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION_3);
            out.writeInt(snapshot.size());
            for (Map.Entry<UUID, PlayerKills> entry : snapshot.entrySet()) {
                UUID killer = entry.getKey();
                PlayerKills stats = entry.getValue();
                out.writeLong(killer.getMostSignificantBits());
                out.writeLong(killer.getLeastSignificantBits());
                // An unknown name is written as an empty string, which load treats as blank and
                // looks up again.
                out.writeUTF(Optional.ofNullable(getKnownName(killer)).orElse(""));
                out.writeInt(stats.total);
                out.writeInt(stats.victims.size());
                for (Map.Entry<UUID, Integer> victim : stats.victims.entrySet()) {
                    out.writeLong(victim.getKey().getMostSignificantBits());
                    out.writeLong(victim.getKey().getLeastSignificantBits());
                    out.writeInt(victim.getValue());
                }
                out.writeInt(stats.pvpDeaths);
                out.writeInt(stats.killers.size());
                for (Map.Entry<UUID, Integer> killerEntry : stats.killers.entrySet()) {
                    out.writeLong(killerEntry.getKey().getMostSignificantBits());
                    out.writeLong(killerEntry.getKey().getLeastSignificantBits());
                    out.writeInt(killerEntry.getValue());
                }
            }
            // Closed before the move, so every buffered byte is on disk before the temporary file
            // replaces the real one.
            out.close();
            // If the plain rename fails, for example when the target already exists on some
            // systems, the move overwrites it instead.
            if (!tmp.renameTo(file)) Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Runs only after a successful write; on an IO error the dirty flag stays set, so the
            // next timer tick retries.
            KillRegistryDirtyGuard.afterSave(this, snapshot);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save kill registry: " + exception.getMessage());
        }
    }

}
