// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerQuitEvent: only the members opvp calls.
package org.bukkit.event.player;

public class PlayerQuitEvent extends PlayerEvent {
}
