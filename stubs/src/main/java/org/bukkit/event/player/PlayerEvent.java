// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerEvent: only the members opvp calls.
package org.bukkit.event.player;

public abstract class PlayerEvent extends org.bukkit.event.Event {
}
