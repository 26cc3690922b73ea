/*
 * Groups player-versus-player hits into two-sided fights and, once a fight has been quiet for 15
 * seconds, logs it if one side was larger and had at least two members hitting the other side.
 * onDamage passes each hit to record, which uses the byPlayer map to place both players on
 * opposite sides, merging two fights when their members hit each other. run, on a 40-tick timer,
 * finishes quiet fights. finish queues a formatted report in pending, and flushAsync appends the
 * queue to a log file off the main thread. shutdown finishes every open fight and writes
 * synchronously.
 */
package me.evrilor.opvp.features;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.ClanManager;
import me.evrilor.opvp.OpvpExpansion;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.ProjectileResolver;
import me.evrilor.opvp.RivalAccess;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.scheduler.BukkitTask;

/** Tracks fights between groups of players and logs potentially uneven group fights. */
public final class GroupFightRegistry implements Listener, Runnable {
    /**
     * A fight ends once no hit has been recorded for QUIET_MS. The combined side sizes never
     * exceed MAX_PARTICIPANTS, because hits that would push a fight past the cap are dropped
     * before anything is recorded.
     */
    private static final long QUIET_MS = 15_000L; private static final int MAX_PARTICIPANTS = 32;
    /**
     * byPlayer maps every member of every open fight to that fight, kept in step by attach, merge
     * and finish. fights is an identity set, so Fight needs no equals or hashCode.
     */
    private final OpvpPlugin plugin; private final Map<UUID, Fight> byPlayer = new HashMap<UUID, Fight>(); private final Set<Fight> fights = Collections.newSetFromMap(new IdentityHashMap<Fight, Boolean>());
    /**
     * pending is filled and drained only on the main thread. writeBusy allows one async write at a
     * time. The three Field values are looked up once and then cached.
     */
    private final ArrayDeque<String> pending = new ArrayDeque<String>(); private BukkitTask task; private boolean writeBusy; private Field statesField; private Field bountiesField; private Field setterTargetsField;

    private GroupFightRegistry(OpvpPlugin plugin) { this.plugin = plugin; }
    /**
     * The timer first runs after 40 ticks and then every 40 ticks. The task is kept so that
     * shutdown can cancel it.
     */
    public static GroupFightRegistry install(OpvpPlugin plugin) { GroupFightRegistry registry = new GroupFightRegistry(plugin); plugin.getServer().getPluginManager().registerEvents(registry, plugin); registry.task = plugin.getServer().getScheduler().runTaskTimer(plugin, registry, 40L, 40L); return registry; }

