// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory: only the members opvp calls.
package org.bukkit.inventory;

public interface Inventory {
}
