// Stand-in for the Bukkit API type org.bukkit.event.entity.ItemSpawnEvent: only the members opvp calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemSpawnEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private boolean cancelled;

    public ItemSpawnEvent(Item spawnee, Location location) {
        super(spawnee);
        this.location = location;
    }

    @Override public Item getEntity() { return (Item) entity; }
    public Location getLocation() { return location; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
