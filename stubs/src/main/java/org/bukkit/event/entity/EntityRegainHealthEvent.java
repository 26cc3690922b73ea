// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityRegainHealthEvent: only the members opvp calls.
package org.bukkit.event.entity;

public class EntityRegainHealthEvent extends EntityEvent implements org.bukkit.event.Cancellable {
}
