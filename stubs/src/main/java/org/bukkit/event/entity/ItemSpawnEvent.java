// Stand-in for the Bukkit API type org.bukkit.event.entity.ItemSpawnEvent: only the members opvp calls.
package org.bukkit.event.entity;

public class ItemSpawnEvent extends EntityEvent implements org.bukkit.event.Cancellable {
}
