// Stand-in for the Bukkit API type org.bukkit.projectiles.ProjectileSource: only the members opvp calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
