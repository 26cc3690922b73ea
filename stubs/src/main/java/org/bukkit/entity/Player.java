// Stand-in for the Bukkit API type org.bukkit.entity.Player: only the members opvp calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
public interface Player extends OfflinePlayer, CommandSender, Entity, net.kyori.adventure.audience.Audience {
}
