/*
 * Reads clan data and shows it for the /pvpclan info command, reaching the plugin entirely through
 * reflection by member name. tab lists all clan names and keeps those that start with the typed
 * prefix. info picks Polish or English from the plugin's language code and looks the clan up by
 * name. It then resolves owner and member names through Bukkit offline players, replaces
 * non-positive clan cooldowns with config defaults, and sends one multi-line message. The main
 * object must declare fields named clans, plugin and friendlyFire; any reflective failure gives an
 * empty completion list or a generic error message.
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

    /**
     * Tab completion of clan names for /pvpclan info; args[1] is the typed prefix.
     */
    public static List<String> tab(Object main, Object[] args) {
        // Every clan name is collected first, then filtered case-insensitively, so prefix "ab"
        // keeps both "Abyss" and "ABC"; with no args[1] the prefix is empty and every name stays.
        try {
            Object clans = field(main, "clans");
            List<String> out = new ArrayList<>();
            Object all = call(clans, "all", new Class[0]);
            // The result of all() is assumed to be a Collection; anything else throws, and the
            // catch below turns that into an empty list.
            for (Object clan : (Collection<?>) all) {
                out.add(String.valueOf(call(clan, "getName", new Class[0])));
            }

            String prefix = (args.length > 1) ? String.valueOf(args[1]) : "";
            String p = prefix.toLowerCase(Locale.ROOT);
            // Locale.ROOT keeps the case mapping independent of the server locale, for example the
            // Turkish dotted and dotless i.
            out.removeIf(name -> !name.toLowerCase(Locale.ROOT).startsWith(p));
            return out;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Executes /pvpclan info <clan name>
     */
    public static boolean info(Object main, Object sender, String[] args) {
        try {
            Object plugin = field(main, "plugin");
            Object lang = call(plugin, "getLanguage", new Class[0]);
            String code = String.valueOf(call(lang, "getCode", new Class[0]));
            // Only a language code equal to "pl", ignoring case, selects Polish; every other code
            // falls back to English.
            boolean pl = code.equalsIgnoreCase("pl");

            // args[0] is the subcommand itself, so exactly one more token is required, and a name
            // containing spaces is rejected with the usage message.
            if (args.length != 2) {
                send(sender, pl
                        ? "\u00a7c[SERVER]: \u2716 U\u017cycie: /pvpclan info <nazwa klanu>"
                        : "\u00a7c[SERVER]: \u2716 Use /pvpclan info <clan name>");
                return true;
            }

            Object clans = field(main, "clans");
            Object clan = call(clans, "getClan", new Class[] { String.class }, args[1]);
            if (clan == null) {
                send(sender, pl
                        ? "\u00a7c[SERVER]: \u2716 Ten klan nie istnieje."
                        : "\u00a7c[SERVER]: \u2716 That clan does not exist.");
                return true;
            }

            // owner name
            String ownerName = String.valueOf(call(clan, "getOwner", new Class[0]));
            try {
                Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                Method getOfflinePlayer = bukkit.getMethod("getOfflinePlayer", UUID.class);
                // getOfflinePlayer is looked up with a UUID parameter, so a non-UUID owner makes
                // invoke throw; the inner catch confines that failure to the name, keeping the
                // fallback.
                Object op = getOfflinePlayer.invoke(null, call(clan, "getOwner", new Class[0]));
                Object n = op.getClass().getMethod("getName").invoke(op);
                if (n != null) ownerName = String.valueOf(n);
            } catch (Exception ignored) {
            }

            // These unboxing casts throw if a getter returns null, and the outer catch then
            // reports the generic failure.
            boolean allowPvp = (Boolean) call(clan, "isPvp", new Class[0]);
            boolean allowPvpDrops = (Boolean) call(clan, "isPvpDrops", new Class[0]);
            boolean autonomy = (Boolean) call(clan, "isPvpAutonomy", new Class[0]);

            // getMethod needs the exact declared parameter type, so isEnabled is looked up by the
            // nested Clan class loaded by name rather than by the runtime class of clan.
            boolean ff = (Boolean) call(
                    field(main, "friendlyFire"),
                    "isEnabled",
                    new Class[] { Class.forName("me.evrilor.opvp.ClanManager$Clan") },
                    clan);

            Set<?> members = (Set<?>) call(clan, "getMembers", new Class[0]);

            long pvpCd = ((Number) call(clan, "getPvpCooldown", new Class[0])).longValue();
            long dropsCd = ((Number) call(clan, "getPvpDropsCooldown", new Class[0])).longValue();

            // A zero or negative clan cooldown means the server default applies, the same rule
            // ClanListener.clanPvp and clanDrops use. For example, a clan value of 0 with no
            // config entry shows "30s".
            if (pvpCd <= 0L) {
                pvpCd = ((Number) callConfig(plugin, "cooldowns.pvp-change-seconds", 30L)).longValue();
            }
            if (dropsCd <= 0L) {
                dropsCd = ((Number) callConfig(plugin, "cooldowns.pvpdrops-change-seconds", 60L)).longValue();
            }

            StringBuilder sb = new StringBuilder();
            sb.append("\u00a76[SERVER]: \ud83d\udee1 ")
                    .append(pl ? "Szczeg\u00f3\u0142y:" : "Details of:").append('\n');
            sb.append("\u00a76\u2694 \u2500\u2500\u2500\u2500\u2500 [ ")
                    .append(String.valueOf(call(clan, "getName", new Class[0])))
                    .append(" ] \u2500\u2500\u2500\u2500\u2500 \u2694\n");

            sb.append("\u00a76\ud83d\udc51 ").append(pl ? "W\u0142a\u015bciciel: " : "Owner: ")
                    .append(ownerName).append('\n');
            sb.append("\u00a76\ud83d\udc65 ").append(pl ? "Cz\u0142onkowie: " : "Members: ")
                    .append(members.size()).append('\n');

            sb.append("\u00a76\ud83d\udde1 PvP: ").append(onoff(allowPvp, pl)).append('\n');
            sb.append("\u00a76\ud83d\udcb0 ").append(pl ? "PvP Dropy: " : "PvP Drops: ")
                    .append(onoff(allowPvpDrops, pl)).append('\n');
            sb.append("\u00a76\ud83d\udd25 Friendly Fire: ").append(onoff(ff, pl)).append('\n');
            sb.append("\u00a76\ud83d\udee1 ").append(pl ? "Autonomia: " : "Autonomy: ")
                    .append(onoff(autonomy, pl)).append('\n');

            sb.append("\u00a76\u23f1 ").append(pl ? "Cooldown PvP: " : "PvP cooldown: ")
                    .append(pvpCd).append("s\n");
            sb.append("\u00a76\u23f1 ").append(pl ? "Cooldown PvP Dropy: " : "PvP Drops cooldown: ")
                    .append(dropsCd).append("s\n");
            sb.append('\n');
            sb.append("\u00a76").append(pl ? "Cz\u0142onkowie:" : "Members:");

            // Each member is resolved separately, so one unresolvable entry only falls back to its
            // own UUID text and does not abort the list.
            for (Object uuid : members) {
                String n = null;
                try {
                    Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                    Method getOfflinePlayer = bukkit.getMethod("getOfflinePlayer", UUID.class);
                    Object op = getOfflinePlayer.invoke(null, uuid);
                    Object nn = op.getClass().getMethod("getName").invoke(op);
                    if (nn != null) n = String.valueOf(nn);
                } catch (Exception ignored) {
                }

                if (n == null) n = String.valueOf(uuid); // fallback to the UUID
                sb.append("\n\u00a7f- ").append(n);
            }

            send(sender, sb.toString());
            return true;
        } catch (Exception e) {
            // Do not crash the server because of command
            try {
                // Sending can itself fail, for example when the sender lacks a sendMessage(String)
                // method, so it has its own catch; info returns true on every path.
                send(sender, "\u00a7c[SERVER]: \u2716 Failed to display clan information.");
            } catch (Exception ignored) {
            }
            return true;
        }
    }

    /**
     * Calls getConfig() and then getLong(path, def) reflectively, so the default is returned when
     * the path is absent; the result is a boxed Long, which callers cast to Number.
     */
    public static Object callConfig(Object plugin, String path, long def) throws Exception {
        Object config = plugin.getClass().getMethod("getConfig").invoke(plugin);
        Method getLong = config.getClass().getMethod("getLong", String.class, long.class);
        return getLong.invoke(config, path, def);
    }

    public static String onoff(boolean on, boolean pl) {
        return on ? (pl ? "w\u0142\u0105czone" : "on") : (pl ? "wy\u0142\u0105czone" : "off");
    }

    /**
     * getMethod only finds public methods, resolved on the sender's runtime class.
     */
    public static void send(Object sender, String msg) throws Exception {
        // CommandSender#sendMessage(String)
        Method sendMessage = sender.getClass().getMethod("sendMessage", String.class);
        sendMessage.invoke(sender, msg);
    }

    /**
     * getDeclaredField only searches the target's own class, not its superclasses, so the field
     * must be declared directly there; setAccessible allows reading private fields.
     */
    public static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The parameter types must match the declaration exactly; primitive arguments are boxed by the
     * varargs array and unboxed by invoke.
     */
    public static Object call(Object target, String name, Class<?>[] paramTypes, Object... args) throws Exception {
        Method m = target.getClass().getMethod(name, paramTypes);
        return m.invoke(target, args);
    }
}
