// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerQuitEvent: only the members opvp calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
