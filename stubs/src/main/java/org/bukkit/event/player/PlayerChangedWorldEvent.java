// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerChangedWorldEvent: only the members opvp calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
