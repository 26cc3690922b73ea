/*
 * Counts player-versus-player kills and deaths per player, keeps a cache of player names, and
 * stores both in a binary file under the plugin's data folder. Death events update the in-memory
 * maps and set a dirty flag. An asynchronous timer and shutdown both call save, which writes a
 * snapshot to a temporary file and moves it into place, while load reads the same layout back
 * during construction. Name lookups go through online players, then the name cache, then Bukkit's
 * offline player records. Chat replies list victims or killers sorted by count, and the statistics
 * of offline players are read from the worlds' stats files.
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

import me.evrilor.opvp.classic.ClassicCompat;
import me.evrilor.opvp.classic.ConcatCompat;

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
     * Header int written first by every save; load compares the first int of the file with the
     * same literal and ignores the file on a mismatch.
     */
    public static final int MAGIC = 0x4F504B4B;
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;
    /**
     * Upper bound on the entry, victim and killer counts; load checks the same literal and stops
     * reading once any count is larger.
     */
    public static final int MAX_ENTRIES = 1_000_000;
    public static final Pattern STAT_PATTERN = Pattern.compile("");

    public final JavaPlugin plugin;
    public final File file;
    /**
     * Per-player records keyed by UUID, holding kill totals, victim counts, PvP deaths and killer
     * counts; a concurrent map because the asynchronous save timer reads it while events write it.
     */
    public final Map<UUID, me.evrilor.opvp.KillRegistry$PlayerKills> data = new ConcurrentHashMap<UUID, me.evrilor.opvp.KillRegistry$PlayerKills>();
    /**
     * Last known name per UUID, filled from events, lookups and the loaded file, and written back
     * as the name field of each saved entry.
     */
    public final Map<UUID, String> names = new ConcurrentHashMap<UUID, String>();
    public final BukkitTask saveTask;
    /**
     * Set by each recorded death; save skips writing when this is false and the file already
     * exists, and volatile makes the write visible to the asynchronous save thread.
     */
    public volatile boolean dirty;

    public KillRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/kill-registry.dat");
        // Existing data is read synchronously before the save timer is scheduled.
        this.load();
        BukkitTask task = null;
        try {
            // The null checks let the registry be built without a running server; in that case, or
            // if scheduling throws, saveTask stays null and only shutdown saves.
            if (plugin.getServer() != null && plugin.getServer().getScheduler() != null) {
                // The first run and the period are both 1200 ticks, one minute at the normal 20
                // ticks per second; save runs off the main thread, which is why it is
                // synchronized.
                task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::save, 1200L, 1200L);
            }
        }
        catch (Throwable throwable) {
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
        // Only deaths credited to a player killer count, so mob and environmental deaths leave the
        // registry untouched.
        if (killer == null) {
            return;
        }
        UUID killerId = killer.getUniqueId();
        UUID victimId = victim.getUniqueId();
        // Self-kills are dropped, so a player never appears in their own victim or killer lists.
        if (killerId == null || victimId == null || killerId.equals(victimId)) {
            return;
        }
        // Names are refreshed on every kill, so a renamed player shows up under the current name.
        this.remember(killerId, killer.getName());
        this.remember(victimId, victim.getName());
        // computeIfAbsent creates each side's record atomically; the killer's record gets the kill
        // and the victim's record gets the matching death, which keeps the two views in step.
        this.data.computeIfAbsent(killerId, ignored -> new me.evrilor.opvp.KillRegistry$PlayerKills()).recordKill(victimId);
        this.data.computeIfAbsent(victimId, ignored -> new me.evrilor.opvp.KillRegistry$PlayerKills()).recordDeath(killerId);
        this.dirty = true;
    }

    /**
     * Null or blank names are never cached, so a later lookup can still fetch a real name from
     * Bukkit.
     */
    public void remember(UUID uuid, String name) {
        if (uuid != null && name != null && !ClassicCompat.isBlank(name)) {
            this.names.put(uuid, name);
        }
    }

    public int getTotalKills(UUID killer) {
        me.evrilor.opvp.KillRegistry$PlayerKills stats = this.data.get(killer);
        return stats == null ? 0 : stats.total;
    }

    /**
     * Returns a read-only view of the live map, so later kills show through it; a caller that
     * sorts the entries should copy them first, as sendKills does.
     */
    public Map<UUID, Integer> getVictimKills(UUID killer) {
        me.evrilor.opvp.KillRegistry$PlayerKills stats = this.data.get(killer);
        return stats == null ? Collections.emptyMap() : Collections.unmodifiableMap(stats.victims);
    }

    public int getPvPDeaths(UUID victim) {
        me.evrilor.opvp.KillRegistry$PlayerKills stats = this.data.get(victim);
        return stats == null ? 0 : stats.pvpDeaths;
    }

    public Map<UUID, Integer> getKillerDeaths(UUID victim) {
        me.evrilor.opvp.KillRegistry$PlayerKills stats = this.data.get(victim);
        return stats == null ? Collections.emptyMap() : Collections.unmodifiableMap(stats.killers);
    }

    /**
     * Matches in this order: an online player whose name matches ignoring case, then the cached
     * names, then Bukkit's offline lookup by name. Null or blank input, or a lookup that throws,
     * gives null. If two cached UUIDs share a name ignoring case, the UUID returned depends on the
     * map's iteration order.
     */
    public UUID resolvePlayer(String name) {
        OfflinePlayer offline;
        if (name == null || ClassicCompat.isBlank(name)) {
            return null;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName() == null || !player.getName().equalsIgnoreCase(name)) continue;
            this.remember(player.getUniqueId(), player.getName());
            return player.getUniqueId();
        }
        for (Map.Entry<UUID, String> entry : this.names.entrySet()) {
            if (entry.getValue() == null || !entry.getValue().equalsIgnoreCase(name)) continue;
            return entry.getKey();
        }
        try {
            offline = Bukkit.getOfflinePlayer((String)name);
            if (offline == null || offline.getUniqueId() == null) {
                return null;
            }
            // Caches the name found by the lookup, or the typed name when Bukkit has none.
            this.remember(offline.getUniqueId(), offline.getName() == null ? name : offline.getName());
            return offline.getUniqueId();
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks the cache first and asks Bukkit only on a miss, caching any name found so the next
     * call skips the lookup; returns null when neither source knows the UUID or the lookup throws.
     */
    public String getKnownName(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String name = this.names.get(uuid);
        if (name != null && !ClassicCompat.isBlank(name)) {
            return name;
        }
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer((UUID)uuid);
            if (offline == null || offline.getName() == null) {
                return null;
            }
            this.remember(uuid, offline.getName());
            return offline.getName();
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /**
     * Sends the target's total kills, then each victim with a count, highest count first; a victim
     * with no known name is shown by UUID.
     */
    public void sendKills(Player sender, UUID target, String label) {
        boolean polish = this.isPolish();
        me.evrilor.opvp.KillRegistry$PlayerKills stats = this.data.get(target);
        int total = stats == null ? 0 : stats.total;
        // The victims are copied, so the sort below works on a fixed set even if a kill is
        // recorded meanwhile.
        Map<UUID, Integer> victims = stats == null ? Collections.emptyMap() : new HashMap<UUID, Integer>(stats.victims);
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c140(polish ? "" : "", label));
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c141(total));
        if (victims.isEmpty()) {
            me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c142(polish ? "Brak zarejestrowanych zabójstw." : ""));
            return;
        }
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c143(polish ? "Zabici gracze:" : ""));
        // Comparing b to a sorts in descending order: counts {A=3, B=5} print B first, then A;
        // equal counts have no defined order.
        victims.entrySet().stream().sorted((a, b) -> Integer.compare((Integer)b.getValue(), (Integer)a.getValue())).forEach(entry -> {
            String victimName = this.getKnownName((UUID)entry.getKey());
            me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c159(victimName == null ? ((UUID)entry.getKey()).toString() : victimName, String.valueOf(entry.getValue())));
        });
    }

    /**
     * Shows total deaths from the game statistic, the registry's PvP deaths, the difference
     * between them as natural deaths, and the count for each killer.
     */
    public void sendDeaths(Player sender, UUID target, String label) {
        me.evrilor.opvp.KillRegistry$PlayerKills stats;
        boolean polish = this.isPolish();
        int deaths = Math.max(0, this.getStatistic(sender, target, Statistic.DEATHS));
        int pvpDeaths = this.getPvPDeaths(target);
        // The clamp stops a PvP count above the game statistic from showing as negative: 10 deaths
        // with 4 PvP gives 6 natural, and 3 deaths with 5 PvP gives 0.
        int naturalDeaths = Math.max(0, deaths - pvpDeaths);
        Map<UUID, Integer> stored = this.getKillerDeaths(target);
        Map<UUID, Integer> killers = new HashMap<UUID, Integer>(stored);
        // Older data has no killer records; rebuild them from the other players' victim lists.
        if (killers.isEmpty()) {
            for (Map.Entry<UUID, me.evrilor.opvp.KillRegistry$PlayerKills> entry : this.data.entrySet()) {
                stats = entry.getValue();
                // Counts how often the owner of each record killed the target; only positive
                // counts are added as killers.
                int count = stats.victims.getOrDefault(target, 0);
                if (count <= 0) continue;
                killers.put(entry.getKey(), count);
            }
        }
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c144(polish ? "Rejestr śmierci: " : "", label));
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c145(polish ? "" : "", deaths));
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c146(polish ? "Śmierci PvP: " : "", pvpDeaths));
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c147(polish ? "Śmierci naturalne: " : "Natural deaths: ", naturalDeaths));
        if (killers.isEmpty()) {
            me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c148(polish ? "Nikt nie zabił tego gracza PvP." : ""));
            return;
        }
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c149(polish ? "" : ""));
        killers.entrySet().stream().sorted((a, b) -> Integer.compare((Integer)b.getValue(), (Integer)a.getValue())).forEach(entry -> {
            String killerName = this.getKnownName((UUID)entry.getKey());
            me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c158(killerName == null ? ((UUID)entry.getKey()).toString() : killerName, String.valueOf(entry.getValue())));
        });
    }


    /**
     * Uses the live statistic when the target is the sender or is online; otherwise it reads the
     * value from disk and returns 0 when a folder or file is missing or anything fails.
     */
    public int getStatistic(Player sender, UUID target, Statistic statistic) {
        if (sender.getUniqueId().equals(target)) {
            return sender.getStatistic(statistic);
        }
        Player online = Bukkit.getPlayer((UUID)target);
        if (online != null) {
            return online.getStatistic(statistic);
        }
        // Offline player: read the value from the stats files of every world folder.
        try {
            File worldContainer = this.plugin.getServer().getWorldContainer();
            if (worldContainer == null || !worldContainer.isDirectory()) {
                return 0;
            }
            // Only three tokens exist, so any statistic other than DEATHS and DAMAGE_DEALT reads
            // the damage-taken entry.
            String token = statistic == Statistic.DEATHS ? "minecraft:deaths" : (statistic == Statistic.DAMAGE_DEALT ? "minecraft:damage_dealt" : "minecraft:damage_taken");
            String fill = ConcatCompat.c150(target.toString().toLowerCase(Locale.ROOT));
            // listFiles returns null on an I/O error; that case is handled just below.
            File[] worlds = worldContainer.listFiles(File::isDirectory);
            if (worlds == null) {
                return 0;
            }
            // The largest value across worlds is kept, so stats of 7 and 12 in two world folders
            // report 12, not 19.
            int best = 0;
            for (File world : worlds) {
                File statsFile = new File(new File(world, "stats"), fill);
                if (!statsFile.isFile()) continue;
                String content = ClassicCompat.readString(statsFile.toPath(), StandardCharsets.UTF_8);
                Matcher matcher = Pattern.compile(String.format(Locale.ROOT, "", Pattern.quote(token))).matcher(content);
                if (!matcher.find()) continue;
                best = Math.max(best, Integer.parseInt(matcher.group(1)));
            }
            return best;
        }
        catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Damage statistics are divided by ten and shown with a fractional part, so a raw 125 becomes
     * 12.5; other statistics are shown as the raw integer.
     */
    public void sendSimpleStatistic(Player sender, UUID target, String key, Statistic statistic, String en, String pl) {
        int raw = this.getStatistic(sender, target, statistic);
        boolean polish = this.isPolish();
        if (statistic == Statistic.DAMAGE_DEALT || statistic == Statistic.DAMAGE_TAKEN) {
            me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c151(polish ? pl : en, String.format(Locale.ROOT, "", (double)raw / 10.0)));
            return;
        }
        me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c152(polish ? pl : en, raw));
    }


    /**
     * Finds getLanguage and getCode by reflection on the runtime plugin class; a missing method or
     * any other failure returns false.
     */
    public boolean isPolish() {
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
        // Acts only while isPolish returns true and only for the changepvp and changepvpdrops
        // commands. Each reply path below cancels the event, so normal command dispatch never sees
        // the command. Any exception is swallowed, and the event keeps whatever state it had at
        // that point.
        try {
            Player sender = event.getPlayer();
            if (sender == null || !this.isPolish()) {
                return;
            }
            String message = event.getMessage();
            if (message == null || !message.startsWith("/")) {
                return;
            }
            String[] parts = message.substring(1).trim().split("");
            if (parts.length == 0) {
                return;
            }
            String target = parts[0].toLowerCase(Locale.ROOT);
            if (!target.equals("changepvp") && !target.equals("changepvpdrops")) {
                return;
            }
            // Non-operators are refused before the arguments are checked.
            if (!sender.isOp()) {
                event.setCancelled(true);
                me.evrilor.opvp.rewards.OpvpMessages.send(sender, "§c[SERVER]: Brak uprawnień do tej komendy.");
                return;
            }
            // Needs exactly three parts: the command, a player name and a state word; anything
            // else gets a usage reply.
            if (parts.length != 3 || !parts[2].equalsIgnoreCase("") && !parts[2].equalsIgnoreCase("off")) {
                event.setCancelled(true);
                me.evrilor.opvp.rewards.OpvpMessages.send(sender, ConcatCompat.c153(target));
                return;
            }
            // getPlayerExact needs the exact name of an online player, so offline players cannot
            // be changed this way.
            Player victim = Bukkit.getPlayerExact((String)parts[1]);
            if (victim == null) {
                event.setCancelled(true);
                me.evrilor.opvp.rewards.OpvpMessages.send(sender, "§c[SERVER]: Gracz nie został znaleziony lub jest offline.");
                return;
            }
            boolean enabled = parts[2].equalsIgnoreCase("");

            // The data manager and its setter are found by reflection; the command typed chooses
            // the setter, which must take a Player and a boolean.
            Object dataManager = plugin.getClass().getMethod("getDataManager").invoke(plugin);
            String setter = target.equals("changepvp") ? "setPvpEnabled" : "setPvpDropsEnabled";
            dataManager.getClass().getMethod(setter, Player.class, boolean.class).invoke(dataManager, victim, enabled);
            me.evrilor.opvp.rewards.OpvpMessages.send(victim, ConcatCompat.c154(target.equals("changepvp") ? "" : "", enabled ? "" : ""));
            me.evrilor.opvp.rewards.OpvpMessages.send(sender, "§a[SERVER]: Zaktualizowano status gracza.");
            // Cancelling comes last here, so an exception in the steps above leaves the command
            // uncancelled.
            event.setCancelled(true);
            return;
        } catch (Throwable throwable) {
            }
    }

    /**
     * Stops the timer and then saves once more; because save is synchronized, a scheduled save
     * already running finishes before this one starts.
     */
    public void shutdown() {
        if (this.saveTask != null) {
            this.saveTask.cancel();
        }
        this.save();
    }

    /**
     * Expected layout: the magic int, a version from 1 to 3, and the entry count. Each entry then
     * holds the killer UUID as two longs, a UTF name from version 3 on, total kills, a victim
     * count with UUID/count pairs, and from version 2 on the PvP death count with killer
     * UUID/count pairs. A bad header, version or count stops reading, and entries already read
     * stay in data.
     */
    public synchronized void load() {
        if (!this.file.isFile()) {
            return;
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(this.file)));){
            if (input.readInt() != 0x4F504B4B) {
                return;
            }
            int version = input.readInt();
            if (version < 1 || version > 3) {
                return;
            }
            int entryCount = input.readInt();
            if (entryCount < 0 || entryCount > 1000000) {
                return;
            }
            for (int i = 0; i < entryCount; ++i) {
                int victimCount;
                // Entries are put into data without clearing it first, so a load adds to or
                // replaces existing records.
                UUID killer = new UUID(input.readLong(), input.readLong());
                String name = null;
                if (version >= 3) {
                    name = input.readUTF();
                }
                int total = input.readInt();
                victimCount = input.readInt();
                if (total < 0 || victimCount < 0 || victimCount > 1000000) {
                    return;
                }
                me.evrilor.opvp.KillRegistry$PlayerKills stats = new me.evrilor.opvp.KillRegistry$PlayerKills();
                stats.total = total;
                for (int j = 0; j < victimCount; ++j) {
                    stats.victims.put(new UUID(input.readLong(), input.readLong()), input.readInt());
                }
                // Version 1 entries skip this block, so their death fields stay as a new record
                // holds them; sendDeaths then rebuilds the killers from the victim lists.
                if (version >= 2) {
                    stats.pvpDeaths = input.readInt();
                    int killerCount = input.readInt();
                    if (stats.pvpDeaths < 0 || killerCount < 0 || killerCount > 1000000) {
                        return;
                    }
                    for (int j = 0; j < killerCount; ++j) {
                        stats.killers.put(new UUID(input.readLong(), input.readLong()), input.readInt());
                    }
                }
                this.data.put(killer, stats);
                if (name != null && !ClassicCompat.isBlank(name)) {
                    this.remember(killer, name);
                    continue;
                }
                // With no stored name, getKnownName asks Bukkit, and any name found is cached.
                this.getKnownName(killer);
            }
        }
        catch (IOException | RuntimeException ex) {
            this.plugin.getLogger().warning(ConcatCompat.c155(ex.getMessage()));
        }
    }

    /**
     * Skips only when nothing changed and the file exists, so the first save writes the file even
     * when nothing has changed.
     */
    public synchronized void save() {
        if (!this.dirty && this.file.isFile()) {
            return;
        }
        // The loop writes from this separate map, so the entry count written always matches the
        // number of entries that follow it, even while events keep changing the live map.
        Map<UUID, me.evrilor.opvp.KillRegistry$PlayerKills> snapshot = new HashMap<UUID, me.evrilor.opvp.KillRegistry$PlayerKills>();
        for (Map.Entry<UUID, me.evrilor.opvp.KillRegistry$PlayerKills> entry : this.data.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().copy());
        }
        File parent = this.file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Write to a temporary file first, then move it over the real one.
        File tmp = new File(parent, ConcatCompat.c156(this.file.getName()));
        // Writes the layout that the version 3 branch of load reads: the header, version 3, then
        // each entry with its name, kills, victims, PvP deaths and killers.
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));){
            output.writeInt(0x4F504B4B);
            output.writeInt(3);
            output.writeInt(snapshot.size());
            for (Map.Entry<UUID, me.evrilor.opvp.KillRegistry$PlayerKills> entry2 : snapshot.entrySet()) {
                UUID killer = entry2.getKey();
                me.evrilor.opvp.KillRegistry$PlayerKills stats = entry2.getValue();
                output.writeLong(killer.getMostSignificantBits());
                output.writeLong(killer.getLeastSignificantBits());
                // A UUID with no known name is written with an empty name.
                output.writeUTF(Optional.ofNullable(this.getKnownName(killer)).orElse(""));
                output.writeInt(stats.total);
                output.writeInt(stats.victims.size());
                for (Map.Entry<UUID, Integer> victim : stats.victims.entrySet()) {
                    output.writeLong(victim.getKey().getMostSignificantBits());
                    output.writeLong(victim.getKey().getLeastSignificantBits());
                    output.writeInt(victim.getValue());
                }
                output.writeInt(stats.pvpDeaths);
                output.writeInt(stats.killers.size());
                for (Map.Entry<UUID, Integer> loop : stats.killers.entrySet()) {
                    output.writeLong(loop.getKey().getMostSignificantBits());
                    output.writeLong(loop.getKey().getLeastSignificantBits());
                    output.writeInt(loop.getValue());
                }
            }
            // Closing here flushes the buffers, so the file that gets moved is complete.
            output.close();
            // If renameTo fails, Files.move with REPLACE_EXISTING is tried instead; if that also
            // fails it throws, and the catch below logs the error.
            if (!tmp.renameTo(this.file)) {
                Files.move(tmp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Reached only after the file is in place; a failure above skips this call.
            KillRegistryDirtyGuard.afterSave(this, snapshot);
        }
        catch (IOException ex) {
            this.plugin.getLogger().warning(ConcatCompat.c157(ex.getMessage()));
        }
    }

}
