/*
 * Tracks player-versus-player combat and decides what happens to items and experience when a
 * player dies. The damage handler starts a shared combat window for both players only when both
 * have PvP enabled, and otherwise cancels the hit. A timer running every 20 ticks refreshes
 * action-bar countdowns and clears expired pairs. Quitting during combat records a drop decision
 * and kills the player, and the death handler then applies that decision or the mutual kill-drop
 * rule. For other deaths it records the dropped stacks, so spawn events can mark matching items as
 * owned by the victim and the pickup handler can refuse them to other players.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.features.ModernAdditionalConfig;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class CombatListener implements Listener {
    private static final long COMBAT_MS = 15_000L;

    private final OpvpPlugin plugin;
    private final PlayerDataManager dataManager;
    private final Language lang;

    // ===== Combat tracking =====
    private final Map<UUID, Long> combatUntil = new HashMap<>();
    /**
     * Links each player to the other party of their latest fight. startCombat writes both
     * directions, so a player hit by a second attacker is relinked while the first attacker may
     * still point at them.
     */
    private final Map<UUID, UUID> combatOpponent = new HashMap<>();

    // ===== Non-PvP death drops awaiting owner assignment =====
    private final Map<UUID, PendingDeath> pendingDeaths = new HashMap<>();

    // ===== Quit/kill behavior =====
    // Stores: should logout death drop? (true only when BOTH have pvpdrops ON at quit time)
    private final Map<UUID, Boolean> logoutDeaths = new HashMap<>();

    public CombatListener(OpvpPlugin plugin, PlayerDataManager dataManager, Language lang) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.lang = lang;

        // Runs tickCombat at once and then every 20 ticks on the main server thread, which is the
        // same thread the event handlers use for these plain HashMaps.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickCombat, 0L, 20L);
    }

    public boolean isInCombat(Player player) {
        return isInCombat(player.getUniqueId());
    }

    public boolean isInCombat(UUID uuid) {
        Long until = combatUntil.get(uuid);
        if (until == null) return false;
        // Expires lazily: a lookup at or past the deadline ends the combat right here, so callers
        // get false before the timer notices.
        if (System.currentTimeMillis() >= until) {
            endCombat(uuid);
            return false;
        }
        return true;
    }

    private void startCombat(Player attacker, Player victim) {
        // Both players share one deadline from Cooldowns.combatMillis(), and every new hit
        // overwrites it, so each exchange restarts the full window.
        long until = System.currentTimeMillis() + Cooldowns.combatMillis();

        combatUntil.put(attacker.getUniqueId(), until);
        combatUntil.put(victim.getUniqueId(), until);

        combatOpponent.put(attacker.getUniqueId(), victim.getUniqueId());
        combatOpponent.put(victim.getUniqueId(), attacker.getUniqueId());

        sendCombatBar(attacker, until);
        sendCombatBar(victim, until);
    }

    private void sendCombatBar(Player player, long untilMs) {
        // Rounds up so the bar never shows 0 while time remains. For example, 14001 ms left gives
        // 14.001 and displays 15, and a past deadline clamps to 0.
        int secondsLeft = (int) Math.ceil(Math.max(0L, untilMs - System.currentTimeMillis()) / 1000.0);
        ModernAdditionalConfig.sendActionBar(player, ChatColor.RED + lang.msg("combat_mode", secondsLeft));
    }

    private void endCombat(UUID uuid) {
        UUID opp = combatOpponent.remove(uuid);
        combatUntil.remove(uuid);

        // Unlike clearCombatPair, this clears the opponent only when the opponent still points
        // back here, so a stale link cannot wipe the opponent's newer fight.
        if (opp != null && opp.equals(combatOpponent.get(opp))) {
            combatOpponent.remove(opp);
            combatUntil.remove(opp);

            Player oppPlayer = Bukkit.getPlayer(opp);
            if (oppPlayer != null) ModernAdditionalConfig.sendActionBar(oppPlayer, "");
        }

        Player p = Bukkit.getPlayer(uuid);
        if (p != null) ModernAdditionalConfig.sendActionBar(p, "");
    }

    /**
     * Drops every combat pair and pending logout decision without blanking action bars, and leaves
     * pendingDeaths as it is.
     */
    public void shutdown() {
        combatUntil.clear();
        combatOpponent.clear();
        logoutDeaths.clear();
    }

    // ===== Combat + PvP permission =====

    @EventHandler(ignoreCancelled = true)
    public void onPlayerDamagePlayer(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) return;
        // Only player targets are judged; damage to any other entity passes untouched.
        if (!(event.getEntity() instanceof Player target)) return;

        // A projectile counts as its shooter's hit, so arrows obey the same rules, and hurting
        // yourself is ignored.
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null || attacker.equals(target)) return;

        boolean attackerEnabled = dataManager.isPvpEnabled(attacker);
        boolean targetEnabled = dataManager.isPvpEnabled(target);

        if (attackerEnabled && targetEnabled) {
            startCombat(attacker, target);
            return;
        }

        event.setCancelled(true);

        // If both players have PvP off, the attacker is told about their own setting rather than
        // the target's.
        if (!attackerEnabled) {
            attacker.sendMessage(ChatColor.RED + lang.msg("pvp_disabled"));
        } else {
            attacker.sendMessage(ChatColor.RED + lang.msg("pvp_target_disabled", target.getName()));
        }
    }

    // ===== Death handling =====

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();

        // 0) LOGOUT DEATH: quit already decided drops ON/OFF; apply here.
        Boolean logoutShouldDrop = logoutDeaths.remove(victim.getUniqueId());
        // A present entry means the death came from onPlayerQuit. True keeps the normal drops,
        // while false removes drops and experience and keeps the inventory; either way the killer
        // and tracking branches below are skipped.
        if (logoutShouldDrop != null) {
            if (!logoutShouldDrop) {
                // drops OFF for victim (or other party) => no drops, no xp
                event.getDrops().clear();
                event.setDroppedExp(0);
                event.setKeepInventory(true);
            }
            clearCombatPair(victim.getUniqueId());
            return;
        }

        Player killer = victim.getKiller();

        // 1) Kill-based global gate (mutual): BOTH must have pvpdrops enabled, else NOTHING drops + no XP
        if (killer != null && !killer.equals(victim)) {
            boolean victimDrops = dataManager.isPvpDropsEnabled(victim);
            boolean killerDrops = dataManager.isPvpDropsEnabled(killer);

            if (!victimDrops || !killerDrops) {
                event.getDrops().clear();
                event.setDroppedExp(0);
                event.setKeepInventory(true);
            }

            clearCombatPair(victim.getUniqueId());
            return;
        }

        // 2) Non-PvP deaths only: track drops if drops remain
        if (event.getKeepInventory()) return;
        if (event.getDrops().isEmpty()) return;

        List<ItemStack> toTrack = new ArrayList<>();
        for (ItemStack st : event.getDrops()) {
            if (st == null || st.getAmount() <= 0) continue;
            // Clones so that later changes to the event's stacks cannot alter the record used for
            // matching; null and empty stacks are skipped.
            toTrack.add(st.clone());
        }
        if (toTrack.isEmpty()) return;

        UUID victimId = victim.getUniqueId();
        PendingDeath pending = new PendingDeath(victimId, victim.getLocation(), toTrack);
        // A second death of the same player replaces the earlier record. The scheduled
        // two-argument remove discards only this exact record, so a newer one survives it.
        pendingDeaths.put(victimId, pending);
        // Death drops spawn within the same tick; drop any unmatched leftovers afterwards.
        plugin.getServer().getScheduler().runTask(plugin, () -> pendingDeaths.remove(victimId, pending));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Only a player still in an active window is treated as a combat logger.
        if (!isInCombat(player)) return;

        UUID oppId = combatOpponent.get(player.getUniqueId());
        Player opponent = oppId == null ? null : Bukkit.getPlayer(oppId);

        // Drops happen only if the opponent is online and both have pvpdrops on; an unknown or
        // offline opponent yields false, which means no drops.
        boolean shouldDrop = opponent != null
                && dataManager.isPvpDropsEnabled(player)
                && dataManager.isPvpDropsEnabled(opponent);

        // Store decision; apply in onPlayerDeath (single source of truth for drop/xp changes)
        logoutDeaths.put(player.getUniqueId(), shouldDrop);

        // Kill the player so the death is processed
        player.setHealth(0.0);

        // Combat should end immediately on quit
        clearCombatPair(player.getUniqueId());
    }

    // ===== Ownership handling (death drops only) =====

    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        Item entity = event.getEntity();
        Location loc = event.getLocation();
        if (loc == null || loc.getWorld() == null) return;

        Iterator<Map.Entry<UUID, PendingDeath>> it = pendingDeaths.entrySet().iterator();
        while (it.hasNext()) {
            PendingDeath pending = it.next().getValue();

            Location deathLoc = pending.location;
            if (deathLoc == null || deathLoc.getWorld() == null) continue;
            if (!deathLoc.getWorld().equals(loc.getWorld())) continue;
            // Squared distance of at most 9.0 means within 3 blocks; for example, an item 2 blocks
            // east and 2 up is at 8 and qualifies.
            if (deathLoc.distanceSquared(loc) > 9.0) continue; // 3 blocks tolerance

            ItemStack spawned = entity.getItemStack();
            if (spawned == null || spawned.getAmount() <= 0) continue;

            boolean matched = false;
            Iterator<ItemStack> stackIt = pending.remainingDrops.iterator();
            while (stackIt.hasNext()) {
                ItemStack candidate = stackIt.next();
                // isSimilar ignores amount, so one recorded stack can be claimed in parts: a 64
                // stack spawning as 40 and then 24 leaves 24, then 0, and is removed.
                if (!spawned.isSimilar(candidate)) continue;

                entity.setOwner(pending.owner);
                matched = true;

                int newAmt = candidate.getAmount() - spawned.getAmount();
                if (newAmt <= 0) stackIt.remove();
                else candidate.setAmount(newAmt);

                break;
            }

            // A fully claimed record is removed at once; otherwise the task scheduled at death
            // discards it after the tick.
            if (pending.remainingDrops.isEmpty()) {
                it.remove();
            }
            // The first matching record claims the item. A miss keeps scanning other records, so
            // deaths close together can each claim their own stacks.
            if (matched) return;
        }
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player picker)) return;

        UUID owner = event.getItem().getOwner();
        if (owner == null) return;
        // Unowned items and the owner's own items pass; any other player's pickup is cancelled.
        if (owner.equals(picker.getUniqueId())) return;

        event.setCancelled(true);
    }

    // ===== Combat ticking =====

    private void tickCombat() {
        long now = System.currentTimeMillis();
        Set<UUID> processed = new HashSet<>();

        // Iterates a copy of the keys because clearCombatPair removes entries from combatUntil
        // during the loop.
        for (UUID uuid : new HashSet<>(combatUntil.keySet())) {
            // processed marks both members of a pair so that each pair's bars are sent once per
            // run. The opponent's bar shows this player's deadline, which startCombat made equal.
            if (!processed.add(uuid)) continue;

            Long until = combatUntil.get(uuid);
            if (until == null) continue;

            UUID opp = combatOpponent.get(uuid);

            if (now >= until) {
                clearCombatPair(uuid);
                continue;
            }

            Player p = Bukkit.getPlayer(uuid);
            if (p != null) sendCombatBar(p, until);

            if (opp != null) {
                Player opponent = Bukkit.getPlayer(opp);
                if (opponent != null) sendCombatBar(opponent, until);
                processed.add(opp);
            }
        }
    }

    /**
     * Removes both directions even when the opponent is now linked to someone else, then blanks
     * both action bars.
     */
    private void clearCombatPair(UUID uuid) {
        UUID opp = combatOpponent.remove(uuid);
        combatUntil.remove(uuid);

        if (opp != null) {
            combatOpponent.remove(opp);
            combatUntil.remove(opp);
        }

        Player p = Bukkit.getPlayer(uuid);
        if (p != null) ModernAdditionalConfig.sendActionBar(p, "");

        if (opp != null) {
            Player op = Bukkit.getPlayer(opp);
            if (op != null) ModernAdditionalConfig.sendActionBar(op, "");
        }
    }

    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        // Mobs, non-player shooters and other damagers yield null, so such damage is never gated.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    /**
     * Holds one death's owner, place and stacks not yet claimed; onItemSpawn shrinks
     * remainingDrops in place.
     */
    private static final class PendingDeath {
        final UUID owner;
        final Location location;
        final List<ItemStack> remainingDrops;

        PendingDeath(UUID owner, Location location, List<ItemStack> remainingDrops) {
            this.owner = owner;
            this.location = location;
            this.remainingDrops = remainingDrops;
        }
    }
}
