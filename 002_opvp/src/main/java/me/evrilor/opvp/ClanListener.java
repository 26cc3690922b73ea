/*
 * Intercepts /pvp and /pvpdrops from clan members and enforces clan rules on them, and re-applies
 * clan settings when players join. onCommand either leaves the event alone so the core command
 * handles it, or cancels it and applies the change itself. When it applies a change, it starts a
 * per-player cooldown stored as a millisecond deadline in pvpUntil or dropsUntil. onJoin copies
 * the clan's PvP and drops settings onto members of clans without autonomy. Both handlers do
 * nothing while the clans feature switch is off.
 */
package me.evrilor.opvp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;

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
     * Each map holds epoch-millisecond deadlines per player UUID, kept only in memory. Entries are
     * overwritten but never removed, and a missing entry counts as no cooldown.
     */
    public final Map<UUID, Long> pvpUntil = new HashMap<>();
    public final Map<UUID, Long> dropsUntil = new HashMap<>();

    public ClanListener(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
    }

    public boolean pl() {
        return "pl".equalsIgnoreCase(plugin.getLanguage().getCode());
    }

    public void msg(Player p, String icon, String text) {
        p.sendMessage(ConcatCompat.c68(icon, text));
    }

    /**
     * Rounds up so a partial second still shows as one: 1500 ms gives "2", 1 ms gives "1", 0 gives
     * "0".
     */
    public String secs(long ms) {
        return Long.toString((long) Math.ceil(ms / 1000.0));
    }

    /**
     * Returns 0 when there is no entry or the deadline has passed; a deadline of 10000 checked at
     * 7500 gives 2500.
     */
    public long remain(Map<UUID, Long> map, Player p) {
        long until = map.getOrDefault(p.getUniqueId(), 0L);
        return Math.max(0L, until - System.currentTimeMillis());
    }

    public long serverPvp() {
        return plugin.getConfig().getLong("cooldowns.pvp-change-seconds", 30L);
    }

    public long serverDrops() {
        return plugin.getConfig().getLong("cooldowns.pvpdrops-change-seconds", 60L);
    }

    /**
     * A positive clan cooldown wins; otherwise the configured server default applies, 30 seconds
     * for PvP and 60 for drops when unset.
     */
    public long clanPvp(ClanManager.Clan clan) {
        return clan.getPvpCooldown() > 0 ? clan.getPvpCooldown() : serverPvp();
    }

    public long clanDrops(ClanManager.Clan clan) {
        return clan.getPvpDropsCooldown() > 0 ? clan.getPvpDropsCooldown() : serverDrops();
    }

    /**
     * Both branches compare without regard to case; the prefix branch lowercases the command name
     * with Locale.ROOT as well.
     */
    public boolean isCommand(String raw, String cmdNoSlash) {
        return raw.equalsIgnoreCase(ConcatCompat.c69(cmdNoSlash)) ||
                raw.toLowerCase(Locale.ROOT).startsWith(ConcatCompat.c70(cmdNoSlash.toLowerCase(Locale.ROOT)));
    }

    /**
     * HIGH priority runs after LOW and NORMAL listeners, so cancelling here overrides their
     * decisions.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (!FeatureSwitches.clansEnabled())
            return;
        if (GlobalPvpDrops.shouldBypassClanDrops(e, plugin))
            return;

        Player p = e.getPlayer();
        ClanManager.Clan clan = clans.getClan(p);
        if (clan == null)
            return; // not in clan -> allow

        // Trimming keeps leading and trailing spaces from affecting both the command match and the
        // argument split.
        String msg = e.getMessage().trim();

        // ===== /pvp =====
        if (isCommand(msg, "pvp")) {
            // parts[0] is the command itself; any argument other than on or off leaves the event
            // untouched for the core command.
            String[] parts = msg.split("\\s+");
            boolean isToggleWithArg = parts.length > 1 &&
                    (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off"));
            boolean isQuery = parts.length == 1;

            // Plain toggle or explicit on/off
            if (isQuery || isToggleWithArg) {
                // Without the permission, the event is not cancelled, so the core command produces
                // its own response.
                if (!p.hasPermission("opvp.pvp"))
                    return;

                // In a clan without autonomy the change is always refused, before any cooldown or
                // combat check.
                if (!clan.isPvpAutonomy()) {
                    e.setCancelled(true);
                    msg(p, "🔒", pl()
                            ? "Twój klan kontroluje PVP. Nie możesz zmienić tego ustawienia."
                            : "Your clan controls PVP. You cannot change this setting.");
                    return;
                }
                // The command is only taken over when the clan cooldown is strictly longer than
                // the server default. With a server value of 30, a clan value of 0 or 30 passes
                // through to the core command, while 120 is handled here.
                if (clan.getPvpCooldown() <= serverPvp())
                    return;

                long rem = remain(pvpUntil, p);
                if (rem > 0) {
                    e.setCancelled(true);
                    msg(p, "⏳", pl()
                            ? ConcatCompat.c71(secs(rem))
                            : ConcatCompat.c72(secs(rem)));
                    return;
                }

                // A bare /pvp flips the current state; an explicit argument sets it directly.
                boolean desired = isQuery ? !plugin.getDataManager().isPvpEnabled(p)
                        : parts[1].equalsIgnoreCase("on");

                if (plugin.getCombatListener().isInCombat(p)) {
                    e.setCancelled(true);
                    msg(p, "🛡", pl()
                            ? "Nie możesz zmienić PVP podczas trybu walki."
                            : "You cannot change PVP during Combat Mode.");
                    return;
                }

                // When the player already has the requested state, the event is cancelled and no
                // cooldown is started.
                if (plugin.getDataManager().isPvpEnabled(p) == desired) {
                    e.setCancelled(true);
                    msg(p, "🗡", pl()
                            ? ConcatCompat.c73(desired ? "WŁĄCZONE" : "WYŁĄCZONE")
                            : ConcatCompat.c74(desired ? "ON" : "OFF"));
                    return;
                }

                // Apply the change here and start the clan cooldown instead of the core command
                plugin.getDataManager().setPvpEnabled(p, desired);
                // The cooldown starts only after a real change; a clan cooldown of 120 seconds
                // sets the deadline to now plus 120000 ms.
                pvpUntil.put(p.getUniqueId(), System.currentTimeMillis() + clanPvp(clan) * 1000L);

                e.setCancelled(true);
                msg(p, "🗡", pl()
                        ? ConcatCompat.c75(desired ? "włączone" : "wyłączone")
                        : ConcatCompat.c76(desired ? "ON" : "OFF"));
                return;
            }
        }

        // ===== /pvpdrops =====
        if (isCommand(msg, "pvpdrops")) {
            String[] parts = msg.split("\\s+");
            boolean isToggleWithArg = parts.length > 1 &&
                    (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off"));

            // Only explicit on/off is intercepted.
            if (isToggleWithArg) {
                if (!p.hasPermission("opvp.pvpdrops"))
                    return;

                if (!clan.isPvpAutonomy()) {
                    e.setCancelled(true);
                    msg(p, "🔒", pl()
                            ? "Twój klan kontroluje PVPdrops. Nie możesz zmienić tego ustawienia."
                            : "Your clan controls PVP drops. You cannot change this setting.");
                    return;
                }
                // Same takeover rule as /pvp: a clan drops cooldown no longer than the server
                // default leaves the core command in charge.
                if (clan.getPvpDropsCooldown() <= serverDrops())
                    return;

                boolean desired = parts[1].equalsIgnoreCase("on");

                if (plugin.getCombatListener().isInCombat(p)) {
                    e.setCancelled(true);
                    msg(p, "🛡", pl()
                            ? "Nie możesz zmienić PVPdrops podczas trybu walki."
                            : "You cannot change PVP drops during Combat Mode.");
                    return;
                }

                // Turning drops off is blocked during the post-combat cooldown
                if (!desired) {
                    // This check runs before the clan cooldown, so a player under both sees the
                    // post-combat wait first.
                    long postRem = plugin.getPostCombatCooldowns().remaining(p);
                    if (postRem > 0) {
                        e.setCancelled(true);
                        msg(p, "⏳", pl()
                                ? ConcatCompat.c77(secs(postRem))
                                : ConcatCompat.c78(secs(postRem)));
                        return;
                    }
                }

                long rem = remain(dropsUntil, p);
                if (rem > 0) {
                    e.setCancelled(true);
                    msg(p, "⏳", pl()
                            ? ConcatCompat.c79(secs(rem))
                            : ConcatCompat.c80(secs(rem)));
                    return;
                }

                if (plugin.getDataManager().isPvpDropsEnabled(p) == desired) {
                    e.setCancelled(true);
                    msg(p, "📦", pl()
                            ? ConcatCompat.c81(desired ? "WŁĄCZONE" : "WYŁĄCZONE")
                            : ConcatCompat.c82(desired ? "ON" : "OFF"));
                    return;
                }

                plugin.getDataManager().setPvpDropsEnabled(p, desired);
                // The drops deadline is tracked separately from the PvP one, so the two cooldowns
                // never block each other.
                dropsUntil.put(p.getUniqueId(), System.currentTimeMillis() + clanDrops(clan) * 1000L);

                e.setCancelled(true);
                msg(p, "📦", pl()
                        ? ConcatCompat.c83(desired ? "włączone" : "wyłączone")
                        : ConcatCompat.c84(desired ? "ON" : "OFF"));
            }
        }
    }

    /**
     * Runs on every join for clans without autonomy, overwriting whatever the player had stored
     * with the clan's current values; members of autonomous clans keep their own settings.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!FeatureSwitches.clansEnabled())
            return;
        ClanManager.Clan clan = clans.getClan(e.getPlayer());
        if (clan == null)
            return;
        if (!clan.isPvpAutonomy()) {
            plugin.getDataManager().setPvpEnabled(e.getPlayer(), clan.isPvp());
            plugin.getDataManager().setPvpDropsEnabled(e.getPlayer(), clan.isPvpDrops());
        }
    }
}