    /**
     * At MONITOR priority with ignoreCancelled, only damage that actually went through is counted,
     * after other listeners have changed it. Negative final damage is clamped to 0.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onDamage(EntityDamageByEntityEvent event) {
        if (!ModernAdditionalConfig.groupFights() || !(event.getEntity() instanceof Player)) return;
        // The damager is passed through ProjectileResolver, and only a Player result counts as the
        // attacker.
        Object actor = ProjectileResolver.resolve(event.getDamager()); if (!(actor instanceof Player)) return; Player attacker = (Player) actor; Player victim = (Player) event.getEntity();
        // Self-inflicted damage is ignored.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return; record(attacker, victim, Math.max(0D, event.getFinalDamage()));
    }

    private void record(Player attacker, Player victim, double damage) {
        // There are five cases. If neither player is in a fight, a new fight puts the attacker on
        // A and the victim on B. If only one player is in a fight, the newcomer joins the side
        // opposite the other player, unless the fight already holds 32. If both are in the same
        // fight, nothing moves. If they are in different fights, merge runs, and the hit is
        // dropped if it returns null.
        UUID attackerId = attacker.getUniqueId(); UUID victimId = victim.getUniqueId(); Fight fight = byPlayer.get(attackerId); Fight other = byPlayer.get(victimId); Fight target;
        if (fight == null && other == null) { fight = new Fight(System.currentTimeMillis()); fight.sideA.add(attackerId); fight.sideB.add(victimId); attach(fight, attackerId); attach(fight, victimId); fights.add(fight); target = fight; }
        else if (fight != null && other == null) { if (fight.size() >= MAX_PARTICIPANTS) return; if (fight.sideA.contains(attackerId)) fight.sideB.add(victimId); else fight.sideA.add(victimId); attach(fight, victimId); target = fight; }
        else if (fight == null) { if (other.size() >= MAX_PARTICIPANTS) return; if (sideContains(other, victimId, true)) other.sideB.add(attackerId); else other.sideA.add(attackerId); attach(other, attackerId); target = other; }
        else if (fight == other) target = fight;
        else { target = merge(fight, other, attackerId, victimId); if (target == null) return; }
        // Names are refreshed on every hit, so reports show the latest name. Moving last forward
        // postpones the end of the fight.
        target.names.put(attackerId, attacker.getName()); target.names.put(victimId, victim.getName()); target.last = System.currentTimeMillis(); target.hits++; target.damage += damage;
        // A player counts as an attacker only for hits across sides. A hit on a teammate, which is
        // possible after a merge, adds nobody.
        if (target.sideA.contains(attackerId) && target.sideB.contains(victimId)) target.attackersA.add(attackerId); else if (target.sideB.contains(attackerId) && target.sideA.contains(victimId)) target.attackersB.add(attackerId);
        // Rival and bounty links are sampled while the fight is running.
        observeConnection(target, attackerId, victimId);
    }

    /**
     * first selects side A, otherwise side B.
     */
    private boolean sideContains(Fight fight, UUID id, boolean first) { return first ? fight.sideA.contains(id) : fight.sideB.contains(id); }
    /**
     * merge absorbs secondary into primary, with primaryId being the attacker and secondaryId the
     * victim. If the total would exceed 32 it returns null, and the hit is not recorded.
     */
    private Fight merge(Fight primary, Fight secondary, UUID primaryId, UUID secondaryId) {
        // If the attacker and the victim sit on same-named sides, secondary is flipped so they end
        // up opposed. For example, attacker on A in one fight and victim on A in the other: after
        // the flip the victim is on B.
        if (primary.size() + secondary.size() > MAX_PARTICIPANTS) return null; if (primary.sideA.contains(primaryId) == secondary.sideA.contains(secondaryId)) flip(secondary);
        // Every member of secondary is remapped to primary in byPlayer, so later hits find the
        // merged fight.
        for (UUID id : secondary.sideA) { primary.sideA.add(id); byPlayer.put(id, primary); } for (UUID id : secondary.sideB) { primary.sideB.add(id); byPlayer.put(id, primary); }
        // The start time takes the earlier value and the last hit the later one, so the merged
        // fight spans both. secondary is then dropped from fights.
        primary.names.putAll(secondary.names); primary.attackersA.addAll(secondary.attackersA); primary.attackersB.addAll(secondary.attackersB); primary.hits += secondary.hits; primary.damage += secondary.damage; primary.started = Math.min(primary.started, secondary.started); primary.last = Math.max(primary.last, secondary.last); fights.remove(secondary); return primary;
    }
    /**
     * The attacker sets are swapped together with the sides, so each attacker stays with its own
     * side.
     */
    private void flip(Fight fight) { Set<UUID> sideA = fight.sideA; fight.sideA = fight.sideB; fight.sideB = sideA; Set<UUID> attackers = fight.attackersA; fight.attackersA = fight.attackersB; fight.attackersB = attackers; }
    private void attach(Fight fight, UUID player) { byPlayer.put(player, fight); }

    @Override public void run() {
        // When the feature is disabled, open fights are discarded without any report, while
        // already queued reports are kept.
        if (!ModernAdditionalConfig.groupFights()) { clear(); return; }
        long now = System.currentTimeMillis(); List<Fight> done = new ArrayList<Fight>();
        // Quiet fights are gathered first because finish removes them from fights, which must not
        // change during this loop.
        for (Fight fight : fights) if (now - fight.last >= QUIET_MS) done.add(fight);
        for (Fight fight : done) finish(fight); flushAsync();
    }

