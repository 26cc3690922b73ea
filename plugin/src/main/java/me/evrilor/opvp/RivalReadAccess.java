package me.evrilor.opvp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Reads a player's rivals without creating an empty entry for players who have none. */
public final class RivalReadAccess {
    private RivalReadAccess() {}

    public static Set<UUID> existingRivals(RivalCommand command, UUID player) {
        if (command == null || player == null) return Collections.emptySet();
        Set<UUID> found = command.rivals.get(player);
        return found == null ? Collections.<UUID>emptySet() : new LinkedHashSet<UUID>(found);
    }
}
