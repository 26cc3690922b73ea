/*
 * Tracks which of three stores are dirty and saves them by reflectively calling no-argument save
 * methods on the installed command and router objects. markRivals, markGoals and markRouter only
 * set flags and ignore their argument; flushIfDue saves once at least FLUSH_INTERVAL_MS has passed
 * since the last flush, while flushAll and forceSaveAll save at once. All state is class-static
 * and every public entry point except flushAllInternal and invoke is synchronized on the class.
 */
package me.evrilor.opvp;

import java.lang.reflect.InvocationTargetException;

import me.evrilor.opvp.classic.ConcatCompat;

public final class RivalPersistenceBatcher {
    public static final long FLUSH_INTERVAL_MS = 5_000L;
    public static Object command;
    public static Object router;
    public static boolean rivalsDirty;
    public static boolean goalsDirty;
    public static boolean routerDirty;
    public static long lastFlush = System.currentTimeMillis();

    public static synchronized void install(Object communityCommand, Object pathRouter) {
        command = communityCommand;
        router = pathRouter;
        lastFlush = System.currentTimeMillis();
    }

    public static synchronized void markRivals(Object communityCommand) {
        rivalsDirty = true;
    }

    public static synchronized void markGoals(Object communityCommand) {
        goalsDirty = true;
    }

    public static synchronized void markRouter(Object pathRouter) {
        routerDirty = true;
    }

    public static synchronized void flushIfDue() {
        if (!rivalsDirty && !goalsDirty && !routerDirty) {
            return;
        }
        // With lastFlush at 0, a call at 3000 ms returns without saving and a call at 5000 ms
        // flushes.
        if (System.currentTimeMillis() - lastFlush < FLUSH_INTERVAL_MS) {
            return;
        }
        flushAllInternal(false);
    }

    /**
     * Marks only the stores whose target is installed, then saves regardless of the interval.
     */
    public static synchronized void forceSaveAll() {
        if (command != null) {
            rivalsDirty = true;
            goalsDirty = true;
        }
        if (router != null) {
            routerDirty = true;
        }
        flushAllInternal(true);
    }

    public static synchronized void flushAll() {
        flushAllInternal(true);
    }

    /**
     * Resetting lastFlush means marks made after this wait a full interval before flushIfDue saves
     * them.
     */
    public static synchronized void discardDirty() {
        rivalsDirty = false;
        goalsDirty = false;
        routerDirty = false;
        lastFlush = System.currentTimeMillis();
    }

    // A store whose save failed stays dirty and is retried on the next flush.
    public static void flushAllInternal(boolean report) {
        boolean rivalsOk = !rivalsDirty || invoke(command, "opvp$saveRivalsNow");
        boolean goalsOk = !goalsDirty || invoke(command, "opvp$saveGoalsNow");
        boolean routerOk = !routerDirty || invoke(router, "opvp$saveStateNow");
        if (rivalsOk) {
            rivalsDirty = false;
        }
        if (goalsOk) {
            goalsDirty = false;
        }
        if (routerOk) {
            routerDirty = false;
        }
        lastFlush = System.currentTimeMillis();
    }

    public static boolean invoke(Object target, String methodName) {
        // A missing target counts as success, so its dirty flag is cleared without saving.
        if (target == null) {
            return true;
        }
        try {
            ReflectionCache.findNoArgMethod(target.getClass(), methodName).invoke(target);
            return true;
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            System.err.println(ConcatCompat.c302(cause.getMessage()));
            cause.printStackTrace();
            return false;
        } catch (ReflectiveOperationException ex) {
            System.err.println(ConcatCompat.c303(methodName, ex.getMessage()));
            return false;
        }
    }
}
