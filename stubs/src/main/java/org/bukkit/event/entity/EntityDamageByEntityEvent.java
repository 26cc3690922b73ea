// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityDamageByEntityEvent: only the members opvp calls.
package org.bukkit.event.entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
}
