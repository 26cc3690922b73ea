/*
 * Builds the tab-completion list and the chat report for a clan info subcommand, reaching the
 * plugin's clan registry, main plugin, friendly-fire toggle and Bukkit entirely through reflection
 * on names. Both public entry points read the private fields "clans", "plugin" and "friendlyFire"
 * from the object passed in, then call public getters on what they return. Any reflective failure
 * is swallowed: tab completion falls back to an empty list, and info falls back to a generic
 * failure message. Language is chosen per call, with Polish text only when the plugin language
 * code is "pl".
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class ClanInfoUtil {
  private ClanInfoUtil() {}

  /**
   * Collects every clan name from the registry's all() collection and keeps only the names that
   * start with the typed prefix; a missing field, a missing method or a failed cast returns an
   * empty list instead.
   */
  public static List<String> tab(Object plugin, Object[] args) {
    try {
      Object clans = field(plugin, "clans");
      List<String> out = new ArrayList<String>();
      Collection<?> all = (Collection<?>) call(clans, "all", new Class<?>[0]);
      for (Object c : all) out.add(String.valueOf(call(c, "getName", new Class<?>[0])));

      // The prefix is the second argument, compared in lowercase under Locale.ROOT. For args
      // ["info","dr"], "Dragons" stays and "Knights" is removed. With one argument or none the
      // prefix is "", so every name stays.
      String prefix = args.length > 1 ? String.valueOf(args[1]) : "";
      out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)));
      return out;
    } catch (Exception e) {
      return Collections.emptyList();
    }
  }

  /**
   * Always returns true, so the caller never prints its own usage text. Exactly two arguments (the
   * subcommand and the clan name) are required before the clan is looked up.
   */
  public static boolean info(Object plugin, Object sender, String[] args) {
    try {
      Object plugin0 = field(plugin, "plugin");
      Object lang = call(plugin0, "getLanguage", new Class<?>[0]);
      String code = String.valueOf(call(lang, "getCode", new Class<?>[0]));
      boolean pl = code.equalsIgnoreCase("pl");

      if (args.length != 2) {
        send(sender, pl ? "§c[SERVER]: ✖ Użycie: /pvpclan info <nazwa klanu>" : "§c[SERVER]: ✖ Use /pvpclan info <clan name>");
        return true;
      }
      Object clans = field(plugin, "clans");
      Object clan = call(clans, "getClan", new Class<?>[]{String.class}, args[1]);
      if (clan == null) {
        send(sender, pl ? "§c[SERVER]: ✖ Ten klan nie istnieje." : "§c[SERVER]: ✖ That clan does not exist.");
        return true;
      }

      // The owner shows as the UUID string unless Bukkit can be loaded and the offline player has
      // a non-null name.
      Object ownerId = call(clan, "getOwner", new Class<?>[0]);
      String ownerName = String.valueOf(ownerId);
      try {
        Class<?> bukkitCls = Class.forName("org.bukkit.Bukkit");
        Object off = bukkitCls.getMethod("getOfflinePlayer", java.util.UUID.class).invoke(null, ownerId);
        Object n = off.getClass().getMethod("getName").invoke(off);
        if (n != null) ownerName = String.valueOf(n);
      } catch (Exception ignored) {}

      // These casts unbox; a null result throws, and the outer catch then sends the failure
      // message.
      boolean pvp = (Boolean) call(clan, "isPvp", new Class<?>[0]);
      boolean pvpDrops = (Boolean) call(clan, "isPvpDrops", new Class<?>[0]);
      boolean autonomy = (Boolean) call(clan, "isPvpAutonomy", new Class<?>[0]);
      Object allies = field(plugin, "friendlyFire");
      // The parameter type is loaded by name, so this works only while the nested class keeps the
      // name ClanManager$Clan.
      boolean ff = (Boolean) call(allies, "isEnabled", new Class<?>[]{Class.forName("me.evrilor.opvp.ClanManager$Clan")}, clan);
      Set<?> members = (Set<?>) call(clan, "getMembers", new Class<?>[0]);

      long pvpCd = ((Number) call(clan, "getPvpCooldown", new Class<?>[0])).longValue();
      long dropsCd = ((Number) call(clan, "getPvpDropsCooldown", new Class<?>[0])).longValue();

      // A clan cooldown of zero or less means none is set, so the config value is used. For
      // example, 0 with no config entry shows 30s for PvP and 60s for drops.
      if (pvpCd <= 0) pvpCd = ((Number) callConfig(plugin0, "cooldowns.pvp-change-seconds", 30L)).longValue();
      if (dropsCd <= 0) dropsCd = ((Number) callConfig(plugin0, "cooldowns.pvpdrops-change-seconds", 60L)).longValue();

      StringBuilder sb = new StringBuilder();
      sb.append("§6[SERVER]: 🛡 ").append(pl ? "Szczegóły:" : "Details of:").append('\n');
      sb.append("§6⚔ ─────").append(" [ ").append(String.valueOf(call(clan, "getName", new Class<?>[0]))).append(" ] ").append("───── ⚔").append('\n');
      sb.append("§6👑 ").append(pl ? "Właściciel: " : "Owner: ").append(ownerName).append('\n');
      sb.append("§6👥 ").append(pl ? "Członkowie: " : "Members: ").append(members.size()).append('\n');
      sb.append("§6🗡 PvP: ").append(onoff(pvp, pl)).append('\n');
      sb.append("§6💰 ").append(pl ? "PvP Dropy: " : "PvP Drops: ").append(onoff(pvpDrops, pl)).append('\n');
      sb.append("§6🔥 Friendly Fire: ").append(onoff(ff, pl)).append('\n');
      sb.append("§6🛡 ").append(pl ? "Autonomia: " : "Autonomy: ").append(onoff(autonomy, pl)).append('\n');
      sb.append("§6⏱ ").append(pl ? "Cooldown PvP: " : "PvP cooldown: ").append(pvpCd).append("s\n");
      sb.append("§6⏱ ").append(pl ? "Cooldown PvP Dropy: " : "PvP Drops cooldown: ").append(dropsCd).append("s\n\n");
      sb.append("§6").append(pl ? "Członkowie:" : "Members:");

      for (Object uuid : members) {
        String name = null;
        try {
          Class<?> bukkitCls = Class.forName("org.bukkit.Bukkit");
          Object off = bukkitCls.getMethod("getOfflinePlayer", java.util.UUID.class).invoke(null, uuid);
          Object n = off.getClass().getMethod("getName").invoke(off);
          if (n != null) name = String.valueOf(n);
        } catch (Exception ignored) {}
        if (name == null) name = String.valueOf(uuid);
        sb.append("\n§f- ").append(name);
      }

      send(sender, sb.toString());
      return true;
    } catch (Exception e) {
      // The failure message is sent inside its own try, so a sender without sendMessage cannot
      // make this method throw.
      try { send(sender, "§c[SERVER]: ✖ Failed to display clan information."); } catch (Exception ignored) {}
      return true;
    }
  }

  private static Object callConfig(Object plugin, String path, long def) throws Exception {
    Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
    return cfg.getClass().getMethod("getLong", String.class, long.class).invoke(cfg, path, def);
  }

  private static String onoff(boolean v, boolean pl) {
    if (v) return pl ? "włączone" : "on";
    return pl ? "wyłączone" : "off";
  }

  private static void send(Object sender, String msg) throws Exception {
    Method m = sender.getClass().getMethod("sendMessage", String.class);
    m.invoke(sender, msg);
  }

  /**
   * getDeclaredField looks only at the runtime class itself, so fields declared in a superclass
   * are not found. setAccessible lets the private field be read.
   */
  private static Object field(Object target, String name) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  /**
   * getMethod finds only public methods, including inherited ones, that match the given parameter
   * types exactly.
   */
  private static Object call(Object target, String name, Class<?>[] params, Object... args) throws Exception {
    Method m = target.getClass().getMethod(name, params);
    return m.invoke(target, args);
  }
}
