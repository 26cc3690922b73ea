/*
 * Turns duration text into seconds and seconds back into a short label, rewrites kill-streak goal
 * summaries, sends both rivals a result line when a goal finishes, and adds duration examples to
 * tab completion. Goal objects are read through ReflectionCache by field name (first, second,
 * type, metric, target, seconds, baselines, objective). Renaming those fields breaks these helpers
 * with no compile error. Result details get each score by calling metricValue on the command
 * reflectively.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;

/** Shared helpers for rivalry goals: durations, summaries, result details and tab suggestions. */
public final class RivalGoalSupport {
    /**
     * Offered in this order; only those starting with the typed text are added.
     */
    private static final List<String> DURATION_EXAMPLES = Arrays.asList("10s", "5m", "2h", "1d");

    private RivalGoalSupport() {}

    /**
     * Parses a duration such as 10s, 5m, 2h or 1d into seconds.
     * Returns -1 for anything else: no unit, not positive, or longer than a year.
     */
    public static long parseDurationSeconds(String raw) {
        if (raw == null) return -1L;
        String text = raw.trim().toLowerCase(Locale.ROOT);
        // Needs at least one digit and a unit letter, so m alone is rejected.
        if (text.length() < 2) return -1L;
        long unit;
        switch (text.charAt(text.length() - 1)) {
            case 's': unit = 1L; break;
            case 'm': unit = 60L; break;
            case 'h': unit = 3600L; break;
            case 'd': unit = 86400L; break;
            default: return -1L;
        }
        String digits = text.substring(0, text.length() - 1);
        // At most 12 digits, so even 999999999999 days times 86400 stays far below the long limit
        // before the cap is checked. Signs, spaces and decimals fail the pattern.
        if (!digits.matches("[0-9]{1,12}")) return -1L;
        long seconds = Long.parseLong(digits) * unit;
        // Zero fails the check, so 0s gives -1; 5m gives 5 times 60, which is 300.
        return seconds > 0L && seconds <= RivalCommand.MAX_TIMED_SECONDS ? seconds : -1L;
    }

    /** Describes a kill-streak goal in its own words; other goals keep their summary. */
    public static String formatGoalSummary(Object goal, boolean polish, String summary) {
        // Missing fields read as empty text through text, so a goal without a kill-streak metric
        // returns the given summary unchanged.
        if (summary == null || !KillStreakHooks.isMetric(text(goal, "metric"))) return summary;
        if ("PVP_TIMED".equals(text(goal, "type"))) {
            String time = duration(Long.parseLong(text(goal, "seconds")));
            return polish ? ConcatCompat.c289(time) : ConcatCompat.c290(time);
        }
        // The target is read as a decimal and cut to a whole number, so 7.0 becomes 7.
        int amount = (int) Double.parseDouble(text(goal, "target"));
        return polish ? ConcatCompat.c291(amount) : ConcatCompat.c292(amount);
    }

    /** A duration in its largest whole unit: 2d, 3h, 5m or 10s. */
    public static String duration(long seconds) {
        // Tries the largest unit first: 7200 is not a whole number of days but is 2 hours, so c299
        // gets 2; 90 falls through to plain seconds.
        if (seconds % 86400L == 0L) return ConcatCompat.c298(seconds / 86400L);
        if (seconds % 3600L == 0L) return ConcatCompat.c299(seconds / 3600L);
        if (seconds % 60L == 0L) return ConcatCompat.c300(seconds / 60L);
        return ConcatCompat.c301(seconds);
    }

