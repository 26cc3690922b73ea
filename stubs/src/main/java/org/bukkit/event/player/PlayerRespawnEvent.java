// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerRespawnEvent: only the members opvp calls.
package org.bukkit.event.player;

public class PlayerRespawnEvent extends PlayerEvent {
}
