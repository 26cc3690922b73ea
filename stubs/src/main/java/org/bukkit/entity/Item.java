// Stand-in for the Bukkit/Paper API type org.bukkit.entity.Item: only the members opvp calls (owner is Paper's).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    /** Only the owner may pick the item up while it is set. */
    UUID getOwner();
    void setOwner(UUID owner);
}
