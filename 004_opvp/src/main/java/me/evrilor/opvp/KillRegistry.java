/*
 * Tracks player-versus-player kills and deaths for each player UUID in memory, saves them to a
 * versioned binary file, and prints them as chat reports. Death events update per-player counters
 * (PlayerKills) held in a concurrent map. A second map caches UUID-to-name pairs, filled from
 * events, lookups and the saved file. Construction loads the file and then schedules an
 * asynchronous save every minute; save writes only when something changed or no file exists yet,
 * and shutdown cancels the timer before one last save. A command listener intercepts two admin
 * commands when the plugin's language is Polish and forwards them by reflection.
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

/**
 * Lightweight persistent kill registry.
 *
 * <p>Data is kept in memory and saved as a compact binary map using only standard Java/Bukkit APIs.</p>
 */
public final class KillRegistry implements Listener {
    /**
     * Header value checked by load; a file that starts with any other int is ignored and the
     * registry stays empty.
     */
    private static final int MAGIC = 0x4F504B4B; // OPKK
    /**
     * Format versions: version 1 holds kills only, 2 adds PvP deaths and killer counts, and 3 adds
     * a stored name per player; save writes only version 3.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    /**
     * Upper bound on the player count and on each per-player map size read from the file, so a
     * corrupt count stops loading instead of looping over billions of entries.
     */
    private static final int MAX_ENTRIES = 1_000_000;
    /**
     * Template whose %s is replaced by a quoted statistic key in getStatistic; it matches a JSON
     * pair such as "minecraft:deaths": 12 and captures the digits.
     */
    private static final Pattern STAT_PATTERN = Pattern.compile("\\\"%s\\\"\\s*:\\s*(\\d+)");

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Counters keyed by player UUID; the concurrent map lets the async save iterate while event
     * handlers add entries, though the PlayerKills values are plain objects.
     */
    private final Map<UUID, PlayerKills> data = new ConcurrentHashMap<>();
    /**
     * Last known name per UUID, used to print readable names and to resolve typed names back to
     * UUIDs.
     */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final BukkitTask saveTask;
    /**
     * Set on every recorded kill and cleared after a successful write; volatile because save runs
     * on a scheduler thread.
     */
    private volatile boolean dirty;

    public KillRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        // Lives in a data subfolder of the plugin folder, which save creates if it is missing.
        this.file = new File(plugin.getDataFolder(), "data/kill-registry.dat");
        // Load runs before the timer is scheduled, so every timed save sees the loaded entries.
        load();
        BukkitTask task = null;
        try {
            // If the server or scheduler is missing or scheduling throws, saveTask stays null and
            // the registry saves only through shutdown.
            if (plugin.getServer() != null && plugin.getServer().getScheduler() != null) {
                // 20 ticks per second times 60 gives a first run after one minute and a repeat
                // every minute, off the main thread.
                task = plugin.getServer().getScheduler()
                        .runTaskTimerAsynchronously(plugin, this::save, 20L * 60L, 20L * 60L);
            }
        } catch (Throwable ignored) {
        }
        this.saveTask = task;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        if (victim == null) {
            return;
        }
        Player killer = victim.getKiller();
        if (killer == null) {
            return;
        }
        UUID killerId = killer.getUniqueId();
        UUID victimId = victim.getUniqueId();
        // Self-kills and missing ids are skipped, so no player records a kill or death against
        // themselves.
        if (killerId == null || victimId == null || killerId.equals(victimId)) {
            return;
        }

        // Names are refreshed on every PvP death so later reports show current names.
        remember(killerId, killer.getName());
        remember(victimId, victim.getName());

