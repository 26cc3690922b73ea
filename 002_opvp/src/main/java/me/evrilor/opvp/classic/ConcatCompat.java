/*
 * Builds text by plain string concatenation: chat messages for players, log messages,
 * configuration key paths, file names and JSON fragments for bStats metrics. Each method is a
 * static function of its arguments alone, with no shared state, so calls can come in any order and
 * from any thread. None of them validates, trims or escapes what it receives. Most chat messages
 * come as adjacent Polish and English variants with the same parameters, and the caller picks one
 * by language. Many key paths are built in two steps: a prefix method such as c26 returns a path
 * ending in a dot, and a leaf method such as c27 appends the field name.
 */
package me.evrilor.opvp.classic;

/**
 * Shared string concatenation helpers.
 */
public final class ConcatCompat {
    /**
     * The private constructor blocks instantiation, so the class only holds static methods.
     */
    private ConcatCompat() {
    }

    /**
     * Joins two parts with a colon, e.g. c0("clan", "7") returns "clan:7". Java concatenation
     * writes a null argument as the text "null" here and in every other method of this class.
     */
    public static String c0(String left, String right) { return left + ":" + right; }
    /**
     * Polish form of c2. The § pairs are Bukkit chat formatting codes that colour the text after
     * them; §c is red, used for refusals.
     */
    public static String c1(int maxBounties) { return "§c[SERVER]: 💰 Osiągnąłeś maksymalną liczbę aktywnych nagród (" + maxBounties + ")."; }
    /**
     * The limit is printed as a plain decimal, so 3 gives "... you can set (3).". c11 returns the
     * same text, so rewording this method does not change what callers of c11 see.
     */
    public static String c2(int maxBounties) { return "§c[SERVER]: 💰 You have reached the maximum number of active bounties you can set (" + maxBounties + ")."; }
    /**
     * Same limit message, but about the target player rather than the issuer. c12 and c13 repeat
     * this pair word for word.
     */
    public static String c3(int maxBounties) { return "§c[SERVER]: 💰 Ten gracz ma już maksymalną liczbę aktywnych nagród (" + maxBounties + ")."; }
    public static String c4(int maxBounties) { return "§c[SERVER]: 💰 That player already has the maximum number of active bounties (" + maxBounties + ")."; }
    /**
     * Builds an indented list entry, e.g. c5("A", "B", "C") gives "  §eA §7— B §8(C)". The left
     * part is yellow, the center gray and the bracketed right part dark gray.
     */
    public static String c5(String left, String center, String right) { return "  §e" + left + " §7— " + center + " §8(" + right + ")"; }
    /**
     * Only formats the upper bound into the message. Whether a slot lies in range is not checked
     * here.
     */
    public static String c6(int maxBounties) { return "§c[SERVER]: 💰 Slot musi mieścić się między 0 a " + maxBounties + "."; }
    public static String c7(int maxBounties) { return "§c[SERVER]: 💰 The slot must be between 0 and " + maxBounties + "."; }
    /**
     * The value is inserted verbatim. "tak" and "nie" are the Polish yes and no that c9 asks for
     * in English.
     */
    public static String c8(String value) { return "§6[SERVER]: 💰 Wybrano " + value + ". Potwierdzasz? Wpisz tak lub nie."; }
    public static String c9(String value) { return "§6[SERVER]: 💰 Selected " + value + ". Confirm? Type yes or no."; }
    public static String c10(int maxBounties) { return "§c[SERVER]: 💰 Osiągnąłeś maksymalną liczbę aktywnych nagród (" + maxBounties + ")."; }
    public static String c11(int maxBounties) { return "§c[SERVER]: 💰 You have reached the maximum number of active bounties you can set (" + maxBounties + ")."; }
    public static String c12(int maxBounties) { return "§c[SERVER]: 💰 Ten gracz ma już maksymalną liczbę aktywnych nagród (" + maxBounties + ")."; }
    public static String c13(int maxBounties) { return "§c[SERVER]: 💰 That player already has the maximum number of active bounties (" + maxBounties + ")."; }
    /**
     * Polish confirmation that the bounty is set and its item moved into escrow. The target name
     * is inserted as given.
     */
    public static String c14(String targetName) { return "§6[SERVER]: 💰 Ustawiono nagrodę za gracza " + targetName + ". Przedmiot został bezpiecznie przeniesiony do depozytu."; }
    public static String c15(String targetName) { return "§6[SERVER]: 💰 Bounty set on " + targetName + ". The item was safely moved into escrow."; }
    /**
     * amount is taken as ready-made text. c20 is one way to build it, e.g. c20(3, "Diamond") gives
     * "3x Diamond".
     */
    public static String c16(String issuerName, String targetName, String amount) { return "§6[SERVER]: 💰 " + issuerName + " wyznaczył wartościową nagrodę za gracza " + targetName + ": " + amount + "."; }
    public static String c17(String issuerName, String targetName, String amount) { return "§6[SERVER]: 💰 " + issuerName + " placed a valuable bounty on " + targetName + ": " + amount + "."; }
    /**
     * claimed is printed as a bare integer. The wording "nagrodę/nagrody" covers both singular and
     * plural, so no branch on the count is needed, just as "reward(s)" does in c19.
     */
    public static String c18(String actorName, int claimed, String targetName) { return "§6[SERVER]: 💰 " + actorName + " odebrał " + claimed + " nagrodę/nagrody za pokonanie " + targetName + "."; }
    public static String c19(String actorName, int claimed, String targetName) { return "§6[SERVER]: 💰 " + actorName + " claimed " + claimed + " bounty reward(s) for killing " + targetName + "."; }
    /**
     * The count comes first with a lowercase x and a space, e.g. (16, "Arrow") gives "16x Arrow".
     */
    public static String c20(int amount, String itemName) { return amount + "x " + itemName; }
    /**
     * Log text that wraps an exception message; a null message yields "Could not load bounties:
     * null".
     */
    public static String c21(String message) { return "Could not load bounties: " + message; }
    /**
     * Appends ".tmp" to the given file name, e.g. "bounties.yml" becomes "bounties.yml.tmp".
     */
    public static String c22(String fileName) { return fileName + ".tmp"; }
    /**
     * Joins six fields with "|", e.g. ("a", "b", "c", "d", 5, "e") gives "a|b|c|d|5|e". The
     * separator is not escaped, so a field holding "|" adds an extra separator to the record.
     */
    public static String c23(String field1, String field2, String field3, String field4, long field5, String field6) { return field1 + "|" + field2 + "|" + field3 + "|" + field4 + "|" + field5 + "|" + field6; }
    public static String c24(String message) { return "Could not save bounties: " + message; }
    /**
     * Log text for a failed load of clan access data.
     */
    public static String c25(String message) { return "Failed to load clan access data: " + message; }
    /**
     * c26("abc") returns "clan.abc.". c27 to c30 append a leaf to it, so c27(c26("abc")) gives
     * "clan.abc.owner". A prefix without the trailing dot would fuse the clan id and the leaf.
     */
    public static String c26(String clanId) { return "clan." + clanId + "."; }
    public static String c27(String prefix) { return prefix + "owner"; }
    public static String c28(String prefix) { return prefix + "open_entry"; }
    public static String c29(String prefix) { return prefix + "application_approvers"; }
    public static String c30(String prefix) { return prefix + "admins"; }
    /**
     * c31 to c35 return exactly the same strings as c26 to c30. Keys written with one set
     * therefore match keys read with the other only as long as both sets stay identical.
     */
    public static String c31(String clanId) { return "clan." + clanId + "."; }
    public static String c32(String prefix) { return prefix + "owner"; }
    public static String c33(String prefix) { return prefix + "open_entry"; }
    public static String c34(String prefix) { return prefix + "application_approvers"; }
    public static String c35(String prefix) { return prefix + "admins"; }
    /**
     * Log text for a failed save of clan access data.
     */
    public static String c36(String message) { return "Failed to save clan access data: " + message; }
    public static String c37(String message) { return "Failed to load clan applications: " + message; }
    /**
     * Absolute path to a clan's applications node, e.g. "clan.abc.applications".
     */
    public static String c38(String clanId) { return "clan." + clanId + ".applications"; }
    /**
     * Returns "applicant.<id>.name" with no clan part, so the key only makes sense relative to the
     * node the caller reads from.
     */
    public static String c39(String applicantId) { return "applicant." + applicantId + ".name"; }
    public static String c40(String message) { return "Failed to save clan applications: " + message; }
    public static String c41(String message) { return "Failed to accept clan application: " + message; }
    /**
     * Joins six parts in order: the prefix, then "[Clan Chat] ", then the three tag parts, then ":
     * ", then the player and the message. There is no separator between player and message, so any
     * space or colon between them must come inside one of those two arguments.
     */
    public static String c42(String prefix, String tagOpen, String tagColor, String tagClose, String player, String message) {
        return prefix + "[Clan Chat] " + tagOpen + tagColor + tagClose + ": " + player + message;
    }
    /**
     * Red server-tagged chat line around the given text.
     */
    public static String c43(String message) { return "§c[SERVER]: 💬 " + message; }
    /**
     * c44 to c46 are plain joins with no separator added, e.g. c44("a", "b", "c") gives "abc".
     */
    public static String c44(String a, String b, String c) { return a + b + c; }
    public static String c45(String a, String b) { return a + b; }
    public static String c46(String a, String b, String c) { return a + b + c; }
    /**
     * colorName follows §7, so it is shown in gray after the tag text. c48 is the Polish form with
     * the same layout.
     */
    public static String c47(String tagText, String colorName) { return "Current clan tag: " + tagText + " §7(color: " + colorName + ")"; }
    public static String c48(String tagText, String colorName) { return "Aktualny tag klanu: " + tagText + " §7(kolor: " + colorName + ")"; }
    /**
     * The new tag text is inserted as given, followed by a full stop; c50 is the Polish form.
     */
    public static String c49(String tagText) { return "Clan tag changed to " + tagText + "."; }
    public static String c50(String tagText) { return "Tag klanu został zmieniony na " + tagText + "."; }
    /**
     * colorCode goes right before colorName with no space, so a § code passed there colours the
     * name itself. suffix is appended directly, e.g. ("§a", "green", "") gives "Clan tag color
     * changed to §agreen.".
     */
    public static String c51(String colorCode, String colorName, String suffix) { return "Clan tag color changed to " + colorCode + colorName + suffix + "."; }
    public static String c52(String colorCode, String colorName, String suffix) { return "Kolor tagu klanu został zmieniony na " + colorCode + colorName + suffix + "."; }
    /**
     * c53 and c54 give the same text; only c53 starts with the §b colour code.
     */
    public static String c53(String text) { return "§b[SERVER]: 🛡 " + text; }
    public static String c54(String text) { return "[SERVER]: 🛡 " + text; }
    /**
     * seconds is printed as a raw long with no unit conversion, e.g. 30 gives "Minimum clan
     * cooldown is 30 seconds.".
     */
    public static String c55(long seconds) { return "Minimum clan cooldown is " + seconds + " seconds."; }
    public static String c56(long seconds) { return "Minimalny cooldown klanu to " + seconds + " sekund."; }
    public static String c57(long seconds) { return "Clan cooldown set to " + seconds + " seconds."; }
    public static String c58(long seconds) { return "Cooldown klanu ustawiono na " + seconds + " sekund."; }
    /**
     * commandName is inserted after a slash, so it should be passed without one, e.g. "spawn"
     * gives "/spawn".
     */
    public static String c59(String commandName) { return "§c[SERVER]: ⚔ Nie możesz używać /" + commandName + " podczas Combat Mode."; }
    public static String c60(String commandName) { return "§c[SERVER]: ⚔ You cannot use /" + commandName + " during Combat Mode."; }
    /**
     * Bare server tag with no colour code.
     */
    public static String c61(String text) { return "[SERVER]: " + text; }
    /**
     * Prints the stored values as given, e.g. ("Red", "o1", true, false, true, 60, 120, false)
     * gives "Clan: Red | Owner: o1 | autonomy=true | pvp=false | pvpdrops=true | pvp_cooldown=60s
     * | pvpdrops_cooldown=120s | friendly_fire=false".
     */
    public static String c62(String clanName, String owner, boolean autonomy, boolean pvp, boolean pvpDrops, long cooldown, long dropsCooldown, boolean friendlyFire) {
        return "Clan: " + clanName + " | Owner: " + owner + " | autonomy=" + autonomy + " | pvp=" + pvp + " | pvpdrops=" + pvpDrops + " | pvp_cooldown=" + cooldown + "s | pvpdrops_cooldown=" + dropsCooldown + "s | friendly_fire=" + friendlyFire;
    }
    /**
     * Polish form of c62. Only the Clan and Owner labels are translated; the key=value labels stay
     * in English.
     */
    public static String c63(String clanName, String owner, boolean autonomy, boolean pvp, boolean pvpDrops, long cooldown, long dropsCooldown, boolean friendlyFire) {
        return "Klan: " + clanName + " | Właściciel: " + owner + " | autonomy=" + autonomy + " | pvp=" + pvp + " | pvpdrops=" + pvpDrops + " | pvp_cooldown=" + cooldown + "s | pvpdrops_cooldown=" + dropsCooldown + "s | friendly_fire=" + friendlyFire;
    }
    /**
     * Heading for the clan list; entries follow in the c66 or c67 format.
     */
    public static String c64(int count) { return "Clans on the server (" + count + "):"; }
    public static String c65(int count) { return "Klany na serwerze (" + count + "):"; }
    /**
     * One clan list entry, e.g. ("Red", "o1", 4) gives "- Red | Owner: o1 | Members: 4".
     */
    public static String c66(String name, String owner, int members) { return "- " + name + " | Owner: " + owner + " | Members: " + members; }
    public static String c67(String name, String owner, int members) { return "- " + name + " | Właściciel: " + owner + " | Członkowie: " + members; }
    /**
     * Puts exactly one space between prefix and body.
     */
    public static String c68(String prefix, String body) { return "[SERVER]: " + prefix + " " + body; }
    /**
     * c69("pvp") gives "/pvp", while c70("pvp") gives "/pvp " with one trailing space.
     */
    public static String c69(String name) { return "/" + name; }
    public static String c70(String name) { return "/" + name + " "; }
    /**
     * remaining is already formatted text. The Polish form puts a space before "s", while the
     * English c72 writes "5s".
     */
    public static String c71(String remaining) { return "Zmiana PVP jest zablokowana jeszcze przez " + remaining + " s."; }
    public static String c72(String remaining) { return "You cannot change PVP for another " + remaining + "s."; }
    /**
     * stateText is inserted verbatim, so the on/off wording comes from the caller in the matching
     * language.
     */
    public static String c73(String stateText) { return "PVP jest już " + stateText + "."; }
    public static String c74(String stateText) { return "PVP is already " + stateText + "."; }
    public static String c75(String stateText) { return "PVP " + stateText + "."; }
    public static String c76(String stateText) { return "PVP turned " + stateText + "."; }
    /**
     * Refusal to turn PVP drops off while the after-combat wait is still running; remaining is
     * preformatted text.
     */
    public static String c77(String remaining) { return "Nie możesz wyłączyć PVPdrops jeszcze przez " + remaining + " s po walce."; }
    public static String c78(String remaining) { return "You cannot disable PVP drops for another " + remaining + "s after combat."; }
    public static String c79(String remaining) { return "Zmiana PVPdrops jest zablokowana jeszcze przez " + remaining + " s."; }
    public static String c80(String remaining) { return "You cannot change PVP drops for another " + remaining + "s."; }
    public static String c81(String stateText) { return "PVPdrops jest już " + stateText + "."; }
    public static String c82(String stateText) { return "PVP drops are already " + stateText + "."; }
    public static String c83(String stateText) { return "PVPdrops " + stateText + "."; }
    public static String c84(String stateText) { return "PVP drops turned " + stateText + "."; }
    /**
     * Log text for a failed clan load.
     */
    public static String c85(String message) { return "Could not load clans: " + message; }
    /**
     * c86 to c93 each build a full path in one call, e.g. c86("abc") gives "clan.abc.name", unlike
     * the prefix-plus-leaf pair c26/c27.
     */
    public static String c86(String clanId) { return "clan." + clanId + ".name"; }
    public static String c87(String clanId) { return "clan." + clanId + ".owner"; }
    public static String c88(String clanId) { return "clan." + clanId + ".pvpAutonomy"; }
    public static String c89(String clanId) { return "clan." + clanId + ".pvp"; }
    public static String c90(String clanId) { return "clan." + clanId + ".pvpDrops"; }
    public static String c91(String clanId) { return "clan." + clanId + ".pvpCooldown"; }
    public static String c92(String clanId) { return "clan." + clanId + ".pvpDropsCooldown"; }
    public static String c93(String clanId) { return "clan." + clanId + ".members"; }
    /**
     * Returns "clan.abc" with no trailing dot, a path to the clan's own node rather than a prefix
     * for leaves.
     */
    public static String c94(String clanId) { return "clan." + clanId; }
    /**
     * c95 to c102 use the same leaves as c86 to c93 but drop the leading "clan.", e.g. "abc.name",
     * so the result is relative to the node the caller reads from.
     */
    public static String c95(String clanId) { return clanId + ".name"; }
    public static String c96(String clanId) { return clanId + ".owner"; }
    public static String c97(String clanId) { return clanId + ".pvpAutonomy"; }
    public static String c98(String clanId) { return clanId + ".pvp"; }
    public static String c99(String clanId) { return clanId + ".pvpDrops"; }
    public static String c100(String clanId) { return clanId + ".pvpCooldown"; }
    public static String c101(String clanId) { return clanId + ".pvpDropsCooldown"; }
    public static String c102(String clanId) { return clanId + ".members"; }
    /**
     * Per-player key, e.g. "player.u1.lastMembershipChange".
     */
    public static String c103(String playerId) { return "player." + playerId + ".lastMembershipChange"; }
    public static String c104(String message) { return "Could not save clans: " + message; }
    public static String c105(String message) { return "Could not load clan tags: " + message; }
    /**
     * Prefix for the clan tag keys; c107 to c109 append "owner", "tag" and "color". c110 to c113
     * return the same strings.
     */
    public static String c106(String clanId) { return "clan." + clanId + "."; }
    public static String c107(String prefix) { return prefix + "owner"; }
    public static String c108(String prefix) { return prefix + "tag"; }
    public static String c109(String prefix) { return prefix + "color"; }
    public static String c110(String clanId) { return "clan." + clanId + "."; }
    public static String c111(String prefix) { return prefix + "owner"; }
    public static String c112(String prefix) { return prefix + "tag"; }
    public static String c113(String prefix) { return prefix + "color"; }
    /**
     * Temporary name for the clan tag file, formed by appending ".tmp".
     */
    public static String c114(String fileName) { return fileName + ".tmp"; }
    public static String c115(String message) { return "Could not save clan tags: " + message; }
    /**
     * Log text for a failure to replace the clan tag file.
     */
    public static String c116(String message) { return "Could not replace clan tag file: " + message; }
    /**
     * c117 to c119 join two strings with nothing between them, e.g. c118("a", "b") gives "ab". For
     * c119 the directory must already end with a separator for the result to name a file inside
     * it.
     */
    public static String c117(String clanName, String leaveResult) { return clanName + leaveResult; }
    public static String c118(String clanId, String playerId) { return clanId + playerId; }
    public static String c119(String directory, String fileName) { return directory + fileName; }
    /**
     * Server-tagged warning line with no colour code.
     */
    public static String c120(String text) { return "[SERVER]: ⚠ " + text; }
    public static String c121(String message) { return "Failed to disband clan: " + message; }
    /**
     * Appends "#" to the text, e.g. "x" gives "x#".
     */
    public static String c122(String text) { return text + "#"; }
    /**
     * c123 and c124 return the same "a:b" form as c0.
     */
    public static String c123(String a, String b) { return a + ":" + b; }
    public static String c124(String a, String b) { return a + ":" + b; }
    public static String c125(String message) { return "Could not load heirs.properties: " + message; }
    /**
     * Builds a properties-style line such as "k=v". Neither the key nor the value is escaped.
     */
    public static String c126(String key, String value) { return key + "=" + value; }
    public static String c127(String message) { return "Could not save heirs.properties: " + message; }
    /**
     * c132, c133 and c135 repeat this exact red error line.
     */
    public static String c128(String text) { return "§c✖ [SERVER]: " + text; }
    /**
     * c129 and c130 join label and value with no space, so any spacing has to be part of the
     * label.
     */
    public static String c129(String label, String value) { return label + value; }
    public static String c130(String label, String value) { return label + value; }
    /**
     * Gold heart bullet, then white text.
     */
    public static String c131(String text) { return "§6❤ §f• " + text; }

