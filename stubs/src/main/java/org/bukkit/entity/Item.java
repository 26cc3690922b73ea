// Stand-in for the Bukkit API type org.bukkit.entity.Item: only the members opvp calls.
package org.bukkit.entity;

public interface Item extends Entity {
}
