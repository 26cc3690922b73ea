// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerCommandPreprocessEvent: only the members opvp calls.
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
}
