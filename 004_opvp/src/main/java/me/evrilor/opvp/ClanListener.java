/*
 * Intercepts /pvp and /pvpdrops from players who belong to a clan and applies clan rules before
 * the plugin's normal command handling. A clan without autonomy blocks both commands and, on join,
 * forces each member's PvP and drop settings to the clan's values. A clan with autonomy and a
 * cooldown longer than the server's gets its own per-player change cooldown, tracked in two
 * in-memory maps. When the listener handles a command it cancels the event and replies directly;
 * otherwise it returns without cancelling, so the normal command runs.
 */
package me.evrilor.opvp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class ClanListener implements Listener {

  private final OpvpPlugin plugin;
  private final ClanManager clans;

  /**
   * Both maps hold, per player UUID, the epoch-millisecond time until which changes stay locked.
   * They are written only after a successful change made by this listener.
   */
  private final Map<UUID, Long> pvpUntil = new HashMap<UUID, Long>();
  private final Map<UUID, Long> dropsUntil = new HashMap<UUID, Long>();

  public ClanListener(OpvpPlugin plugin, ClanManager clans) {
    this.plugin = plugin;
    this.clans = clans;
  }

  private boolean pl() {
    return "pl".equalsIgnoreCase(plugin.getLanguage().getCode());
  }

  private void msg(Player p, String emoji, String text) {
    p.sendMessage("[SERVER]: " + emoji + " " + text);
  }

  /**
   * Rounds up to whole seconds: 1500 ms gives "2", 1 ms gives "1" and 0 gives "0".
   */
  private String secs(long ms) {
    double s = ms / 1000.0;
    long up = (long) Math.ceil(s);
    return Long.toString(up);
  }

  /**
   * A player with no entry defaults to 0, so the result is clamped to zero instead of going
   * negative.
   */
  private long remain(Map<UUID, Long> map, Player p) {
    long until = map.getOrDefault(p.getUniqueId(), 0L);
    long left = until - System.currentTimeMillis();
    return left > 0 ? left : 0;
  }

  private long serverPvp() {
    return plugin.getConfig().getLong("cooldowns.pvp-change-seconds", 30);
  }

  private long serverDrops() {
    return plugin.getConfig().getLong("cooldowns.pvpdrops-change-seconds", 60);
  }

  /**
   * A clan value of zero or less falls back to the server config.
   */
  private long clanPvp(ClanManager.Clan clan) {
    return clan.getPvpCooldown() > 0 ? clan.getPvpCooldown() : serverPvp();
  }

  private long clanDrops(ClanManager.Clan clan) {
    return clan.getPvpDropsCooldown() > 0 ? clan.getPvpDropsCooldown() : serverDrops();
  }

  /**
   * Matches the bare command or the command followed by a space, ignoring case. So "/PVP on"
   * matches "pvp", but "/pvpdrops on" does not, because 'd' follows.
   */
  private boolean isCommand(String msg, String cmd) {
    if (msg.equalsIgnoreCase("/" + cmd)) return true;
    return msg.toLowerCase(java.util.Locale.ROOT).startsWith("/" + cmd.toLowerCase(java.util.Locale.ROOT) + " ");
  }

  /**
   * HIGH priority runs this after lower-priority listeners. Cancelling the preprocess event keeps
   * Bukkit from dispatching the command.
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onCommand(PlayerCommandPreprocessEvent e) {
    if (!FeatureSwitches.clansEnabled()) return;
    if (GlobalPvpDrops.shouldBypassClanDrops(e, plugin)) return;
    Player p = e.getPlayer();
    ClanManager.Clan clan = clans.getClan(p);
    if (clan == null) return;

    String msg = e.getMessage().trim();

    if (isCommand(msg, "pvp")) {
      // A bare "/pvp" is a toggle and "/pvp on|off" is explicit. Any other argument, such as "/pvp
      // status", returns uncancelled to the normal handler.
      String[] parts = msg.split("\\s+");
      boolean alias = parts.length == 1;
      boolean explicit = parts.length > 1 && (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off"));
      if (!alias && !explicit) return;

      if (!p.hasPermission("opvp.pvp")) return;
      if (!clan.isPvpAutonomy()) {
        e.setCancelled(true);
        msg(p, "🔒", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
            ? "Twój klan kontroluje PVP. Nie możesz zmienić tego ustawienia."
            : "Your clan controls PVP. You cannot change this setting.");
        return;
      }

      // The clan rule applies only when the clan cooldown is strictly longer than the server's.
      // With server 30 and clan 30, or clan 0, the command passes through untouched.
      long serverCd = serverPvp();
      long cd = clan.getPvpCooldown();
      if (cd <= serverCd) return;

      long left = remain(pvpUntil, p);
      if (left > 0) {
        e.setCancelled(true);
        msg(p, "⏳", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
            ? "Zmiana PVP jest zablokowana jeszcze przez " + secs(left) + " s."
            : "You cannot change PVP for another " + secs(left) + "s.");
        return;
      }

      boolean enable;
      if (alias) {
        enable = !plugin.getDataManager().isPvpEnabled(p);
      } else {
        enable = parts[1].equalsIgnoreCase("on");
      }

      // The combat check and the already-in-that-state check both run before anything is stored,
      // so neither uses up the cooldown.
      if (plugin.getCombatListener().isInCombat(p)) {
        e.setCancelled(true);
        msg(p, "🛡", "pl".equalsIgnoreCase(plugin.getLanguage().getCode()) ? "Nie możesz zmienić PVP podczas trybu walki." : "You cannot change PVP during Combat Mode.");
        return;
      }

      boolean before = plugin.getDataManager().isPvpEnabled(p);
      if (before == enable) {
        e.setCancelled(true);
        msg(p, "🗡", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
            ? "PVP jest już " + (enable ? "WŁĄCZONE" : "WYŁĄCZONE") + "."
            : "PVP is already " + (enable ? "ON" : "OFF") + ".");
        return;
      }

      plugin.getDataManager().setPvpEnabled(p, enable);
      // The lock starts only after a real change; clanPvp is in seconds, hence the factor of 1000.
      pvpUntil.put(p.getUniqueId(), System.currentTimeMillis() + clanPvp(clan) * 1000L);
      e.setCancelled(true);
      msg(p, "🗡", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
          ? "PVP " + (enable ? "włączone" : "wyłączone") + "."
          : "PVP turned " + (enable ? "ON" : "OFF") + ".");
      return;
    }

    if (isCommand(msg, "pvpdrops")) {
      String[] parts = msg.split("\\s+");
      if (parts.length <= 1 || !(parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off"))) return;

      if (!p.hasPermission("opvp.pvpdrops")) return;
      if (!clan.isPvpAutonomy()) {
        e.setCancelled(true);
        msg(p, "🔒", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
            ? "Twój klan kontroluje PVPdrops. Nie możesz zmienić tego ustawienia."
            : "Your clan controls PVP drops. You cannot change this setting.");
        return;
      }

      long serverCd = serverDrops();
      long cd = clan.getPvpDropsCooldown();
      if (cd <= serverCd) return;

      boolean enable = parts[1].equalsIgnoreCase("on");

      if (plugin.getCombatListener().isInCombat(p)) {
        e.setCancelled(true);
        msg(p, "🛡", "pl".equalsIgnoreCase(plugin.getLanguage().getCode()) ? "Nie możesz zmienić PVPdrops podczas trybu walki." : "You cannot change PVP drops during Combat Mode.");
        return;
      }

      // Turning drops off is also refused while the post-combat cooldown runs, which is checked
      // before the clan's own change cooldown. Turning drops on skips this check.
      if (!enable) {
        long leftCombat = plugin.getPostCombatCooldowns().remaining(p);
        if (leftCombat > 0) {
          e.setCancelled(true);
          msg(p, "⏳", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
              ? "Nie możesz wyłączyć PVPdrops jeszcze przez " + secs(leftCombat) + " s po walce."
              : "You cannot disable PVP drops for another " + secs(leftCombat) + "s after combat.");
          return;
        }
      }
      long left = remain(dropsUntil, p);
      if (left > 0) {
        e.setCancelled(true);
        msg(p, "⏳", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
            ? "Zmiana PVPdrops jest zablokowana jeszcze przez " + secs(left) + " s."
            : "You cannot change PVP drops for another " + secs(left) + "s.");
        return;
      }

      boolean before = plugin.getDataManager().isPvpDropsEnabled(p);
      if (before == enable) {
        e.setCancelled(true);
        msg(p, "📦", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
            ? "PVPdrops jest już " + (enable ? "WŁĄCZONE" : "WYŁĄCZONE") + "."
            : "PVP drops are already " + (enable ? "ON" : "OFF") + ".");
        return;
      }

      plugin.getDataManager().setPvpDropsEnabled(p, enable);
      // As with PvP, the lock is recorded only after the setting actually changes.
      dropsUntil.put(p.getUniqueId(), System.currentTimeMillis() + clanDrops(clan) * 1000L);
      e.setCancelled(true);
      msg(p, "📦", "pl".equalsIgnoreCase(plugin.getLanguage().getCode())
          ? "PVPdrops " + (enable ? "włączone" : "wyłączone") + "."
          : "PVP drops turned " + (enable ? "ON" : "OFF") + ".");
      return;
    }
  }

  /**
   * Only members of a clan without autonomy are synced; members of autonomous clans keep their
   * stored settings.
   */
  @EventHandler
  public void onJoin(PlayerJoinEvent e) {
    if (!FeatureSwitches.clansEnabled()) return;
    ClanManager.Clan clan = clans.getClan(e.getPlayer());
    if (clan == null) return;
    if (!clan.isPvpAutonomy()) {
      plugin.getDataManager().setPvpEnabled(e.getPlayer(), clan.isPvp());
      plugin.getDataManager().setPvpDropsEnabled(e.getPlayer(), clan.isPvpDrops());
    }
  }
}
