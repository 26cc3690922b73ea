// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerChangedWorldEvent: only the members opvp calls.
package org.bukkit.event.player;

public class PlayerChangedWorldEvent extends PlayerEvent {
}