    public static String c132(String text) { return "§c✖ [SERVER]: " + text; }

    public static String c133(String text) { return "§c✖ [SERVER]: " + text; }

    /**
     * Plain join of three parts.
     */
    public static String c134(String part1, String part2, String part3) { return part1 + part2 + part3; }

    public static String c135(String text) { return "§c✖ [SERVER]: " + text; }

    /**
     * Usage line, e.g. ("P ", "add an heir") gives "P /heirs add <player> §8- add an heir". The
     * prefix is followed by nothing, so it must carry its own trailing space.
     */
    public static String c136(String prefix, String usage) { return prefix + "/heirs add <player> §8- " + usage; }

    public static String c137(String prefix, String usage) { return prefix + "/heirs remove <player> §8- " + usage; }

    public static String c138(String prefix, String usage) { return prefix + "/heirs list §8- " + usage; }

    /**
     * Copies the text through a StringBuilder; the result equals the input. A null input comes
     * back as the text "null", because StringBuilder.append writes null that way.
     */
    public static String c139(String original) { StringBuilder builder = new StringBuilder(); builder.append(original); return builder.toString(); }

    /**
     * The label stays aqua and §f turns the value white. There is no space after the label; c144,
     * c213 and c214 return the same form.
     */
    public static String c140(String label, String value) { return "§b[SERVER]: " + label + "§f" + value; }

