// Stand-in for the Bukkit API type org.bukkit.projectiles.ProjectileSource (marker for shooters).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