        // Both sides are updated: if A kills B twice, A ends with total 2 and victims {B=2}, and B
        // with pvpDeaths 2 and killers {A=2}.
        data.computeIfAbsent(killerId, ignored -> new PlayerKills()).recordKill(victimId);
        data.computeIfAbsent(victimId, ignored -> new PlayerKills()).recordDeath(killerId);
        dirty = true;
    }

    private void remember(UUID uuid, String name) {
        if (uuid == null || name == null || name.isBlank()) {
            return;
        }
        names.put(uuid, name);
    }

    public int getTotalKills(UUID uuid) {
        PlayerKills kills = data.get(uuid);
        return kills == null ? 0 : kills.total;
    }

    /**
     * Returns a read-only copy so callers cannot change the live counters; an unknown UUID gives
     * an empty map.
     */
    public Map<UUID, Integer> getVictimKills(UUID uuid) {
        PlayerKills kills = data.get(uuid);
        return kills == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(kills.victims));
    }

    public int getPvPDeaths(UUID uuid) {
        PlayerKills kills = data.get(uuid);
        return kills == null ? 0 : kills.pvpDeaths;
    }

    public Map<UUID, Integer> getKillerDeaths(UUID uuid) {
        PlayerKills kills = data.get(uuid);
        return kills == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(kills.killers));
    }

    /**
     * Tries online players by case-insensitive name, then the name cache, then Bukkit's offline
     * lookup; the first match wins, and null comes back for blank input or when all three fail.
     */
    public UUID resolvePlayer(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName() != null && player.getName().equalsIgnoreCase(input)) {
                remember(player.getUniqueId(), player.getName());
                return player.getUniqueId();
            }
        }
        // The concurrent map has no fixed iteration order, so if two cached UUIDs share a name,
        // either one may be returned.
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(input)) {
                return entry.getKey();
            }
        }
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
            if (offline != null && offline.getUniqueId() != null) {
                // Caches the offline player's name, or the typed input when Bukkit has no name for
                // it.
                remember(offline.getUniqueId(), offline.getName() == null ? input : offline.getName());
                return offline.getUniqueId();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Checks the name cache first; on a miss it asks Bukkit and caches the answer, returning null
     * when neither source has a name.
     */
    public String getKnownName(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String cached = names.get(uuid);
        if (cached != null && !cached.isBlank()) {
            return cached;
        }
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            if (offline != null && offline.getName() != null) {
                remember(uuid, offline.getName());
                return offline.getName();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * This module handles no commands itself; always returns false.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public void sendKills(Player sender, UUID targetUuid, String targetName) {
        boolean polish = isPolish();
        // Copies the victim map so sorting and printing work on a snapshot while kills may still
        // be recorded.
        PlayerKills kills = data.get(targetUuid);
        int total = kills == null ? 0 : kills.total;
        Map<UUID, Integer> victims = kills == null
                ? Collections.emptyMap()
                : new HashMap<>(kills.victims);

        sender.sendMessage("§b[SERVER]: " + (polish ? "Rejestr zabójstw: " : "Kill registry: ")
                + "§f" + targetName);
        sender.sendMessage("§bTotal kills: " + total);
        if (victims.isEmpty()) {
            sender.sendMessage("§b" + (polish ? "Brak zarejestrowanych zabójstw." : "No registered kills."));
            return;
        }

        sender.sendMessage("§b" + (polish ? "Zabici gracze:" : "Players killed:"));
        // Sorted by count, highest first; unknown names fall back to the raw UUID text.
        victims.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .forEach(entry -> {
                    String victimName = getKnownName(entry.getKey());
                    sender.sendMessage("§b• §f" + (victimName == null ? entry.getKey().toString() : victimName)
                            + " §b— " + entry.getValue());
                });
    }

    public void sendDeaths(Player sender, UUID targetUuid, String targetName) {
        boolean polish = isPolish();
        // Total deaths come from the vanilla DEATHS statistic. Natural deaths are that total minus
        // recorded PvP deaths, clamped at zero: 10 total and 3 PvP gives 7, while 2 total and 3
        // PvP gives 0.
        int totalDeaths = Math.max(0, getStatistic(sender, targetUuid, Statistic.DEATHS));
        int pvpDeaths = getPvPDeaths(targetUuid);
        int naturalDeaths = Math.max(0, totalDeaths - pvpDeaths);
        Map<UUID, Integer> killerDeaths = new HashMap<>(getKillerDeaths(targetUuid));

        if (killerDeaths.isEmpty()) {
            // Fall back to the victim counts recorded by other players.
            for (Map.Entry<UUID, PlayerKills> entry : data.entrySet()) {
                // The target's own killer map is empty for entries loaded from a version 1 file,
                // so it is rebuilt from every other player's victim counts for the target.
                int amount = entry.getValue().victims.getOrDefault(targetUuid, 0);
                if (amount > 0) {
                    killerDeaths.put(entry.getKey(), amount);
                }
            }
        }

        sender.sendMessage("§b[SERVER]: " + (polish ? "Rejestr śmierci: " : "Death registry: ")
                + "§f" + targetName);
        sender.sendMessage("§b" + (polish ? "Łączna liczba śmierci: " : "Total deaths: ") + totalDeaths);
        sender.sendMessage("§b" + (polish ? "Śmierci PvP: " : "PvP deaths: ") + pvpDeaths);
        sender.sendMessage("§b" + (polish ? "Śmierci naturalne: " : "Natural deaths: ") + naturalDeaths);
        if (killerDeaths.isEmpty()) {
            sender.sendMessage("§b" + (polish ? "Nikt nie zabił tego gracza PvP." : "No PvP killers recorded."));
            return;
        }

        sender.sendMessage("§b" + (polish ? "Zabici przez:" : "Killed by:"));
        killerDeaths.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .forEach(entry -> {
                    String killerName = getKnownName(entry.getKey());
                    sender.sendMessage("§b• §f" + (killerName == null ? entry.getKey().toString() : killerName)
                            + " §b— " + entry.getValue());
                });
    }

    /**
     * Uses the live statistic when the target is the sender or is online. Otherwise it reads the
     * stats file in each world folder and returns the largest value found, or 0 when nothing
     * matches or any error occurs.
     */
    private int getStatistic(Player sender, UUID targetUuid, Statistic statistic) {
        if (sender.getUniqueId().equals(targetUuid)) {
            return sender.getStatistic(statistic);
        }
        Player online = Bukkit.getPlayer(targetUuid);
        if (online != null) {
            return online.getStatistic(statistic);
        }
        // Offline players: read the vanilla JSON statistics files from the world folders.
        try {
            File worldRoot = plugin.getServer().getWorldContainer();
            if (worldRoot == null || !worldRoot.isDirectory()) {
                return 0;
            }
            String statKey;
            // Only DEATHS and DAMAGE_DEALT have their own key; every other statistic is read as
            // damage_taken.
            if (statistic == Statistic.DEATHS) {
                statKey = "minecraft:deaths";
            } else if (statistic == Statistic.DAMAGE_DEALT) {
                statKey = "minecraft:damage_dealt";
            } else {
                statKey = "minecraft:damage_taken";
            }
            // Vanilla stats files are named by the lowercase UUID plus .json, inside each world's
            // stats folder.
            String wanted = targetUuid.toString().toLowerCase(Locale.ROOT) + ".json";
            int best = 0;
            File[] dirs = worldRoot.listFiles(File::isDirectory);
            if (dirs == null) {
                return 0;
            }
            for (File dir : dirs) {
                File statsFile = new File(new File(dir, "stats"), wanted);
                if (!statsFile.isFile()) {
                    continue;
                }
                String content = Files.readString(statsFile.toPath(), StandardCharsets.UTF_8);
                // Inserts the quoted key into the template, so characters such as the colon in the
                // key are matched literally.
                Matcher matcher = Pattern.compile(String.format(Locale.ROOT, STAT_PATTERN.pattern(), Pattern.quote(statKey))).matcher(content);
                if (matcher.find()) {
                    // Keeps the maximum across world folders, so the same stats found in several
                    // folders are not added together.
                    best = Math.max(best, Integer.parseInt(matcher.group(1)));
                }
            }
            return best;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public void sendSimpleStatistic(Player sender, UUID targetUuid, String targetName, Statistic statistic,
                                    String englishName, String polishName) {
        int value = getStatistic(sender, targetUuid, statistic);
        boolean polish = isPolish();
        // Damage statistics are stored multiplied by ten, so a raw 125 prints as 12.5.
        if (statistic == Statistic.DAMAGE_DEALT || statistic == Statistic.DAMAGE_TAKEN) {
            sender.sendMessage("§b[SERVER]: " + (polish ? polishName : englishName) + " "
                    + String.format(Locale.ROOT, "%.1f", value / 10.0D));
        } else {
            sender.sendMessage("§b[SERVER]: " + (polish ? polishName : englishName) + " " + value);
        }
    }

    /**
     * Asks the plugin for getLanguage().getCode() by reflection; it is true only for "pl" in any
     * letter case, and any missing method or error means English.
     */
    private boolean isPolish() {
        try {
            Object language = plugin.getClass().getMethod("getLanguage").invoke(plugin);
            Object code = language == null ? null : language.getClass().getMethod("getCode").invoke(language);
            return code != null && "pl".equalsIgnoreCase(code.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @EventHandler
    public void onPolishAdminCommand(PlayerCommandPreprocessEvent event) {
        try {
            Player sender = event.getPlayer();
            if (sender == null || !isPolish()) {
                return;
            }
            String raw = event.getMessage();
            if (raw == null || !raw.startsWith("/")) {
                return;
            }
            // Splits the text after the slash on whitespace, so "/changepvp <player> on" gives
            // three parts: the command, the player and the switch.
            String[] parts = raw.substring(1).trim().split("\\s+");
            if (parts.length == 0) {
                return;
            }
            String root = parts[0].toLowerCase(Locale.ROOT);
            if (!root.equals("changepvp") && !root.equals("changepvpdrops")) {
                return;
            }

            // Non-operators and wrong usage are cancelled here so the command goes no further,
            // with a Polish error message.
            if (!sender.isOp()) {
                event.setCancelled(true);
                sender.sendMessage("§b[SERVER]: §c✖ Brak uprawnień do tej komendy.");
                return;
            }
            if (parts.length != 3 || (!parts[2].equalsIgnoreCase("on") && !parts[2].equalsIgnoreCase("off"))) {
                event.setCancelled(true);
                sender.sendMessage("§b[SERVER]: §c✖ Użycie: /" + root + " <gracz> <on|off>");
                return;
            }

            // Exact-name lookup that finds only online players.
            Player target = Bukkit.getPlayerExact(parts[1]);
            if (target == null) {
                event.setCancelled(true);
                sender.sendMessage("§b[SERVER]: §c✖ Gracz nie został znaleziony lub jest offline.");
                return;
            }

            boolean enabled = parts[2].equalsIgnoreCase("on");
            // Calls getDataManager(), then setPvpEnabled or setPvpDropsEnabled(Player, boolean),
            // by reflection. Any failure lands in the catch, and because setCancelled comes last,
            // the event then stays uncancelled and the command continues as normal.
            Object manager = plugin.getClass().getMethod("getDataManager").invoke(plugin);
            String method = root.equals("changepvp") ? "setPvpEnabled" : "setPvpDropsEnabled";
            manager.getClass().getMethod(method, Player.class, boolean.class).invoke(manager, target, enabled);

            target.sendMessage("§b[SERVER]: §f" + (root.equals("changepvp") ? "PVP" : "Drop PVP") + " "
                    + (enabled ? "WŁĄCZONY." : "WYŁĄCZONY."));
            sender.sendMessage("§b[SERVER]: §f✔ Zaktualizowano status gracza.");
            event.setCancelled(true);
        } catch (Throwable ignored) {
        }
    }

    public void shutdown() {
        // Cancelling first stops further timed saves; the final save below writes the current
        // state.
        if (saveTask != null) {
            saveTask.cancel();
        }
        save();
    }

    /**
     * Reads the header, then for each player the UUID, the name (version 3), the total, the victim
     * entries and, from version 2 on, PvP deaths and killer entries. A bad header or out-of-range
     * count returns early and keeps the entries read so far; I/O and runtime errors are logged.
     */
    private synchronized void load() {
        data.clear();
        if (!file.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int magic = in.readInt();
            if (magic != MAGIC) {
                return;
            }
            int version = in.readInt();
            if (version < VERSION_1 || version > VERSION_3) {
                return;
            }
            int players = in.readInt();
            if (players < 0 || players > MAX_ENTRIES) {
                return;
            }
            for (int i = 0; i < players; i++) {
                UUID uuid = new UUID(in.readLong(), in.readLong());
                // readUTF reads a two-byte length followed by modified UTF-8, matching writeUTF in
                // save.
                String name = version >= VERSION_3 ? in.readUTF() : null;
                int total = in.readInt();
                int victimEntries = in.readInt();
                if (total < 0 || victimEntries < 0 || victimEntries > MAX_ENTRIES) {
                    return;
                }
                PlayerKills kills = new PlayerKills();
                kills.total = total;
                for (int j = 0; j < victimEntries; j++) {
                    UUID victim = new UUID(in.readLong(), in.readLong());
                    int amount = in.readInt();
                    kills.victims.put(victim, amount);
                }
                if (version >= VERSION_2) {
                    kills.pvpDeaths = in.readInt();
                    int killerEntries = in.readInt();
                    if (kills.pvpDeaths < 0 || killerEntries < 0 || killerEntries > MAX_ENTRIES) {
                        return;
                    }
                    for (int j = 0; j < killerEntries; j++) {
                        UUID killer = new UUID(in.readLong(), in.readLong());
                        int amount = in.readInt();
                        kills.killers.put(killer, amount);
                    }
                }
                data.put(uuid, kills);
                if (name != null && !name.isBlank()) {
                    remember(uuid, name);
                } else {
                    // Warm the name cache for entries stored without a name.
                    getKnownName(uuid);
                }
            }
        } catch (IOException | RuntimeException ex) {
            plugin.getLogger().warning("Failed to load kill registry: " + ex.getMessage());
        }
    }

    private synchronized void save() {
        // Skips writing when nothing changed since the last save, but still writes an unchanged
        // registry when the file does not exist yet.
        if (!dirty && file.isFile()) {
            return;
        }
        // Copies every PlayerKills, so the write walks snapshots instead of maps that event
        // handlers may be changing.
        Map<UUID, PlayerKills> snapshot = new HashMap<>();
        for (Map.Entry<UUID, PlayerKills> entry : data.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().copy());
        }
        File parent = file.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // Writes to a .tmp sibling first and replaces the real file only after the write succeeds,
        // so a failed write leaves the previous file in place.
        File tmp = new File(parent, file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION_3);
            out.writeInt(snapshot.size());
            for (Map.Entry<UUID, PlayerKills> entry : snapshot.entrySet()) {
                UUID uuid = entry.getKey();
                PlayerKills kills = entry.getValue();
                out.writeLong(uuid.getMostSignificantBits());
                out.writeLong(uuid.getLeastSignificantBits());
                // An unknown name is written as blank; load treats a blank name as missing and
                // looks it up again.
                out.writeUTF(Optional.ofNullable(getKnownName(uuid)).orElse(""));
                out.writeInt(kills.total);
                out.writeInt(kills.victims.size());
                for (Map.Entry<UUID, Integer> victim : kills.victims.entrySet()) {
                    out.writeLong(victim.getKey().getMostSignificantBits());
                    out.writeLong(victim.getKey().getLeastSignificantBits());
                    out.writeInt(victim.getValue());
                }
                out.writeInt(kills.pvpDeaths);
                out.writeInt(kills.killers.size());
                for (Map.Entry<UUID, Integer> killer : kills.killers.entrySet()) {
                    out.writeLong(killer.getKey().getMostSignificantBits());
                    out.writeLong(killer.getKey().getLeastSignificantBits());
                    out.writeInt(killer.getValue());
                }
            }
            // Closes explicitly so all buffered bytes reach the tmp file before it is renamed.
            out.close();
            // If renameTo reports failure, for example when the target already exists on some
            // platforms, Files.move with REPLACE_EXISTING is tried instead.
            if (!tmp.renameTo(file)) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only after the file is in place; a failed write keeps the flag set so the
            // next timed run tries again.
            dirty = false;
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save kill registry: " + ex.getMessage());
        }
    }

    /**
     * Counters for one player: kills made (total and per victim) and PvP deaths (count and per
     * killer). It has no locking; event handlers update it and save copies it.
     */
    static final class PlayerKills {
        int total;
        final Map<UUID, Integer> victims = new HashMap<>();
        int pvpDeaths;
        final Map<UUID, Integer> killers = new HashMap<>();

        /**
         * merge starts a new victim at 1 and adds 1 on each later kill.
         */
        void recordKill(UUID victim) {
            total++;
            victims.merge(victim, 1, Integer::sum);
        }

        /**
         * Mirrors recordKill on the victim's side, counting deaths per killer.
         */
        void recordDeath(UUID killer) {
            pvpDeaths++;
            killers.merge(killer, 1, Integer::sum);
        }

        /**
         * Copies both maps entry by entry; UUID and Integer are immutable, so the copy shares no
         * mutable state with the original.
         */
        PlayerKills copy() {
            PlayerKills copy = new PlayerKills();
            copy.total = total;
            copy.victims.putAll(victims);
            copy.pvpDeaths = pvpDeaths;
            copy.killers.putAll(killers);
            return copy;
        }
    }
}