    /**
     * Prints the total as a plain integer after an aqua label.
     */
    public static String c141(int totalKills) { return "§bTotal kills: " + totalKills; }

    public static String c142(String text) { return "§b" + text; }

    public static String c143(String text) { return "§b" + text; }

    public static String c144(String label, String value) { return "§b[SERVER]: " + label + "§f" + value; }

    /**
     * c145 to c147 attach the number directly to the label, e.g. ("Kills: ", 5) gives "§bKills:
     * 5".
     */
    public static String c145(String label, int number) { return "§b" + label + number; }

    public static String c146(String label, int number) { return "§b" + label + number; }

    public static String c147(String label, int number) { return "§b" + label + number; }

    public static String c148(String text) { return "§b" + text; }

    public static String c149(String text) { return "§b" + text; }

    /**
     * Appends ".json" to the base name.
     */
    public static String c150(String base) { return base + ".json"; }

    /**
     * Puts one space between the label and the text; c152 does the same with an integer count.
     */
    public static String c151(String label, String text) { return "§b[SERVER]: " + label + " " + text; }

    public static String c152(String label, int count) { return "§b[SERVER]: " + label + " " + count; }

    /**
     * Polish usage line, e.g. c153("pvp") gives "§b[SERVER]: §c✖ Użycie: /pvp <gracz> <on|off>"
     * ("gracz" means player).
     */
    public static String c153(String commandName) { return "§b[SERVER]: §c✖ Użycie: /" + commandName + " <gracz> <on|off>"; }

