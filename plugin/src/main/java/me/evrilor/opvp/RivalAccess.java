package me.evrilor.opvp;

import java.util.UUID;

/** Static access to the running rival command for code outside /rival; inert until installed. */
public final class RivalAccess {
    private static volatile RivalCommand command;
    private static volatile RivalCommandRouter router;

    private RivalAccess() {}

    public static void install(RivalCommand rivalCommand, RivalCommandRouter commandRouter) {
        command = rivalCommand;
        router = commandRouter;
    }

    public static RivalCommand command() {
        return command;
    }

    public static boolean isRival(UUID player, UUID other) {
        RivalCommand local = command;
        return local != null && player != null && other != null && local.isRival(player, other);
    }

    /** Writes rivals, rules, goals and ending requests to disk now. */
    public static void saveAll() {
        if (command == null && router == null) return;
        RivalPersistenceBatcher.forceSaveAll();
    }

    /** Replaces the rival data in memory with what is on disk (after a backup was loaded). */
    public static void reloadAll() {
        RivalCommand local = command;
        RivalCommandRouter localRouter = router;
        synchronized (RivalPersistenceBatcher.class) {
            if (local != null) {
                local.rivals.clear();
                local.incoming.clear();
                local.pendingRules.clear();
                local.rules.clear();
                local.pendingGoals.clear();
                local.activeGoals.clear();
                local.notices.clear();
                local.loadRivals();
                local.loadGoals();
            }
            if (localRouter != null) localRouter.loadState();
            RivalPersistenceBatcher.discardDirty();
        }
    }
}
