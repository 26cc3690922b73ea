// Stand-in for the Bukkit API type org.bukkit.entity.Projectile: only the members opvp calls.
package org.bukkit.entity;

public interface Projectile extends Entity {
}
