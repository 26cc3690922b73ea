// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerJoinEvent: only the members opvp calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
