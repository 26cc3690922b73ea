// Stand-in for the Bukkit API type org.bukkit.Location: only the members opvp calls.
package org.bukkit;

public class Location {
}
