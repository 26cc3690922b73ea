/*
 * Builds clan info text and clan name completions by reaching into the plugin's objects through
 * reflection rather than typed calls. info reads the holder's plugin, clans and friendlyFire
 * fields, looks the clan up by name, gathers its flags, cooldowns, owner and members, and sends
 * one multi-line message; tab lists clan names matching a prefix. Every step goes through the
 * field and call helpers, so a missing field or method throws and is caught: info then sends a
 * generic failure message and tab returns an empty list.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Displays detailed clan information for the /pvpclan info command.
 */
public final class ClanInfoUtil {

    @SuppressWarnings("unchecked")
    public static List<String> tab(Object plugin, Object[] args) {
        try {
            Object clans = field(plugin, "clans");
            List<String> names = new ArrayList<>();
            for (Object clan : (Collection<?>) call(clans, "all", new Class<?>[]{})) {
                names.add(String.valueOf(call(clan, "getName", new Class<?>[]{})));
            }
            final String prefix = args.length > 1 ? String.valueOf(args[1]) : "";
            names.removeIf(name -> !name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)));
            return names;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns true on every path, even after an exception, so Bukkit never shows the command's
     * usage.
     */
    public static boolean info(Object holder, Object sender, String[] args) {
        try {
            Object plugin = field(holder, "plugin");
            boolean pl = String.valueOf(call(call(plugin, "getLanguage", new Class<?>[]{}), "getCode", new Class<?>[]{})).equalsIgnoreCase("");
            // The clan name must be args[1] with exactly two arguments, so a name that arrives
            // split across more arguments gets the usage text.
            if (args.length != 2) {
                send(sender, pl ? "§c[SERVER]: Użycie: /pvpclan info <nazwa klanu>" : "§c[SERVER]: Use /pvpclan info <clan name>");
                return true;
            }
            Object clans = field(holder, "clans");
            Object clan = call(clans, "getClan", new Class<?>[]{String.class}, args[1]);
            if (clan == null) {
                send(sender, pl ? "§c[SERVER]: Ten klan nie istnieje." : "");
                return true;
            }

            // The owner's UUID string is the fallback; the reflective Bukkit lookup below replaces
            // it with the player's name when one is known, and any failure keeps the UUID.
            String ownerName = String.valueOf(call(clan, "getOwner", new Class<?>[]{}));
            try {
                Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                Object owner = bukkit.getMethod("getOfflinePlayer", UUID.class)
                        .invoke(null, call(clan, "getOwner", new Class<?>[]{}));
                Object name = owner.getClass().getMethod("getName").invoke(owner);
                if (name != null) ownerName = String.valueOf(name);
            } catch (Exception ignored) {
            }

            boolean pvp = (Boolean) call(clan, "", new Class<?>[]{});
            boolean drops = (Boolean) call(clan, "", new Class<?>[]{});
            boolean autonomy = (Boolean) call(clan, "isPvpAutonomy", new Class<?>[]{});
            // The Clan type is loaded by name because getMethod needs the exact parameter types of
            // isEnabled.
            boolean ff = (Boolean) call(field(holder, "friendlyFire"), "isEnabled", new Class<?>[]{Class.forName("me.evrilor.opvp.ClanManager$Clan")}, clan);
            Set<?> members = (Set<?>) call(clan, "getMembers", new Class<?>[]{});

            long pvpCd = ((Number) call(clan, "getPvpCooldown", new Class<?>[]{})).longValue();
            long dropsCd = ((Number) call(clan, "getPvpDropsCooldown", new Class<?>[]{})).longValue();
            // A clan cooldown of zero or less falls back to the config value, whose defaults are
            // 30 for PvP and 60 for drops.
            if (pvpCd <= 0L) pvpCd = ((Number) callConfig(plugin, "cooldowns.pvp-change-seconds", 30L)).longValue();
            if (dropsCd <= 0L) dropsCd = ((Number) callConfig(plugin, "cooldowns.pvpdrops-change-seconds", 60L)).longValue();

            StringBuilder sb = new StringBuilder();
            sb.append("§6[SERVER]: ").append(pl ? "" : "Details of:").append('\n');
            sb.append("").append(String.valueOf(call(clan, "getName", new Class<?>[]{}))).append("");
            sb.append("").append(pl ? "Właściciel: " : "").append(ownerName).append('\n');
            sb.append("").append(pl ? "Członkowie: " : "").append(members.size()).append('\n');
            sb.append("").append(onoff(pvp, pl)).append('\n');
            sb.append("").append(pl ? "PvP Dropy: " : "PvP Drops: ").append(onoff(drops, pl)).append('\n');
            sb.append("§6 Friendly Fire: ").append(onoff(ff, pl)).append('\n');
            sb.append("").append(pl ? "Autonomia: " : "Autonomy: ").append(onoff(autonomy, pl)).append('\n');
            sb.append("").append(pl ? "Cooldown PvP: " : "PvP cooldown: ").append(pvpCd).append("");
            sb.append("").append(pl ? "Cooldown PvP Dropy: " : "PvP Drops cooldown: ").append(dropsCd).append("");
            sb.append("").append(pl ? "Członkowie:" : "");
            // Members are listed by name where Bukkit knows one, otherwise by UUID string, in the
            // set's iteration order.
            for (Object member : members) {
                String name = null;
                try {
                    Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                    Object player = bukkit.getMethod("getOfflinePlayer", UUID.class).invoke(null, member);
                    Object pname = player.getClass().getMethod("getName").invoke(player);
                    if (pname != null) name = String.valueOf(pname);
                } catch (Exception ignored) {
                }
                if (name == null) name = String.valueOf(member);
                sb.append("").append(name);
            }
            send(sender, sb.toString());
        } catch (Exception e) {
            // Sending the failure text is guarded too, so a sender that cannot be cast still
            // leaves the method returning normally.
            try {
                send(sender, "§c[SERVER]: Failed to display clan information.");
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Calls getConfig().getLong(path, def) reflectively, so the plugin's type need not be known
     * here.
     */
    public static Object callConfig(Object plugin, String path, long def) throws Exception {
        Object config = plugin.getClass().getMethod("getConfig").invoke(plugin);
        return config.getClass().getMethod("getLong", String.class, long.class).invoke(config, path, def);
    }

    public static String onoff(boolean enabled, boolean pl) {
        return enabled ? (pl ? "" : "") : (pl ? "" : "off");
    }

    public static void send(Object sender, String text) throws Exception {
        // Throws ClassCastException when sender is not a CommandSender; callers catch it.
        org.bukkit.command.CommandSender commandSender = (org.bukkit.command.CommandSender) sender;
        me.evrilor.opvp.rewards.OpvpMessages.send(commandSender, text);
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not inherited ones, and
     * makes private fields accessible.
     */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Finds only public methods, inherited ones included, whose parameter types match exactly; an
     * exception thrown by the invoked method arrives wrapped in InvocationTargetException.
     */
    public static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        return owner.getClass().getMethod(name, types).invoke(owner, args);
    }
}
