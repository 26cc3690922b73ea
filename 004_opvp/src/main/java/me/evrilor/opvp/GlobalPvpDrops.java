/*
 * Reads the global PvP drops switch and the language from an OpvpPlugin and builds the localized
 * disabled message. It also decides whether a command-like object's message names pvpdrops or
 * changepvpdrops while drops are off.
 */
package me.evrilor.opvp;

import java.util.Locale;

/** Global runtime switch for all custom PvP drop commands and rivalry drop rules. */
public final class GlobalPvpDrops {
    private GlobalPvpDrops() {
    }

    public static boolean isEnabled(OpvpPlugin plugin) {
        // A null plugin counts as enabled, and a missing key defaults to true.
        return plugin == null || plugin.getConfig().getBoolean("commands.EnableGlobalPVPDrops", true);
    }

    public static boolean isPolish(OpvpPlugin plugin) {
        try {
            return plugin != null && plugin.getLanguage() != null
                    && "pl".equalsIgnoreCase(plugin.getLanguage().getCode());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true when global PvP drops are disabled and the target's message
     * is a /pvpdrops or /changepvpdrops command.
     */
    public static boolean shouldBypassClanDrops(Object target, OpvpPlugin plugin) {
        // Returns false whenever drops are enabled, regardless of the message.
        if (isEnabled(plugin) || target == null) return false;
        try {
            // The message is read through a public getMessage found by reflection, so any object
            // exposing one works.
            Object message = target.getClass().getMethod("getMessage").invoke(target);
            if (!(message instanceof String)) return false;
            String text = ((String) message).trim().toLowerCase(Locale.ROOT);
            // Example: "  /PvPDrops set x" becomes "pvpdrops set x", then the label "pvpdrops", so
            // this returns true. "/pvpdropsx" gives the label "pvpdropsx", so it returns false.
            if (text.startsWith("/")) text = text.substring(1);
            int firstSpace = text.indexOf(' ');
            String label = firstSpace < 0 ? text : text.substring(0, firstSpace);
            return "pvpdrops".equals(label) || "changepvpdrops".equals(label);
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    public static String disabledMessage(OpvpPlugin plugin) {
        return isPolish(plugin)
                ? "§c[SERVER]: 📦 Globalny system wypadania przedmiotów w PvP jest wyłączony przez administratora."
                : "§c[SERVER]: 📦 Global PvP drops are disabled by the server administrator.";
    }
}
