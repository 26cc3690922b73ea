// Stand-in for the Bukkit API type org.bukkit.Material: only the members opvp calls.
package org.bukkit;

public enum Material {
    ;
}
