/*
 * Holds a YAML text block for the two clans.clan-applications options, default-open-entry and
 * allow-open-entry, that ClanAccessManager reads; the private constructor stops instances.
 */
package me.evrilor.opvp;

public final class ClanApplicationConfig {
    private static final String BLOCK =
            "\n" +
            "# Clan application settings.\n" +
            "clan-applications:\n" +
            "  # Default open-entry state for clans without an explicit clan setting.\n" +
            "  default-open-entry: false\n" +
            "  # When false, no clan may enable open entry and all joins require applications.\n" +
            "  allow-open-entry: true\n";

    private ClanApplicationConfig() {}

    public static void ensure(OpvpPlugin plugin) {
    }
}
