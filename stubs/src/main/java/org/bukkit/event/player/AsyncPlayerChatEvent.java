// Stand-in for the Bukkit API type org.bukkit.event.player.AsyncPlayerChatEvent: only the members opvp calls.
package org.bukkit.event.player;

public class AsyncPlayerChatEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
}
