// Stand-in for the Bukkit API type org.bukkit.entity.Entity: only the members opvp calls.
package org.bukkit.entity;

public interface Entity {
}