    public static String c154(String label, String value) { return "§b[SERVER]: §f" + label + " " + value; }

    public static String c155(String message) { return "Failed to load kill registry: " + message; }

    /**
     * Temporary name for the kill registry file, formed by appending ".tmp"; c165 does the same
     * for the kill streak file.
     */
    public static String c156(String finalFile) { return finalFile + ".tmp"; }

    public static String c157(String message) { return "Failed to save kill registry: " + message; }

    /**
     * c158 and c159 give identical output, e.g. ("1st", "10") gives "§b• §f1st §b— 10".
     */
    public static String c158(String rankText, String value) { return "§b• §f" + rankText + " §b— " + value; }

    public static String c159(String rankText, String value) { return "§b• §f" + rankText + " §b— " + value; }

    public static String c160(String message) { return "Could not load kill streak data: " + message; }

    /**
     * Uses the name as given inside the path, e.g. "player.x."; c162 to c164 append "current",
     * "best" and "name".
     */
    public static String c161(String playerName) { return "player." + playerName + "."; }

    public static String c162(String prefix) { return prefix + "current"; }

    public static String c163(String prefix) { return prefix + "best"; }

    public static String c164(String prefix) { return prefix + "name"; }

    public static String c165(String finalFile) { return finalFile + ".tmp"; }

