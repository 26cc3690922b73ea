/*
 * Intercepts pvp and pvpdrops commands from players who belong to a clan. When the clan's cooldown
 * is longer than the server default, it handles the toggle itself: it cancels the command, applies
 * the change through the data manager and starts a per-player cooldown. A clan that has taken away
 * PVP autonomy stops its members from changing either setting, and on join their flags are
 * overwritten with the clan's values. Cooldown deadlines live only in two in-memory maps keyed by
 * player UUID. Every path this listener does not handle returns early and leaves the event
 * uncancelled.
 */
package me.evrilor.opvp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class ClanListener implements Listener {
    public final OpvpPlugin plugin;
    public final ClanManager clans;
    /**
     * Deadline in epoch milliseconds before the player may toggle PVP again. Entries are only
     * added or overwritten here, never removed, and this class never writes them anywhere else.
     */
    public final Map<UUID, Long> pvpUntil = new HashMap<>();
    public final Map<UUID, Long> dropsUntil = new HashMap<>();

    public ClanListener(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
    }

    public boolean pl() { return "pl".equalsIgnoreCase(plugin.getLanguage().getCode()); }

    public void msg(Player p, String prefix, String body) { OpvpMessages.send(p, ConcatCompat.c68(prefix, body)); }

    /**
     * Rounds up to whole seconds, so a short remaining wait never shows as 0: 1500 ms gives 2, and
     * 1 ms gives 1.
     */
    public String secs(long millis) { return Long.toString((long) Math.ceil(millis / 1000.0)); }

    /**
     * Milliseconds left until the stored deadline, clamped at 0. A player with no entry counts as
     * a deadline of 0 and so gets 0.
     */
    public long remain(Map<UUID, Long> map, Player p) { return Math.max(0L, map.getOrDefault(p.getUniqueId(), 0L) - System.currentTimeMillis()); }

    public long serverPvp() { return plugin.getConfig().getLong("cooldowns.pvp-change-seconds", 30); }
    public long serverDrops() { return plugin.getConfig().getLong("cooldowns.pvpdrops-change-seconds", 60); }

    /**
     * A clan cooldown of 0 or less means the clan has no value of its own, so the server setting
     * in seconds applies.
     */
    public long clanPvp(ClanManager.Clan clan) { return clan.getPvpCooldown() > 0 ? clan.getPvpCooldown() : serverPvp(); }
    public long clanDrops(ClanManager.Clan clan) { return clan.getPvpDropsCooldown() > 0 ? clan.getPvpDropsCooldown() : serverDrops(); }

    /**
     * Matches the whole message against one form built from the label, ignoring case, or checks it
     * for a lowercase prefix built from the label.
     */
    public boolean isCommand(String raw, String label) {
        return raw.equalsIgnoreCase(ConcatCompat.c69(label)) || raw.toLowerCase(Locale.ROOT).startsWith(ConcatCompat.c70(label.toLowerCase(Locale.ROOT)));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (!FeatureSwitches.clansEnabled()) {
            return;
        }
        if (GlobalPvpDrops.shouldBypassClanDrops(e, plugin)) {
            return;
        }
        Player p = e.getPlayer();
        ClanManager.Clan clan = clans.getClan(p);
        if (clan == null) {
            return;
        }
        String msg = e.getMessage().trim();
        if (isCommand(msg, "pvp")) {
            String[] a = msg.split("\\s+");
            // A bare command toggles the setting and an explicit on or off sets it. Any other
            // first argument is not a toggle and is left to other handlers.
            boolean toggle = a.length == 1 || (a.length > 1 && (a[1].equalsIgnoreCase("on") || a[1].equalsIgnoreCase("off")));
            if (toggle) {
                // A missing permission returns without cancelling the event.
                if (!p.hasPermission("opvp.pvp")) return;
                if (!clan.isPvpAutonomy()) {
                    e.setCancelled(true);
                    msg(p, "", pl() ? "Twój klan kontroluje PVP. Nie możesz zmienić tego ustawienia." : "\uE100Your clan controls PVP. You cannot change this setting.\uE101");
                    return;
                }
                // Only a clan cooldown longer than the server default is enforced here.
                if (clan.getPvpCooldown() <= serverPvp()) return;
                // The cooldown is checked before combat and the current state, so a player who is
                // still waiting gets the wait message first.
                long wait = remain(pvpUntil, p);
                if (wait > 0) {
                    e.setCancelled(true);
                    msg(p, "", pl() ? ConcatCompat.c71(secs(wait)) : ConcatCompat.c72(secs(wait)));
                    return;
                }
                // For a bare command, the target is the opposite of the current state.
                boolean enable = a.length == 1 ? !plugin.getDataManager().isPvpEnabled(p) : a[1].equalsIgnoreCase("on");
                if (plugin.getCombatListener().isInCombat(p)) {
                    e.setCancelled(true);
                    msg(p, "", pl() ? "Nie możesz zmienić PVP podczas trybu walki." : "\uE100You cannot change PVP during Combat Mode.\uE101");
                    return;
                }
                // Asking for the state that is already set is cancelled and reported, but it does
                // not start a cooldown.
                if (plugin.getDataManager().isPvpEnabled(p) == enable) {
                    e.setCancelled(true);
                    msg(p, "", pl() ? ConcatCompat.c73(enable ? "WŁĄCZONE" : "WYŁĄCZONE") : ConcatCompat.c74(enable ? "ON" : "OFF"));
                    return;
                }
                plugin.getDataManager().setPvpEnabled(p, enable);
                // The clan cooldown is in seconds, so a value of 120 stores now plus 120000 ms.
                pvpUntil.put(p.getUniqueId(), System.currentTimeMillis() + clanPvp(clan) * 1000L);
                e.setCancelled(true);
                msg(p, "", pl() ? ConcatCompat.c75(enable ? "włączone" : "wyłączone") : ConcatCompat.c76(enable ? "ON" : "OFF"));
                return;
            }
        }
        if (isCommand(msg, "pvpdrops")) {
            String[] a = msg.split("\\s+");
            // Unlike pvp, pvpdrops needs an explicit on or off, and anything else passes through
            // uncancelled.
            if (a.length <= 1 || !(a[1].equalsIgnoreCase("on") || a[1].equalsIgnoreCase("off"))) return;
            if (!p.hasPermission("opvp.pvpdrops")) return;
            if (!clan.isPvpAutonomy()) {
                e.setCancelled(true);
                msg(p, "", pl() ? "Twój klan kontroluje PVPdrops. Nie możesz zmienić tego ustawienia." : "\uE100Your clan controls PVP drops. You cannot change this setting.\uE101");
                return;
            }
            // Only a clan cooldown longer than the server default is enforced here.
            if (clan.getPvpDropsCooldown() <= serverDrops()) return;
            boolean enable = a[1].equalsIgnoreCase("on");
            if (plugin.getCombatListener().isInCombat(p)) {
                e.setCancelled(true);
                msg(p, "", pl() ? "Nie możesz zmienić PVPdrops podczas trybu walki." : "\uE100You cannot change PVP drops during Combat Mode.\uE101");
                return;
            }
            // Only turning drops off is held back by the post-combat cooldown, so turning them on
            // is allowed right after combat.
            if (!enable) {
                long postCombat = plugin.getPostCombatCooldowns().remaining(p);
                if (postCombat > 0) {
                    e.setCancelled(true);
                    msg(p, "", pl() ? ConcatCompat.c77(secs(postCombat)) : ConcatCompat.c78(secs(postCombat)));
                    return;
                }
            }
            long wait = remain(dropsUntil, p);
            if (wait > 0) {
                e.setCancelled(true);
                msg(p, "", pl() ? ConcatCompat.c79(secs(wait)) : ConcatCompat.c80(secs(wait)));
                return;
            }
            if (plugin.getDataManager().isPvpDropsEnabled(p) == enable) {
                e.setCancelled(true);
                msg(p, "", pl() ? ConcatCompat.c81(enable ? "WŁĄCZONE" : "WYŁĄCZONE") : ConcatCompat.c82(enable ? "ON" : "OFF"));
                return;
            }
            plugin.getDataManager().setPvpDropsEnabled(p, enable);
            // A successful change starts the drops cooldown only. It does not touch the PVP
            // cooldown map.
            dropsUntil.put(p.getUniqueId(), System.currentTimeMillis() + clanDrops(clan) * 1000L);
            e.setCancelled(true);
            msg(p, "", pl() ? ConcatCompat.c83(enable ? "włączone" : "wyłączone") : ConcatCompat.c84(enable ? "ON" : "OFF"));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!FeatureSwitches.clansEnabled()) {
            return;
        }
        ClanManager.Clan clan = clans.getClan(e.getPlayer());
        // Only clans without autonomy force their values, and they do so on every join, whatever
        // the player's stored flags were.
        if (clan != null && !clan.isPvpAutonomy()) {
            plugin.getDataManager().setPvpEnabled(e.getPlayer(), clan.isPvp());
            plugin.getDataManager().setPvpDropsEnabled(e.getPlayer(), clan.isPvpDrops());
        }
    }
}
