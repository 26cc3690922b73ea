// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityDeathEvent: only the members opvp calls.
package org.bukkit.event.entity;

public class EntityDeathEvent extends EntityEvent {
}