    public static String c166(String message) { return "Could not save kill streak data: " + message; }

    /**
     * c167 and c168 delegate to c170, so ("slot", 2) gives "slot#2".
     */
    public static String c167(String base, int slot) { return c170(base, slot); }

    public static String c168(String base, int slot) { return c170(base, slot); }

    /**
     * Same result as c170(base, 3).
     */
    public static String c169(String base) { return base + "#3"; }

    /**
     * Joins base and slot with "#"; a negative slot prints with its minus sign, e.g. "slot#-1".
     */
    public static String c170(String base, int slot) { return base + "#" + slot; }

    /**
     * Startup log line naming the active language.
     */
    public static String c171(String language) { return "opvp enabled. Language: " + language; }

    /**
     * c172 and c173 are relative to the clan id, e.g. "abc.pvp", while c174 and c175 nest the
     * player id under "players.".
     */
    public static String c172(String clanId) { return clanId + ".pvp"; }

    public static String c173(String clanId) { return clanId + ".pvpDrops"; }

    public static String c174(String playerId) { return "players." + playerId + ".pvp"; }

    public static String c175(String playerId) { return "players." + playerId + ".pvpDrops"; }

    /**
     * The prefix goes directly before "[SERVER]: ", so any colour code sits in the prefix
     * argument. seconds is printed as a raw long.
     */
    public static String c176(String prefix, long seconds) { return prefix + "[SERVER]: 📦 Nie możesz wyłączyć dropu PvP jeszcze przez " + seconds + " s po zakończeniu Combat Mode."; }

    public static String c177(String prefix, long seconds) { return prefix + "[SERVER]: 📦 You cannot disable PVP drops for another " + seconds + "s after Combat Mode ends."; }

    public static String c178(String text) { return "[SERVER]: " + text; }

    /**
     * minutes is preformatted text. c183 repeats this text and c184 repeats the Polish c180.
     */
    public static String c179(String minutes) { return "You must wait " + minutes + " minutes before joining a clan."; }

    public static String c180(String minutes) { return "Musisz odczekać " + minutes + " minut przed dołączeniem do klanu."; }

    public static String c181(String clanName) { return "Clan created: " + clanName; }

    public static String c182(String clanName) { return "Utworzono klan: " + clanName; }

    public static String c183(String minutes) { return "You must wait " + minutes + " minutes before joining a clan."; }

    public static String c184(String minutes) { return "Musisz odczekać " + minutes + " minut przed dołączeniem do klanu."; }

    public static String c185(String clanName) { return "You joined clan " + clanName + "."; }

    public static String c186(String clanName) { return "Dołączyłeś do klanu " + clanName + "."; }

    public static String c187(String clanName) { return "You left clan " + clanName + "."; }

    public static String c188(String clanName) { return "Opuściłeś klan " + clanName + "."; }

    /**
     * Takes a boxed Boolean, so null prints "Friendly fire is now null.".
     */
    public static String c189(Boolean value) { return "Friendly fire is now " + value + "."; }