    /**
     * Members are unmapped first, so a later hit between them starts a fresh fight.
     */
    private void finish(Fight fight) {
        for (UUID id : fight.sideA) byPlayer.remove(id); for (UUID id : fight.sideB) byPlayer.remove(id); fights.remove(fight);
        Set<UUID> large = fight.sideA; Set<UUID> small = fight.sideB; Set<UUID> attackers = fight.attackersA;
        if (fight.sideB.size() > fight.sideA.size()) { large = fight.sideB; small = fight.sideA; attackers = fight.attackersB; }
        // A report needs a strictly larger side with at least two members, at least two of whom
        // hit the smaller side. A 3-vs-1 fight where only one of the three landed a hit logs
        // nothing.
        if (large.size() <= small.size() || large.size() < 2 || attackers.size() < 2) return;
        pending.add(format(fight, large, small, attackers));
    }

    private String format(Fight fight, Set<UUID> large, Set<UUID> small, Set<UUID> attackers) {
        // The timestamp is the fight's start in server local time.
        StringBuilder out = new StringBuilder(512); String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fight.started));
        // Duration runs from start to the last hit. 12,500 ms prints as 12.5s.
        out.append("\n[").append(date).append("] Possible uneven group fight\n"); out.append("Duration: ").append((fight.last - fight.started) / 1000D).append("s | Hits: ").append(fight.hits).append(" | Recorded damage: ").append(round(fight.damage)).append('\n');
        out.append("Larger group (").append(large.size()).append("): ").append(names(fight, large)).append('\n'); out.append("Smaller group (").append(small.size()).append("): ").append(names(fight, small)).append('\n');
        out.append("Larger-side attackers: ").append(names(fight, attackers)).append('\n'); List<String> connections = connections(large, small, fight);
        if (connections.isEmpty()) out.append("Additional connections: none detected\n"); else { out.append("Additional connections:\n"); for (String connection : connections) out.append(" - ").append(connection).append('\n'); }
        return out.toString();
    }

    private void observeConnection(Fight fight, UUID attacker, UUID victim) {
        // Each ordered attacker>victim pair is checked only once per fight, on its first hit.
        String relation = attacker.toString() + '>' + victim.toString(); if (!fight.checkedRelations.add(relation)) return;
        if (RivalAccess.isRival(attacker, victim)) fight.observedRelations.add(name(fight, attacker) + " and " + name(fight, victim) + " were rivals during the fight");
        Set<?> bounties = bountyKeys(); if (hasBounty(bounties, attacker, victim)) fight.observedRelations.add(name(fight, attacker) + " had an active bounty set on " + name(fight, victim) + " during the fight");
    }

    private List<String> connections(Set<UUID> large, Set<UUID> small, Fight fight) {
        // Relations observed during the fight come first. The LinkedHashSet drops duplicates and
        // keeps insertion order.
        LinkedHashSet<String> result = new LinkedHashSet<String>(fight.observedRelations); String shared = null; ClanManager clans = plugin.getClanManager();
        // A shared clan is reported only if every member of the larger group has a clan and all
        // the clan names match ignoring case. One clanless member, a mismatch, or no ClanManager
        // cancels it.
        for (UUID id : large) { ClanManager.Clan clan = clans == null ? null : clans.getClan(id); if (clan == null) { shared = null; break; } if (shared == null) shared = clan.getName(); else if (!shared.equalsIgnoreCase(clan.getName())) { shared = null; break; } } if (shared != null) result.add("larger group shares clan: " + shared);
        // Every larger-smaller pair is rechecked against the current rival and bounty state when
        // the report is built. Only the larger member as rival subject or bounty setter is tested.
        Set<?> bounties = bountyKeys(); for (UUID largeId : large) for (UUID smallId : small) { if (RivalAccess.isRival(largeId, smallId)) result.add(name(fight, largeId) + " and " + name(fight, smallId) + " are rivals"); if (hasBounty(bounties, largeId, smallId)) result.add(name(fight, largeId) + " had a bounty set on " + name(fight, smallId)); }
        return new ArrayList<String>(result);
    }
    /**
     * Walks OpvpExpansion's static STATES map, then this plugin's entry, then its bounties field,
     * then that object's setterTargets set. A missing step or any throwable yields an empty set,
     * which makes every bounty check false.
     */
    private Set<?> bountyKeys() { try { if (statesField == null) { statesField = OpvpExpansion.class.getDeclaredField("STATES"); statesField.setAccessible(true); } Object states = statesField.get(null); if (!(states instanceof Map)) return Collections.emptySet(); Object state = ((Map<?, ?>) states).get(plugin); if (state == null) return Collections.emptySet(); if (bountiesField == null) { bountiesField = state.getClass().getDeclaredField("bounties"); bountiesField.setAccessible(true); } Object bounties = bountiesField.get(state); if (bounties == null) return Collections.emptySet(); if (setterTargetsField == null) { setterTargetsField = bounties.getClass().getDeclaredField("setterTargets"); setterTargetsField.setAccessible(true); } Object keys = setterTargetsField.get(bounties); return keys instanceof Set ? (Set<?>) keys : Collections.emptySet(); } catch (Throwable ignored) { return Collections.emptySet(); } }
    /**
     * Keys are expected as setter UUID, a colon, then target UUID.
     */
    private boolean hasBounty(Set<?> bountyKeys, UUID setter, UUID target) { return bountyKeys.contains(setter.toString() + ':' + target.toString()); }
    /**
     * Produces "name (uuid)" entries separated by commas.
     */
    private String names(Fight fight, Collection<UUID> ids) { StringBuilder out = new StringBuilder(); for (UUID id : ids) { if (out.length() > 0) out.append(", "); out.append(name(fight, id)).append(" (").append(id).append(')'); } return out.toString(); }
    /**
     * The name recorded in the fight is used first, then the online player's current name, then
     * the raw UUID.
     */
    private String name(Fight fight, UUID id) { String name = fight.names.get(id); if (name != null) return name; Player online = Bukkit.getPlayer(id); return online == null ? id.toString() : online.getName(); }
    /**
     * Rounds to one decimal. For example, 12.345 becomes 123.45, rounds to 123, and ends as 12.3.
     */
    private static double round(double value) { return Math.round(value * 10D) / 10D; }

    /**
     * The batch is drained on the main thread, written asynchronously, and then a main-thread task
     * clears writeBusy and flushes anything queued in the meantime. If that task cannot be
     * scheduled, writeBusy is cleared right away so later flushes are not blocked forever.
     */
    private void flushAsync() { if (writeBusy || pending.isEmpty()) return; final List<String> batch = drainPending(); writeBusy = true; plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() { public void run() { writeBatch(batch); try { plugin.getServer().getScheduler().runTask(plugin, new Runnable() { public void run() { writeBusy = false; if (!pending.isEmpty()) flushAsync(); } }); } catch (Throwable ignored) { writeBusy = false; } } }); }
    private List<String> drainPending() { List<String> out = new ArrayList<String>(pending.size()); while (!pending.isEmpty()) out.add(pending.poll()); return out; }
    /**
     * Appends to group_fights/group_fights.log in the plugin data folder. On an IOException a
     * warning is logged and that batch is lost.
     */
    private void writeBatch(List<String> batch) { if (batch.isEmpty()) return; try { File dir = new File(plugin.getDataFolder(), "group_fights"); dir.mkdirs(); Writer writer = new BufferedWriter(new FileWriter(new File(dir, "group_fights.log"), true)); try { for (String entry : batch) writer.write(entry); } finally { writer.close(); } } catch (IOException exception) { plugin.getLogger().warning("Could not write group_fights/group_fights.log: " + exception.getMessage()); } }
    private void clear() { byPlayer.clear(); fights.clear(); }
    /**
     * All fights are finished regardless of quiet time, iterating a copy because finish removes
     * from fights. The remaining reports are written on the calling thread.
     */
    public void shutdown() { if (task != null) { task.cancel(); task = null; } for (Fight fight : new ArrayList<Fight>(fights)) finish(fight); writeBatch(drainPending()); writeBusy = false; }

    private static final class Fight {
        /**
         * checkedRelations holds attacker>victim keys already tested. observedRelations holds the
         * messages those tests produced.
         */
        long started; long last; Set<UUID> sideA = new LinkedHashSet<UUID>(); Set<UUID> sideB = new LinkedHashSet<UUID>(); Set<UUID> attackersA = new LinkedHashSet<UUID>(); Set<UUID> attackersB = new LinkedHashSet<UUID>(); Map<UUID, String> names = new HashMap<UUID, String>(); Set<String> checkedRelations = new HashSet<String>(); Set<String> observedRelations = new LinkedHashSet<String>(); int hits; double damage;
        Fight(long now) { last = now; started = now; } int size() { return sideA.size() + sideB.size(); }
    }
}
