/*
 * Tracks PvP combat between pairs of players and enforces PvP and drop rules on damage, death,
 * logout and item pickup. A hit between two PvP-enabled players tags both with a shared expiry
 * time and records each as the other's opponent. A repeating task refreshes their action-bar
 * countdown and clears pairs whose time has passed. Quitting while tagged kills the player, and a
 * flag in logoutDeaths tells the death handler whether to keep drops. Drops from deaths without a
 * player killer are remembered briefly so their spawned item entities can be tagged, and only the
 * tagged owner can pick them up.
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

import me.evrilor.opvp.classic.ClassicCompat;
import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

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
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public class CombatListener implements Listener {
    public static final long COMBAT_MS = 15_000L;

    public final OpvpPlugin plugin;
    public final PlayerDataManager dataManager;
    public final Language lang;
    /**
     * Expiry time in epoch milliseconds per tagged player; both players of a pair get the same
     * value.
     */
    public final Map<UUID, Long> combatUntil = new HashMap<UUID, Long>();
    /**
     * Opponent of each tagged player, stored in both directions.
     */
    public final Map<UUID, UUID> combatOpponent = new HashMap<UUID, UUID>();
    /**
     * Drops still waiting to be matched to spawned items, keyed by the dead player; each entry
     * lasts until its scheduled removal or until all its drops are matched.
     */
    public final Map<UUID, PendingDeath> pendingDeaths = new HashMap<UUID, PendingDeath>();
    /**
     * Players killed for leaving in combat, mapped to whether their drops should stay;
     * onPlayerDeath consumes each entry.
     */
    public final Map<UUID, Boolean> logoutDeaths = new HashMap<UUID, Boolean>();

    public CombatListener(OpvpPlugin plugin, PlayerDataManager dataManager, Language lang) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.lang = lang;
        // Runs tickCombat every 20 ticks, starting right away, so the countdown updates about once
        // a second.
        plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() { @Override public void run() { tickCombat(); } }, 0L, 20L);
    }

    public boolean isInCombat(Player player) { return isInCombat(player.getUniqueId()); }

    /**
     * Checks expiry lazily: an expired entry is ended here, so callers never see a stale tag even
     * between ticks.
     */
    public boolean isInCombat(UUID id) {
        Long until = combatUntil.get(id);
        if (until == null) return false;
        if (System.currentTimeMillis() >= until.longValue()) { endCombat(id); return false; }
        return true;
    }

    /**
     * Re-hitting during combat resets both timers and can switch either player's opponent to the
     * new one.
     */
    public void startCombat(Player attacker, Player victim) {
        long until = System.currentTimeMillis() + Cooldowns.combatMillis();
        combatUntil.put(attacker.getUniqueId(), until);
        combatUntil.put(victim.getUniqueId(), until);
        combatOpponent.put(attacker.getUniqueId(), victim.getUniqueId());
        combatOpponent.put(victim.getUniqueId(), attacker.getUniqueId());
        sendCombatBar(attacker, until);
        sendCombatBar(victim, until);
    }

    public void sendCombatBar(Player player, long until) {
        // Rounds up, so 14,200 ms left shows 15 and any time at or past expiry shows 0.
        int seconds = (int) Math.ceil(Math.max(0L, until - System.currentTimeMillis()) / 1000.0);
        ClassicCompat.sendActionBar(player, ConcatCompat.c117(String.valueOf(ChatColor.RED), lang.msg("combat_mode", seconds)));
    }

    public void endCombat(UUID id) {
        UUID opponent = combatOpponent.remove(id);
        combatUntil.remove(id);
        // The opponent is only untagged if it still points back to this player, so a pair where
        // the opponent has since started combat with someone else stays intact.
        if (opponent != null && opponent.equals(combatOpponent.get(opponent))) {
            combatOpponent.remove(opponent);
            combatUntil.remove(opponent);
            Player player = Bukkit.getPlayer(opponent);
            if (player != null) ClassicCompat.sendActionBar(player, "");
        }
        Player player = Bukkit.getPlayer(id);
        if (player != null) ClassicCompat.sendActionBar(player, "");
    }

    /**
     * Only these three maps are cleared.
     */
    public void shutdown() { combatUntil.clear(); combatOpponent.clear(); logoutDeaths.clear(); }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerDamagePlayer(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getEntity() instanceof Player)) return;
        Player victim = (Player) event.getEntity();
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;
        // Self-damage, such as a player's own arrow, never tags or cancels.
        if (attacker.equals(victim)) return;

        boolean attackerOn = dataManager.isPvpEnabled(attacker);
        boolean victimOn   = dataManager.isPvpEnabled(victim);

        // Both sides must have PvP on; otherwise the hit is cancelled and only the attacker is
        // told why.
        if (attackerOn && victimOn) {
            startCombat(attacker, victim);
            return;
        }

        event.setCancelled(true);
        if (!attackerOn) {
            OpvpMessages.send(attacker, ConcatCompat.c118(String.valueOf(ChatColor.RED), lang.msg("pvp_disabled")));
        } else {
            OpvpMessages.send(attacker, ConcatCompat.c119(String.valueOf(ChatColor.RED), lang.msg("pvp_target_disabled", victim.getName())));
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player dead = event.getEntity();
        Boolean logoutDefer = logoutDeaths.remove(dead.getUniqueId());
        if (logoutDefer != null) {
            // False means the combat logout should not drop anything, so the inventory and
            // experience are kept.
            if (!logoutDefer.booleanValue()) { event.getDrops().clear(); event.setDroppedExp(0); event.setKeepInventory(true); }
            clearCombatPair(dead.getUniqueId());
            return;
        }
        Player killer = dead.getKiller();
        // Deaths with no killer or a self-kill skip the PvP drop rules and combat clearing and
        // only record drops for owner tagging.
        if (killer == null || killer.equals(dead)) {
            // Remember the drops so the spawned item entities can be tagged with their owner
            if (!event.getKeepInventory() && !event.getDrops().isEmpty()) {
                List<ItemStack> copies = new ArrayList<ItemStack>();
                for (ItemStack stack : event.getDrops()) {
                    if (stack == null) continue;
                    if (stack.getAmount() <= 0) continue;
                    copies.add(stack.clone());
                }
                if (!copies.isEmpty()) {
                    final UUID deadId = dead.getUniqueId();
                    final PendingDeath pending = new PendingDeath(deadId, dead.getLocation(), copies);
                    // The scheduled task runs on a later tick and removes the entry only if it is
                    // still this same object, so a newer death of the same player is not dropped
                    // by an older task.
                    pendingDeaths.put(deadId, pending);
                    // Death drops spawn within the same tick; drop any unmatched leftovers afterwards.
                    plugin.getServer().getScheduler().runTask(plugin, () -> pendingDeaths.remove(deadId, pending));
                }
            }
            return;
        }
        boolean deadOn   = dataManager.isPvpDropsEnabled(dead);
        boolean killerOn = dataManager.isPvpDropsEnabled(killer);
        // Items and experience drop only when both the dead player and the killer have PvP drops
        // on.
        if (!deadOn || !killerOn) { event.getDrops().clear(); event.setDroppedExp(0); event.setKeepInventory(true); }
        clearCombatPair(dead.getUniqueId());

    }

    /**
     * The flag is stored before health is set to zero so the resulting death can read it.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player logger = event.getPlayer();
        if (!isInCombat(logger)) return;
        UUID opponentId = combatOpponent.get(logger.getUniqueId());
        Player opponent = opponentId == null ? null : Bukkit.getPlayer(opponentId);
        // If the opponent is offline or unknown, the flag is false and the logger keeps the
        // inventory.
        boolean drops = opponent != null
                && dataManager.isPvpDropsEnabled(logger)
                && dataManager.isPvpDropsEnabled(opponent);
        logoutDeaths.put(logger.getUniqueId(), drops);
        logger.setHealth(0.0D);
        clearCombatPair(logger.getUniqueId());

    }

    /**
     * Each spawned item is matched against at most one pending death and one expected stack.
     */
    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        Item spawned = event.getEntity();
        Location loc = event.getLocation();
        if (loc == null || loc.getWorld() == null) return;

        // Match the spawned item against a recent death within 3 blocks and mark its owner
        Iterator<Map.Entry<UUID, PendingDeath>> iterator = pendingDeaths.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingDeath pd = iterator.next().getValue();
            Location deathLoc = pd.location;
            if (deathLoc == null || deathLoc.getWorld() == null) continue;
            if (!deathLoc.getWorld().equals(loc.getWorld())) continue;
            // Squared distance 9.0 means within 3 blocks of the death location.
            if (deathLoc.distanceSquared(loc) > 9.0D) continue;
            ItemStack dropped = spawned.getItemStack();
            if (dropped == null || dropped.getAmount() <= 0) continue;
            Iterator<ItemStack> drops = pd.remainingDrops.iterator();
            boolean matched = false;
            while (drops.hasNext()) {
                ItemStack expected = drops.next();
                if (!dropped.isSimilar(expected)) continue;
                {
                    ClassicCompat.setItemOwner(spawned, pd.owner);
                    matched = true;
                    // Partial matches reduce the expected count: 64 expected arrows and a 16-arrow
                    // entity leave 48 still to match.
                    int remaining = expected.getAmount() - dropped.getAmount();
                    if (remaining <= 0) drops.remove(); else expected.setAmount(remaining);
                    break;
                }
            }
            if (!matched) continue;
            // The pending death is removed once all of its stacks have been claimed.
            if (pd.remainingDrops.isEmpty()) iterator.remove();
            return;
        }
    }

    /**
     * Items without an owner tag can be picked up by anyone; tagged items only by their owner.
     */
    @EventHandler
    public void onItemPickup(PlayerPickupItemEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player picker = (Player) event.getPlayer();
        UUID owner = ClassicCompat.getItemOwner(event.getItem());
        if (owner != null && !owner.equals(picker.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    public void tickCombat() {
        long now = System.currentTimeMillis();
        Set<UUID> seen = new HashSet<UUID>();
        // Iterates over a copy because clearCombatPair removes keys from combatUntil during the
        // loop.
        for (UUID id : new HashSet<UUID>(combatUntil.keySet())) {
            if (!seen.add(id)) continue;
            Long until = combatUntil.get(id);
            if (until == null) continue;
            UUID opp = combatOpponent.get(id);
            if (now >= until.longValue()) {
                clearCombatPair(id);
            } else {
                Player player = Bukkit.getPlayer(id);
                if (player != null) sendCombatBar(player, until);
                // The opponent gets the same countdown and is marked as seen, so each pair is
                // refreshed once per tick.
                if (opp != null) {
                    Player player2 = Bukkit.getPlayer(opp);
                    if (player2 != null) sendCombatBar(player2, until);
                    seen.add(opp);
                }
            }
        }
    }

    /**
     * Unlike endCombat, this removes the opponent's entries without checking that they point back
     * to this player.
     */
    public void clearCombatPair(UUID id) {
        UUID opponentId = combatOpponent.remove(id);
        combatUntil.remove(id);
        if (opponentId != null) { combatOpponent.remove(opponentId); combatUntil.remove(opponentId); }
        Player player = Bukkit.getPlayer(id);
        if (player != null) ClassicCompat.sendActionBar(player, "");
        if (opponentId != null) {
            Player player2 = Bukkit.getPlayer(opponentId);
            if (player2 != null) ClassicCompat.sendActionBar(player2, "");
        }
    }

    /**
     * Returns the player behind direct hits or projectiles they shot; any other damager yields
     * null and is ignored.
     */
    public Player resolveAttacker(Entity damager) {
        if (damager instanceof Player) return (Player) damager;
        if (damager instanceof Projectile) {
            ProjectileSource shooter = ((Projectile) damager).getShooter();
            if (shooter instanceof Player) return (Player) shooter;
        }
        return null;
    }

    /**
     * Death drop record whose list holds clones that onItemSpawn shrinks as items spawn.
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
