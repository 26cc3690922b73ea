/*
 * Maps a damage source to the Player behind it using reflection alone. A Player is returned as it
 * is, a Projectile is traced to its owner, and anything else, or any failure, gives null.
 */
package me.evrilor.opvp;

import java.lang.reflect.Method;
import java.util.UUID;

public final class ProjectileResolver {

    public static Object resolve(Object shooterOrEntity) {
        if (shooterOrEntity == null) return null;
        try {
            Class<?> playerCls = Class.forName("org.bukkit.entity.Player");
            if (playerCls.isInstance(shooterOrEntity)) return shooterOrEntity;

            Class<?> projCls = Class.forName("org.bukkit.entity.Projectile");
            if (!projCls.isInstance(shooterOrEntity)) return null;

            // Newer API
            try {
                Method m = projCls.getMethod("getOwnerUniqueId");
                Object uuid = m.invoke(shooterOrEntity);
                if (uuid instanceof UUID) {
                    Method getPlayer = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class);
                    return getPlayer.invoke(null, uuid);
                }
            } catch (NoSuchMethodException ignore) {
                // Older API: getShooter()
                Method getShooter = projCls.getMethod("getShooter");
                Object shooter = getShooter.invoke(shooterOrEntity);
                if (playerCls.isInstance(shooter)) return shooter;
            }
        } catch (Throwable ignore) {}
        return null;
    }
}
