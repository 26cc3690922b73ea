// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerRespawnEvent: only the members opvp calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player respawnPlayer) {
        super(respawnPlayer);
    }
}
