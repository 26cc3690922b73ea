// Stand-in server (not an API type): scoreboards. A score shown BELOW_NAME prints "[<entry> score] <display>: <value>"
// when it changes; "health" objectives follow the players' health.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInScoreboards implements ScoreboardManager {
    private final StandInServer server;
    private final Board main = new Board();

    StandInScoreboards(StandInServer server) { this.server = server; }

    @Override
    public Scoreboard getMainScoreboard() { return main; }

    /** A player's health changed (or the player joined): health objectives follow. */
    void healthChanged(StandInPlayer player) {
        for (Obj objective : main.objectives.values()) {
            if ("health".equalsIgnoreCase(objective.criteria)) objective.getScore(player.getName()).setScore((int) Math.ceil(player.getHealth()));
        }
    }

    public final class Board implements Scoreboard {
        private final Map<String, Obj> objectives = new LinkedHashMap<>();

        @Override
        public Objective getObjective(String name) { return objectives.get(name); }

        @Override
        public Objective getObjective(DisplaySlot slot) {
            for (Obj o : objectives.values()) if (o.slot == slot) return o;
            return null;
        }

        @Override
        public Objective registerNewObjective(String name, String criteria) {
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            Obj objective = new Obj(this, name, criteria);
            objectives.put(name, objective);
            return objective;
        }

        @Override
        public java.util.Set<Objective> getObjectives() { return new java.util.LinkedHashSet<>(objectives.values()); }
    }

    public final class Obj implements Objective {
        private final Board board;
        private final String name;
        private final String criteria;
        private final Map<String, Entry> scores = new LinkedHashMap<>();
        private String displayName;
        private DisplaySlot slot;

        Obj(Board board, String name, String criteria) {
            this.board = board;
            this.name = name;
            this.criteria = criteria;
            this.displayName = name;
        }

        private void check() {
            if (board.objectives.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { check(); return name; }
        @Override public String getCriteria() { check(); return criteria; }
        @Override public String getDisplayName() { check(); return displayName; }
        @Override public void setDisplayName(String value) { check(); displayName = value; }

        @Override
        public void setDisplaySlot(DisplaySlot value) {
            check();
            if (value != null) for (Obj other : board.objectives.values()) if (other != this && other.slot == value) other.slot = null;
            slot = value;
            if (board == main && "health".equalsIgnoreCase(criteria)) for (StandInPlayer p : server.online()) healthChanged(p);
            for (Entry e : scores.values()) e.show();
        }

        @Override
        public Score getScore(String entry) {
            check();
            return scores.computeIfAbsent(entry, e -> new Entry(this, e));
        }

        @Override
        public void unregister() {
            check();
            board.objectives.remove(name);
        }
    }

    public final class Entry implements Score {
        private final Obj objective;
        private final String entry;
        private Integer value;
        private Integer shown;

        Entry(Obj objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        /**
         * Scores of an unregistered objective can still be read and set here, while a server's
         * score throws IllegalStateException once its objective is unregistered.
         */
        @Override public int getScore() { return value == null ? 0 : value; }

        @Override
        public void setScore(int score) {
            value = score;
            show();
        }

        void show() {
            if (value == null || objective.slot != DisplaySlot.BELOW_NAME || objective.board.objectives.get(objective.name) != objective
                    || value.equals(shown)) return;
            shown = value;
            server.emit("[" + entry + " score] " + objective.displayName + ": " + value);
        }
    }
}
