// Stand-in server (not an API type): what every entity of the stand-in server shares.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public abstract class StandInEntity implements Entity {
    protected final StandInServer server;
    protected final UUID uuid;
    protected Location location;
    protected boolean valid = true;

    protected StandInEntity(StandInServer server, UUID uuid, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    boolean isValid() { return valid; }
    void remove() { valid = false; }
    @Override public void sendMessage(String message) { }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String permission) { return false; }

    @Override
    public boolean equals(Object o) { return o instanceof StandInEntity e && e.uuid.equals(uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + getName() + "}"; }
}
