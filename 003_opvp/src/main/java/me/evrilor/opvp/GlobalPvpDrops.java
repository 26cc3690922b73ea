/*
 * Gates global PvP drops on one config flag and picks the notice shown when they are off. The flag
 * reads as on when the plugin is null or the key is missing.
 */
package me.evrilor.opvp;

import java.util.Locale;

public final class GlobalPvpDrops
{
    public static boolean isEnabled(OpvpPlugin plugin)
    {
        return plugin == null || plugin.getConfig().getBoolean("commands.EnableGlobalPVPDrops", true);
    }

    public static boolean isPolish(OpvpPlugin plugin)
    {
        // Any Throwable from the language lookup is swallowed and read as false.
        try
        {
            return plugin != null
                    && plugin.getLanguage() != null
                    && "".equalsIgnoreCase(plugin.getLanguage().getCode());
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    // Reads the command text via reflection and matches it against the blocked labels.
    public static boolean shouldBypassClanDrops(Object command, OpvpPlugin plugin)
    {
        // While drops are enabled this always returns false, so label matching runs only when the
        // flag is off.
        if (isEnabled(plugin) || command == null)
            return false;

        try
        {
            Object rawMessage = command.getClass().getMethod("getMessage").invoke(command);
            if (!(rawMessage instanceof String))
                return false;

            // Example: " /ChangePvpDrops on" becomes "changepvpdrops on"; its label before the
            // first space is "changepvpdrops", so the result is true.
            String message = ((String) rawMessage).trim().toLowerCase(Locale.ROOT);
            if (message.startsWith("/"))
                message = message.substring(1);

            int spaceIndex = message.indexOf(' ');
            String label = spaceIndex < 0 ? message : message.substring(0, spaceIndex);
            return "".equals(label) || "changepvpdrops".equals(label);
        }
        catch (ReflectiveOperationException ignored)
        {
            // This also covers exceptions thrown inside getMessage, which arrive wrapped in a
            // reflective exception.
            return false;
        }
    }

    public static String disabledMessage(OpvpPlugin plugin)
    {
        return isPolish(plugin)
                ? "§c[SERVER]: Globalny system wypadania przedmiotów w PvP jest wyłączony przez administratora."
                : "§c[SERVER]: Global PvP drops are disabled by the server administrator.";
    }
}
