// Stand-in for the Bukkit API type org.bukkit.plugin.Plugin: only the members opvp calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    Logger getLogger();
}