    public static String c190(Boolean value) { return "Friendly fire jest teraz " + value + "."; }

    /**
     * Generic toggle message; the label is inserted as given and the value printed as true, false
     * or null.
     */
    public static String c191(String label, Boolean value) { return label + " is now " + value + "."; }

    public static String c192(String label, Boolean value) { return label + " jest teraz " + value + "."; }

    /**
     * Minimum value in seconds, printed as a raw long.
     */
    public static String c193(long value) { return "Minimum is " + value + " seconds."; }

    public static String c194(long value) { return "Minimum to " + value + " sekund."; }

    /**
     * Generic setting message in seconds; c196 is the Polish form.
     */
    public static String c195(String label, long value) { return label + " is now " + value + " seconds."; }

    public static String c196(String label, long value) { return label + " wynosi teraz " + value + " sekund."; }

    public static String c197(String clanName) { return "Clan " + clanName + " has been disbanded."; }

    public static String c198(String clanName) { return "Klan " + clanName + " został rozwiązany."; }

    public static String c199(String message) { return "Failed to disband clan: " + message; }

    /**
     * Polish PvP state line; state is the caller's already translated word.
     */
    public static String c200(String state) { return "[SERVER]: 🗡 PvP jest obecnie " + state + "."; }

    public static String c201(String state) { return "[SERVER]: 🗡 PvP is currently " + state + "."; }

    /**
     * c202 to c205 and c208 to c211 are plain two-part joins with no separator.
     */
    public static String c202(String left, String right) { return left + right; }

    public static String c203(String left, String right) { return left + right; }

    public static String c204(String left, String right) { return left + right; }

    public static String c205(String left, String right) { return left + right; }

    /**
     * Polish counterpart of c207 for the current PVP drops state.
     */
    public static String c206(String state) { return "[SERVER]: 📦 Dropy PvP są obecnie " + state + "."; }

    public static String c207(String state) { return "[SERVER]: 📦 PvP drops are currently " + state + "."; }

    public static String c208(String left, String right) { return left + right; }

    public static String c209(String left, String right) { return left + right; }

    public static String c210(String left, String right) { return left + right; }

    public static String c211(String left, String right) { return left + right; }

    /**
     * Prefixes the aqua colour code.
     */
    public static String c212(String text) { return "§b" + text; }

    public static String c213(String label, String value) { return "§b[SERVER]: " + label + "§f" + value; }

    public static String c214(String label, String value) { return "§b[SERVER]: " + label + "§f" + value; }

    /**
     * Prints the current and best streak values as integers, e.g. ("x", 3, 7) gives "... gracza x:
     * 3 (najlepsza: 7).".
     */
    public static String c215(String name, int current, int best) { return "§6[SERVER]: 🔥 Seria zabójstw gracza " + name + ": " + current + " (najlepsza: " + best + ")."; }

    public static String c216(String name, int current, int best) { return "§6[SERVER]: 🔥 " + name + "'s kill streak: " + current + " (best: " + best + ")."; }

    /**
     * Ranked leaderboard entry, e.g. (1, "n", 10) gives "§b1. §fn §b— 10".
     */
    public static String c217(int rank, String name, int value) { return "§b" + rank + ". §f" + name + " §b— " + value; }

    /**
     * The prefix is followed by a single space before the icon and text.
     */
    public static String c218(String prefix) { return prefix + " §9🔄 Usage: /opvpreload"; }

    public static String c219(String prefix) { return prefix + " §9🔄 Configuration reloaded."; }

    /**
     * Usage text for the backup command with its create and load forms.
     */
    public static String c220(String prefix) { return prefix + " Usage: /opvpbackup <create|load <backup>>"; }

    /**
     * Appends ".zip" to the backup name.
     */
    public static String c221(String backupName) { return backupName + ".zip"; }

    /**
     * The prefix is followed by one space, then the confirmation and the file name.
     */
    public static String c222(String prefix, String fileName) { return prefix + " Backup created: " + fileName; }

    public static String c223(String prefix) { return prefix + " Failed to create backup."; }

    public static String c224(String prefix, String fileName) { return prefix + " Backup not found: " + fileName; }

    public static String c225(String prefix, String fileName) { return prefix + " Backup loaded: " + fileName; }

    public static String c226(String prefix) { return prefix + " Failed to load backup."; }

    /**
     * Remaining protection time in seconds as a raw long; c228 is the English form.
     */
    public static String c227(long seconds) { return "§b[SERVER]: 🛡 Ten gracz ma ochronę po odrodzeniu jeszcze przez " + seconds + " s."; }

    public static String c228(long seconds) { return "§b[SERVER]: 🛡 That player has respawn protection for " + seconds + "s."; }

    /**
     * duration is preformatted, e.g. by c280 to c282.
     */
    public static String c229(String duration) { return "You must wait " + duration + " before applying to another clan."; }

    public static String c230(String duration) { return "Musisz poczekać " + duration + ", zanim wyślesz podanie do kolejnego klanu."; }

    public static String c231(String clanName) { return "You already have a pending application to " + clanName + "."; }

    public static String c232(String clanName) { return "Masz już oczekujące podanie do klanu " + clanName + "."; }

    public static String c233(String clanName) { return "Your application to " + clanName + " was sent."; }

    public static String c234(String clanName) { return "Twoje podanie do klanu " + clanName + " zostało wysłane."; }

    /**
     * Embeds acceptKey and denyKey verbatim inside the command text, so they must already be in
     * the form the command expects; c236 is the Polish form.
     */
    public static String c235(String playerName, String acceptKey, String denyKey) { return playerName + " applied to join your clan. Accept with /pvpclan manage applications accept " + acceptKey + ", deny with /pvpclan manage applications deny " + denyKey + ", or view all with /pvpclan manage applications view."; }

