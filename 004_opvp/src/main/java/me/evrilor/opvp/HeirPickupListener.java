package me.evrilor.opvp;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

/** Lets a player's heirs pick up items owned by that player. The item owner is cleared and
 *  the items are locked to the owner and their heirs instead. */
public final class HeirPickupListener implements Listener {
    private final HeirManager heirs;

    /** Owned drops, weakly keyed so unused items can be garbage-collected. */
    private final Map<Item, UUID> deathDrops = Collections.synchronizedMap(new WeakHashMap<>());

    public HeirPickupListener(HeirManager heirs) {
        this.heirs = heirs;
    }

    /** Remembers and clears the item owner so the drops can be picked up. */
    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        Item item = event.getEntity();
        if (item == null) return;
        UUID owner = item.getOwner();
        if (owner == null) return;
        this.deathDrops.put(item, owner);
        item.setOwner(null);
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player picker)) return;
        Item item = event.getItem();
        UUID victim = this.deathDrops.get(item);
        if (victim == null) return;

        UUID pickerId = picker.getUniqueId();
        if (victim.equals(pickerId) || this.heirs.isHeir(victim, pickerId)) {
            event.setCancelled(false);
            this.deathDrops.remove(item);
        } else {
            event.setCancelled(true);
        }
    }
}
