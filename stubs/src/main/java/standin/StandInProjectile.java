// Stand-in server (not an API type): the arrow of the typed line "shoot".
package standin;

import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

public final class StandInProjectile extends StandInEntity implements Projectile {
    private final ProjectileSource shooter;

    StandInProjectile(StandInServer server, StandInPlayer shooter) {
        super(server, UUID.randomUUID(), shooter.getLocation());
        this.shooter = shooter;
    }

    @Override public String getName() { return "Arrow"; }
    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public UUID getOwnerUniqueId() { return shooter instanceof Entity e ? e.getUniqueId() : null; }
}
