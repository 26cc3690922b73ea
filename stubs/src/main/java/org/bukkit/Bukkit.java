// Stand-in for the Bukkit API type org.bukkit.Bukkit: only the members opvp calls.
package org.bukkit;

public final class Bukkit {
}