    public static String c236(String playerName, String acceptKey, String denyKey) { return playerName + " wysłał podanie do twojego klanu. Zaakceptuj je przez /pvpclan manage applications accept " + acceptKey + ", odrzuć przez /pvpclan manage applications deny " + denyKey + " albo wyświetl wszystkie przez /pvpclan manage applications view."; }

    /**
     * prefix and plural are joined with no space, and the count is added in brackets, e.g.
     * ("Admin", "s", 2) gives "§6[SERVER]: 🛡 Admins (2):".
     */
    public static String c237(String prefix, String plural, int count) { return "§6[SERVER]: 🛡 " + prefix + plural + " (" + count + "):"; }

    /**
     * Yellow list entry for a single name.
     */
    public static String c238(String name) { return "§e- " + name; }

    public static String c239(String playerName) { return playerName + " is already in a clan, so the application was removed."; }

    public static String c240(String playerName) { return playerName + " jest już w klanie, więc podanie zostało usunięte."; }

    public static String c241(String playerName, String remaining) { return playerName + " still has a clan membership cooldown of " + remaining + "."; }

    public static String c242(String playerName, String remaining) { return playerName + " ma jeszcze cooldown członkostwa w klanie: " + remaining + "."; }

    public static String c243(String playerName) { return playerName + " cannot join because one of their rivals is in this clan."; }

    public static String c244(String playerName) { return playerName + " nie może dołączyć, ponieważ w tym klanie znajduje się jego rywal."; }

    public static String c245(String playerName) { return "Accepted " + playerName + " into the clan."; }

    public static String c246(String playerName) { return "Zaakceptowano gracza " + playerName + " do klanu."; }

    public static String c247(String clanName) { return "Your application to " + clanName + " was accepted."; }

    public static String c248(String clanName) { return "Twoje podanie do klanu " + clanName + " zostało zaakceptowane."; }

    public static String c249(String playerName) { return "Denied " + playerName + "'s clan application."; }

    public static String c250(String playerName) { return "Odrzucono podanie gracza " + playerName + "."; }

    public static String c251(String clanName) { return "Your application to " + clanName + " was denied."; }

    public static String c252(String clanName) { return "Twoje podanie do klanu " + clanName + " zostało odrzucone."; }

    /**
     * The boolean prints as true or false, matching the open_entry setting name.
     */
    public static String c253(boolean openEntry) { return "open_entry is already set to " + openEntry + "."; }

    public static String c254(boolean openEntry) { return "open_entry jest już ustawione na " + openEntry + "."; }

    public static String c255(boolean openEntry) { return "Set open_entry to " + openEntry + "."; }

    public static String c256(boolean openEntry) { return "Ustawiono open_entry na " + openEntry + "."; }

    /**
     * Usage text with the prefix placed as the setting name, e.g. "admins" gives "... modify
     * admins <add|remove|list> [player]".
     */
    public static String c257(String prefix) { return "Usage: /pvpclan manage modify " + prefix + " <add|remove|list> [player]"; }

    public static String c258(String prefix) { return "Użycie: /pvpclan manage modify " + prefix + " <add|remove|list> [gracz]"; }

    public static String c259(String prefix) { return "Usage: /pvpclan manage modify " + prefix + " list"; }

    public static String c260(String prefix) { return "Użycie: /pvpclan manage modify " + prefix + " list"; }

    public static String c261(String text) { return "§6[SERVER]: 🛡 " + text; }

    public static String c262(String text) { return "§e- " + text; }

    public static String c263(String prefix) { return "Usage: /pvpclan manage modify " + prefix + " <add|remove> <player>"; }

    public static String c264(String prefix) { return "Użycie: /pvpclan manage modify " + prefix + " <add|remove> <gracz>"; }

    /**
     * c265 to c268 are plain joins with no separator.
     */
    public static String c265(String left, String right) { return left + right; }

    public static String c266(String left, String right) { return left + right; }

    public static String c267(String left, String center, String right) { return left + center + right; }

    public static String c268(String left, String center, String right) { return left + center + right; }

    /**
     * Notice to the clan that a member was kicked; c270 is the Polish form.
     */
    public static String c269(String playerName) { return playerName + " was kicked from your clan."; }

    public static String c270(String playerName) { return playerName + " został wyrzucony z twojego klanu."; }

    public static String c271(String clanName) { return "You were kicked from clan " + clanName + "."; }

    public static String c272(String clanName) { return "Zostałeś wyrzucony z klanu " + clanName + "."; }

    public static String c273(String text) { return "§6[SERVER]: 🛡 " + text; }

    /**
     * c274 to c278 pair a yellow command with a gray description after " §7- ".
     */
    public static String c274(String text) { return "§e/pvpclan create <name> §7- " + text; }

    public static String c275(String text) { return "§e/pvpclan join <name> §7- " + text; }

    public static String c276(String text) { return "§e/pvpclan leave §7- " + text; }

    public static String c277(String text) { return "§e/pvpclan info <name> §7- " + text; }

    public static String c278(String text) { return "§e/pvpclan list §7- " + text; }

    public static String c279(String text) { return "§7" + text; }

    /**
     * No zero padding, e.g. (2, 5) gives "2h 5m" and (0, 7) gives "0h 7m"; c281 and c282 use the
     * same style for smaller units.
     */
    public static String c280(long hours, long minutes) { return hours + "h " + minutes + "m"; }

    public static String c281(long minutes, long seconds) { return minutes + "m " + seconds + "s"; }

