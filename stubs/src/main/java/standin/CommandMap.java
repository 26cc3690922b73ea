// Stand-in server (not an API type): the command map; opvp reaches knownCommands by reflection to add /clan.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.command.Command;

public final class CommandMap {
    /** Lower-case label (name, alias, or "plugin:label") to its command. */
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    Command getCommand(String label) { return knownCommands.get(label.toLowerCase(java.util.Locale.ROOT)); }

    void register(String prefix, String label, Command command, boolean alias) {
        String key = label.toLowerCase(java.util.Locale.ROOT);
        if (!alias || !knownCommands.containsKey(key)) knownCommands.put(key, command);
        knownCommands.put(prefix + ":" + key, command);
    }
}
