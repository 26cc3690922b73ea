// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityDamageEvent: only the members opvp calls.
package org.bukkit.event.entity;

public class EntityDamageEvent extends EntityEvent implements org.bukkit.event.Cancellable {
}