    /** Tells both rivals the scores a finished goal was decided on. */
    public static void addGoalResultDetails(RivalCommand command, Object goal, int cmp) {
        if (command == null || goal == null) return;
        // Any reflective or runtime failure, such as a missing field or a non-numeric target,
        // drops the result message with no report.
        try {
            UUID first = (UUID) ReflectionCache.get(goal, "first");
            UUID second = (UUID) ReflectionCache.get(goal, "second");
            String type = String.valueOf(ReflectionCache.get(goal, "type"));
            double target = ((Number) ReflectionCache.get(goal, "target")).doubleValue();
            // Each side's value is requested with that side first and the other side second.
            double firstValue = number(ReflectionCache.invoke(command, "metricValue", goal, first, second));
            double secondValue = number(ReflectionCache.invoke(command, "metricValue", goal, second, first));
            boolean absolute = "CUSTOM_MILESTONE".equals(type);
            // Non-absolute goals show progress since the goal began, so each stored baseline is
            // subtracted; a side at 12 with baseline 9 shows 3.
            if (!absolute) {
                firstValue -= ((Number) ReflectionCache.get(goal, "baselineFirst")).doubleValue();
                secondValue -= ((Number) ReflectionCache.get(goal, "baselineSecond")).doubleValue();
            }
            boolean timed = type.endsWith("TIMED");
            String metric = text(goal, "metric");
            // Custom goals name their objective, kill-streak goals use the KillStreakHooks label,
            // kd becomes K/D, and any other metric has underscores turned into spaces.
            String category = type.startsWith("CUSTOM_") ? text(goal, "objective")
                    : KillStreakHooks.isMetric(metric) ? KillStreakHooks.label(false)
                    : "kd".equals(metric) ? "K/D" : metric.replace('_', ' ');
            String categoryPl = type.startsWith("CUSTOM_") ? category : command.metricPl(metric);
            String scores = command.display(first) + " " + score(firstValue, target, absolute, timed) + ", "
                    + command.display(second) + " " + score(secondValue, target, absolute, timed);
            String en = "Result: " + scores + " | Category: " + category + ".";
            String pl = "Wynik: " + scores + " | Kategoria: " + categoryPl + ".";
            command.deliverOrQueue(first, en, pl);
            command.deliverOrQueue(second, en, pl);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Adds duration examples where a timed goal expects its duration. */
    public static List<String> enhanceTabSuggestions(RivalCommand command, String[] args, List<String> suggestions) {
        // Works on a copy, so the caller's list is not modified.
        List<String> out = suggestions == null ? new ArrayList<String>() : new ArrayList<String>(suggestions);
        // Six arguments mean the last one is being typed: rules, rival, goals, type, metric, then
        // the duration.
        if (args != null && args.length == 6 && "rules".equalsIgnoreCase(args[0]) && "goals".equalsIgnoreCase(args[2])
                && timedType(args[3])) {
            String prefix = args[5].toLowerCase(Locale.ROOT);
            for (String example : DURATION_EXAMPLES) {
                if (example.startsWith(prefix) && !out.contains(example)) out.add(example);
            }
        }
        // An empty result is returned as the shared immutable empty list.
        return out.isEmpty() ? Collections.<String>emptyList() : out;
    }

    private static boolean timedType(String type) {
        String lower = type.toLowerCase(Locale.ROOT);
        // Three spellings count as timed, custom_time among them.
        return "pvp_timed".equals(lower) || "custom_timed".equals(lower) || "custom_time".equals(lower);
    }

    private static String score(double value, double target, boolean absolute, boolean timed) {
        String text = RivalCommandRouter.format(value);
        // Progress values get a plus sign when positive, absolute ones do not. A value of 3
        // against target 5 gives +3/5; a timed goal drops the target and gives +3.
        if (!absolute && value > 0D) text = "+" + text;
        return timed ? text : text + "/" + RivalCommandRouter.format(target);
    }

    private static double number(Object value) {
        // Anything that is not a number becomes NaN instead of throwing.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    private static String text(Object goal, String field) {
        try {
            // A null goal, a null field value or a missing field all give empty text.
            Object value = goal == null ? null : ReflectionCache.get(goal, field);
            return value == null ? "" : String.valueOf(value);
        } catch (ReflectiveOperationException ex) {
            return "";
        }
    }
}
