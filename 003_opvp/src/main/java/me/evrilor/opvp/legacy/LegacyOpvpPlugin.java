/*
 * Writes the default config while the plugin loads, then, after the base enable, binds the
 * opvphelp command to one handler that serves both execution and tab completion.
 */
package me.evrilor.opvp.legacy;

import me.evrilor.opvp.OpvpHelpCommand;
import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.command.PluginCommand;

/**
 * Creates the default config on load and installs {@code /opvphelp} on enable.
 */
public class LegacyOpvpPlugin extends OpvpPlugin {
    @Override
    public void onLoad() {
        try {
            saveDefaultConfig();
        } catch (Throwable throwable) {
            getLogger().warning("Could not create opvp config during onLoad: "
                    + throwable.getMessage());
        }
    }

    @Override
    public void onEnable() {
        super.onEnable();
        installHelpCommand();
    }

    private void installHelpCommand() {
        PluginCommand command = getCommand("opvphelp");
        // getCommand returns null when the command is not declared for this plugin; enabling then
        // continues without help.
        if (command == null) {
            getLogger().warning("Unable to install /opvphelp: command is unavailable.");
            return;
        }
        OpvpHelpCommand helpCommand = new OpvpHelpCommand(this);
        command.setExecutor(helpCommand);
        command.setTabCompleter(helpCommand);
    }
}
