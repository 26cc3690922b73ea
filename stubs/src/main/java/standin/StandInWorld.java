// Stand-in server (not an API type): a world, only a name and a spawn point.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }

    Location spawn() { return new Location(this, 0.5, 64, 0.5); }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) { return server.spawnItem(location, item); }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
