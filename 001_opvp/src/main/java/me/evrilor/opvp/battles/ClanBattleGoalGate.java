/*
 * Reads a long "id" field from any battle object by reflection. When the class also has "type" and
 * "endsAt" fields, and the type has a boolean "timed" field, the id is held back until a timed
 * battle's end time has passed. Field lookups are cached per runtime class in a concurrent map. A
 * failure falls back to reading the id alone, and Long.MIN_VALUE means no id.
 */
package me.evrilor.opvp.battles;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ClanBattleGoalGate {
    /**
     * The map is keyed by the runtime class and shared across threads, so each class's lookup is
     * normally done once.
     */
    private static final ConcurrentMap<Class<?>, Fields> FIELDS = new ConcurrentHashMap<>();

    private ClanBattleGoalGate() {
    }

    /**
     * Returns the battle's id, or Long.MIN_VALUE when the battle is null, its id can't be read,
     * or its goal type is timed and the end time has not been reached yet.
     */
    public static long idIfDue(Object battle) {
        if (battle == null) {
            return Long.MIN_VALUE;
        }
        try {
            Class<?> cls = battle.getClass();
            Fields fields = FIELDS.get(cls);
            if (fields == null) {
                Fields created = Fields.create(cls);
                // Two threads may both build a record, but only the first one stored is kept, and
                // both then use that one.
                Fields existing = FIELDS.putIfAbsent(cls, created);
                fields = existing != null ? existing : created;
            }
            long id = fields.id.getLong(battle);
            // Classes without the goal fields are treated as always due.
            if (!fields.available) {
                return id;
            }
            Object goal = fields.type.get(battle);
            // With endsAt 1000, a clock of 1500 returns the id. A clock of 900 with a timed goal
            // falls through to Long.MIN_VALUE. A null or untimed goal always returns the id.
            if (goal == null || !fields.timed.getBoolean(goal) || fields.endsAt.getLong(battle) <= System.currentTimeMillis()) {
                return id;
            }
            return Long.MIN_VALUE;
        } catch (Throwable ignored) {
            try {
                // This path repeats an uncached id lookup on each failing call, since a failed
                // create is never stored.
                Field id = findField(battle.getClass(), "id");
                id.setAccessible(true);
                return id.getLong(battle);
            } catch (Throwable ignoredAgain) {
                return Long.MIN_VALUE;
            }
        }
    }

    /**
     * Walks up the superclass chain so inherited private fields are found, and throws once Object
     * has been passed.
     */
    private static Field findField(Class<?> start, String name) throws NoSuchFieldException {
        Class<?> cls = start;
        while (cls != null) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static final class Fields {
        final Field id;
        final Field type;
        final Field endsAt;
        final Field timed;
        final boolean available;

        private Fields(Field id, Field type, Field endsAt, Field timed, boolean available) {
            this.id = id;
            this.type = type;
            this.endsAt = endsAt;
            this.timed = timed;
            this.available = available;
        }

        static Fields create(Class<?> cls) throws NoSuchFieldException {
            Field id = findField(cls, "id");
            id.setAccessible(true);
            try {
                Field type = findField(cls, "type");
                Field endsAt = findField(cls, "endsAt");
                type.setAccessible(true);
                endsAt.setAccessible(true);
                // "timed" is looked up on the declared type of the "type" field, not on the
                // runtime class of its value.
                Field timed = findField(type.getType(), "timed");
                timed.setAccessible(true);
                return new Fields(id, type, endsAt, timed, true);
            } catch (Throwable ignored) {
                return new Fields(id, null, null, null, false);
            }
        }
    }
}