    public static String c282(long seconds) { return seconds + "s"; }

    public static String c283(String text) { return "§6[SERVER]: 🛡 " + text; }

    /**
     * The rival limit is printed as a plain integer; c285 is the English form.
     */
    public static String c284(int maxPerPlayer) { return "§c[SERVER]: ⚔ Osiągnąłeś maksymalną liczbę rywali (" + maxPerPlayer + ")."; }

    public static String c285(int maxPerPlayer) { return "§c[SERVER]: ⚔ You have reached the maximum number of rivals (" + maxPerPlayer + ")."; }

    public static String c286(String playerName, int maxPerPlayer) { return "§c[SERVER]: ⚔ " + playerName + " osiągnął maksymalną liczbę rywali (" + maxPerPlayer + ")."; }

    public static String c287(String playerName, int maxPerPlayer) { return "§c[SERVER]: ⚔ " + playerName + " has reached the maximum number of rivals (" + maxPerPlayer + ")."; }

    /**
     * Log text when the rival limit cannot be enforced.
     */
    public static String c288(String message) { return "Could not enforce rival limit: " + message; }

    /**
     * Goal descriptions: duration is text, while kills is a plain integer, e.g. c292(3) gives
     * "increase the kill streak by 3".
     */
    public static String c289(String duration) { return "najwyższy wzrost serii zabójstw w czasie " + duration; }

    public static String c290(String duration) { return "highest kill-streak gain over " + duration; }

    public static String c291(int kills) { return "zwiększenie serii zabójstw o " + kills; }

    public static String c292(int kills) { return "increase the kill streak by " + kills; }

    /**
     * c293 and c294 confirm to the proposer. c295 and c296 inform the other side and name
     * rivalName inside the "/rivals rules" command hint.
     */
    public static String c293(String playerName, String goal) { return "§6[SERVER]: 🔥 Zaproponowano graczowi " + playerName + " cel: " + goal + "."; }

    public static String c294(String playerName, String goal) { return "§6[SERVER]: 🔥 Proposed a goal to " + playerName + ": " + goal + "."; }

    public static String c295(String playerName, String goal, String rivalName) { return "§6[SERVER]: 🔥 " + playerName + " proposed a rivalry goal: " + goal + ". Use /rivals rules " + rivalName + " accept or deny."; }

    public static String c296(String playerName, String goal, String rivalName) { return "§6[SERVER]: 🔥 " + playerName + " zaproponował cel rywalizacji: " + goal + ". Użyj /rivals rules " + rivalName + " accept albo deny."; }

    /**
     * Log text for a failed rivalry goal creation.
     */
    public static String c297(String message) { return "Could not create kill-streak rivalry goal: " + message; }

    /**
     * c298 to c301 attach a unit letter with no space, e.g. 2 gives "2d".
     */
    public static String c298(long days) { return days + "d"; }

    public static String c299(long hours) { return hours + "h"; }

    public static String c300(long minutes) { return minutes + "m"; }

    public static String c301(long seconds) { return seconds + "s"; }

    /**
     * Log text tagged "[opvp]" for a failed flush of rivalry data.
     */
    public static String c302(String message) { return "[opvp] Could not flush rivalry data: " + message; }

    /**
     * Names the persistence method being accessed together with the error text.
     */
    public static String c303(String method, String message) { return "[opvp] Could not access rivalry persistence method " + method + ": " + message; }

    /**
     * Inserts both arguments as raw JSON, so chartId must already be quoted, e.g. ("\"players\"",
     * "{\"value\":3}") gives {"chartId":"players","data":{"value":3}}.
     */
    public static String c304(String chartId, String payload) { return "{\"chartId\":" + chartId + ",\"data\":" + payload + "}"; }

    /**
     * value is also inserted raw, so "3" yields a JSON number and "\"x\"" a JSON string.
     */
    public static String c305(String value) { return "{\"value\":" + value + "}"; }

    /**
     * Debug log showing the JSON sent to bStats.
     */
    public static String c306(String json) { return "Sent bStats metrics data: " + json; }

    /**
     * The HTTP status code is printed as an integer.
     */
    public static String c307(int status) { return "bStats response status: " + status; }

    /**
     * Builds the bStats server object. The numeric fields are printed as JSON numbers, while the
     * string fields are inserted raw, so each must arrive already quoted and escaped to produce
     * valid JSON.
     */
    public static String c308(
            int playerAmount,
            int onlineMode,
            String bukkitVersion,
            String bukkitName,
            String javaVersion,
            String osName,
            String osArch,
            String osVersion,
            int coreCount,
            String service,
            String serverUuid,
            String metricsVersion) {
        return "{\"playerAmount\":" + playerAmount + ",\"onlineMode\":" + onlineMode + ",\"bukkitVersion\":" + bukkitVersion
                + ",\"bukkitName\":" + bukkitName + ",\"javaVersion\":" + javaVersion + ",\"osName\":"
                + osName + ",\"osArch\":" + osArch + ",\"osVersion\":" + osVersion + ",\"coreCount\":"
                + coreCount + ",\"service\":" + service + ",\"serverUUID\":" + serverUuid + ",\"metricsVersion\":"
                + metricsVersion + "}";
    }

    /**
     * c309 gives "<tag>.zip", and c310 gives "<tag>.zip.tmp" for the temporary copy.
     */
    public static String c309(String dateTag) { return dateTag + ".zip"; }

    public static String c310(String dateTag) { return dateTag + ".zip.tmp"; }

    /**
     * Blue confirmation line naming the created backup.
     */
    public static String c311(String name) { return "§9[SERVER]: 🔧 Modern-compatible backup created: " + name; }
}
