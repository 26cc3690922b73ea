// Stand-in for the Bukkit API type org.bukkit.event.entity.PlayerDeathEvent: only the members opvp calls.
package org.bukkit.event.entity;

public class PlayerDeathEvent extends EntityDeathEvent {
}
