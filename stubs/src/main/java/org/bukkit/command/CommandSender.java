// Stand-in for the Bukkit/Paper API type org.bukkit.command.CommandSender: only the members opvp calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean isOp();
    boolean hasPermission(String permission);
}
