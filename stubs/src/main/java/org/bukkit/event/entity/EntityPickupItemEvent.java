// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityPickupItemEvent: only the members opvp calls.
package org.bukkit.event.entity;

public class EntityPickupItemEvent extends EntityEvent implements org.bukkit.event.Cancellable {
}
