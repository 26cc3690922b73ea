// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerJoinEvent: only the members opvp calls.
package org.bukkit.event.player;

public class PlayerJoinEvent extends PlayerEvent {
}
