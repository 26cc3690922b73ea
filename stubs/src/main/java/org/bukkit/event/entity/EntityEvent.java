// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityEvent: only the members opvp calls.
package org.bukkit.event.entity;

public abstract class EntityEvent extends org.bukkit.event.Event {
}
