// Stand-in for the Bukkit API type org.bukkit.entity.Projectile: only the members opvp calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
    /** Paper: the shooter's id (opvp reaches it by reflection). */
    UUID getOwnerUniqueId();
}
