/*
 * Builds every text the rest of the code needs by plain string concatenation: chat lines with
 * Minecraft § formatting codes, log and error texts, dotted storage keys, file names and small
 * JSON documents. Each method fills one fixed template and returns a new String. No state is held,
 * so calls may happen in any order. Player-facing messages mostly come as Polish and English pairs
 * on neighbouring methods with identical parameters. A null argument is not rejected: Java
 * concatenation writes it as the text "null".
 */
package me.evrilor.opvp.classic;

/**
 * Static helpers that build the plugin's concatenated strings.
 */
public final class ConcatCompat {
    /**
     * The private constructor has an empty body and keeps the class from being instantiated
     * elsewhere; every member is static, so no instance is ever needed.
     */
    private ConcatCompat() {
    }

    /**
     * Joins two strings with a single colon and no spaces, so c0("a", "b") returns "a:b". A colon
     * inside either part is not escaped: c0("a:b", "c") and c0("a", "b:c") both give "a:b:c", so
     * the result cannot be split back unambiguously.
     */
    public static String c0(String left, String right) {
        return left + ":" + right;
    }

    /**
     * Polish counterpart of c2. The limit is printed in decimal inside parentheses, so limit 3
     * ends the text with "(3)." The leading §c is Minecraft's red formatting code, and "[SERVER]:
     * " follows it directly.
     */
    public static String c1(int limit) {
        return "§c[SERVER]: Osiągnąłeś maksymalną liczbę aktywnych nagród (" + limit + ").";
    }

    /**
     * English text for the cap on bounties a player may set; c2(5) ends with "(5).", and a
     * negative limit prints with its minus sign.
     */
    public static String c2(int limit) {
        return "§c[SERVER]: You have reached the maximum number of active bounties you can set (" + limit + ").";
    }

    /**
     * Polish and English (c4) versions of the cap on bounties placed on one target; the int is
     * formatted the same way as in c1.
     */
    public static String c3(int limit) {
        return "§c[SERVER]: Ten gracz ma już maksymalną liczbę aktywnych nagród (" + limit + ").";
    }

    public static String c4(int limit) {
        return "§c[SERVER]: That player already has the maximum number of active bounties (" + limit + ").";
    }

    /**
     * Indented list line: two leading spaces, then the label in yellow (§e), an em dash in gray
     * (§7) before the description, and the detail in dark gray (§8) inside parentheses. c5("/x",
     * "does y", "z") gives "  §e/x §7— does y §8(z)".
     */
    public static String c5(String label, String description, String detail) {
        return "  §e" + label + " §7— " + description + " §8(" + detail + ")";
    }

    /**
     * The wording names a range from 0 to max, but the method only prints max and checks nothing,
     * so a negative max still yields a message.
     */
    public static String c6(int max) {
        return "§c[SERVER]: Slot musi mieścić się między 0 a " + max + ".";
    }

    public static String c7(int max) {
        return "§c[SERVER]: The slot must be between 0 and " + max + ".";
    }

    /**
     * Gold (§6) confirmation prompt. The words the player is told to type differ by language:
     * "tak" or "nie" here, "yes" or "no" in c9.
     */
    public static String c8(String selection) {
        return "§6[SERVER]: Wybrano " + selection + ". Potwierdzasz? Wpisz tak lub nie.";
    }

    public static String c9(String selection) {
        return "§6[SERVER]: Selected " + selection + ". Confirm? Type yes or no.";
    }

    /**
     * Produces exactly the same text as c1 for the same limit; c10 through c13 repeat c1 through
     * c4 word for word, so a wording change made in one set has to be made in the other to keep
     * them alike.
     */
    public static String c10(int limit) {
        return "§c[SERVER]: Osiągnąłeś maksymalną liczbę aktywnych nagród (" + limit + ").";
    }

    public static String c11(int limit) {
        return "§c[SERVER]: You have reached the maximum number of active bounties you can set (" + limit + ").";
    }

    public static String c12(int limit) {
        return "§c[SERVER]: Ten gracz ma już maksymalną liczbę aktywnych nagród (" + limit + ").";
    }

    public static String c13(int limit) {
        return "§c[SERVER]: That player already has the maximum number of active bounties (" + limit + ").";
    }

    /**
     * Confirmation after setting a bounty, in Polish here and in English in c15; the target name
     * is inserted as given between the fixed texts.
     */
    public static String c14(String target) {
        return "§6[SERVER]: Ustawiono nagrodę za gracza " + target + ". Przedmiot został bezpiecznie przeniesiony do depozytu.";
    }

    public static String c15(String target) {
        return "§6[SERVER]: Bounty set on " + target + ". The item was safely moved into escrow.";
    }

    /**
     * Three free-form strings appear in the order placer, target, amount. The amount is a
     * preformatted string, for example one shaped like c20's "3x Diamond".
     */
    public static String c16(String placer, String target, String amount) {
        return "§6[SERVER]: " + placer + " wyznaczył wartościową nagrodę za gracza " + target + ": " + amount + ".";
    }

    public static String c17(String placer, String target, String amount) {
        return "§6[SERVER]: " + placer + " placed a valuable bounty on " + target + ": " + amount + ".";
    }

    /**
     * The count is inserted as a bare decimal with no plural handling; the Polish text writes both
     * forms "nagrodę/nagrody" and the English c19 writes "reward(s)". c19("A", 2, "B") reads
     * "§6[SERVER]: A claimed 2 bounty reward(s) for killing B."
     */
    public static String c18(String claimer, int count, String victim) {
        return "§6[SERVER]: " + claimer + " odebrał " + count + " nagrodę/nagrody za pokonanie " + victim + ".";
    }

    public static String c19(String claimer, int count, String victim) {
        return "§6[SERVER]: " + claimer + " claimed " + count + " bounty reward(s) for killing " + victim + ".";
    }

    /**
     * Quantity label: c20(3, "Diamond") returns "3x Diamond". Zero or negative counts print as
     * given, so a count of 0 gives "0x Diamond".
     */
    public static String c20(int count, String item) {
        return count + "x " + item;
    }

    /**
     * Log texts carry no formatting codes; the error follows a colon and a space, so c21(null)
     * yields "Could not load bounties: null".
     */
    public static String c21(String error) {
        return "Could not load bounties: " + error;
    }

    /**
     * Appends ".tmp" to the full path text, so "data/bounties.yml" becomes "data/bounties.yml.tmp"
     * and the original extension is kept. c114, c156 and c165 produce the same suffix.
     */
    public static String c22(String path) {
        return path + ".tmp";
    }

    /**
     * Pipe-separated record of six fields in the fixed order id, issuer, target, item, createdAt,
     * extra; createdAt is printed as a decimal long. No field is escaped, so a "|" inside any
     * string field adds a separator and shifts every later field when the text is split on "|".
     * c23("1", "a", "b", "x", 5, "e") gives "1|a|b|x|5|e".
     */
    public static String c23(String id, String issuer, String target, String item, long createdAt, String extra) {
        return id + "|" + issuer + "|" + target + "|" + item + "|" + createdAt + "|" + extra;
    }

    public static String c24(String error) {
        return "Could not save bounties: " + error;
    }

    /**
     * Load and save failure texts for clan access data are c25 and c36; both append the error
     * after a colon and a space.
     */
    public static String c25(String error) {
        return "Failed to load clan access data: " + error;
    }

    /**
     * Key prefix ending in a dot, so the field helpers that follow add no dot of their own:
     * c27(c26("red")) gives "clan.red.owner". c31 repeats c26, and c32 to c35 repeat c27 to c30.
     * Feeding c27 a prefix without the trailing dot, such as c94's output, would give
     * "clan.redowner".
     */
    public static String c26(String clan) {
        return "clan." + clan + ".";
    }

    public static String c27(String prefix) {
        return prefix + "owner";
    }

    public static String c28(String prefix) {
        return prefix + "open_entry";
    }

    public static String c29(String prefix) {
        return prefix + "application_approvers";
    }

    public static String c30(String prefix) {
        return prefix + "admins";
    }

    public static String c31(String clan) {
        return "clan." + clan + ".";
    }

    public static String c32(String prefix) {
        return prefix + "owner";
    }

    public static String c33(String prefix) {
        return prefix + "open_entry";
    }

    public static String c34(String prefix) {
        return prefix + "application_approvers";
    }

    public static String c35(String prefix) {
        return prefix + "admins";
    }

    public static String c36(String error) {
        return "Failed to save clan access data: " + error;
    }

    public static String c37(String error) {
        return "Failed to load clan applications: " + error;
    }

    /**
     * Full key for a clan's applications section, "clan.<clan>.applications"; unlike c26, it ends
     * in a field name rather than a dot.
     */
    public static String c38(String clan) {
        return "clan." + clan + ".applications";
    }

    /**
     * Key under an "applicant." root rather than "clan.", so c39("42") returns
     * "applicant.42.name".
     */
    public static String c39(String id) {
        return "applicant." + id + ".name";
    }

    public static String c40(String error) {
        return "Failed to save clan applications: " + error;
    }

    public static String c41(String error) {
        return "Failed to accept clan application: " + error;
    }

    /**
     * Only "[Clan Chat] " and ": " are fixed text. No spaces are added between rank, clanTag and
     * name, so any spacing or colour codes must already be inside those arguments. The fixed ": "
     * sits between name and sender: c42("P", "R", "T", "N", "S", "M") gives "P[Clan Chat] RTN:
     * SM".
     */
    public static String c42(String prefix, String rank, String clanTag, String name, String sender, String message) {
        return prefix + "[Clan Chat] " + rank + clanTag + name + ": " + sender + message;
    }

    /**
     * Puts a red server prefix before any message; c128, c132, c133 and c135 return the same text.
     */
    public static String c43(String message) {
        return "§c[SERVER]: " + message;
    }

    /**
     * Joiners with no separator: c44("a", "b", "c") is "abc" and c45("a", "b") is "ab". The other
     * two- and three-argument joiners in the class, such as c117 or c202, behave the same.
     */
    public static String c44(String a, String b, String c) {
        return a + b + c;
    }

    public static String c45(String a, String b) {
        return a + b;
    }

    public static String c46(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * The tag is inserted raw, and the " §7" that follows switches to gray before the colour name,
     * whatever codes the tag contains; c48 is the Polish version.
     */
    public static String c47(String tag, String color) {
        return "Current clan tag: " + tag + " §7(color: " + color + ")";
    }

    public static String c48(String tag, String color) {
        return "Aktualny tag klanu: " + tag + " §7(kolor: " + color + ")";
    }

    public static String c49(String tag) {
        return "Clan tag changed to " + tag + ".";
    }

    public static String c50(String tag) {
        return "Tag klanu został zmieniony na " + tag + ".";
    }

    /**
     * Three parts are joined with nothing between them and followed by a period, so c51("§c",
     * "red", "§r") gives "Clan tag color changed to §cred§r."
     */
    public static String c51(String a, String b, String c) {
        return "Clan tag color changed to " + a + b + c + ".";
    }

    public static String c52(String a, String b, String c) {
        return "Kolor tagu klanu został zmieniony na " + a + b + c + ".";
    }

    /**
     * Aqua (§b) server prefix. c54, c61, c120 and c178 use the same "[SERVER]: " prefix without
     * any colour code.
     */
    public static String c53(String message) {
        return "§b[SERVER]: " + message;
    }

    public static String c54(String message) {
        return "[SERVER]: " + message;
    }

    /**
     * Cooldown texts take seconds as a long and print the number unconverted, so c55(90) reads
     * "Minimum clan cooldown is 90 seconds." rather than using minutes.
     */
    public static String c55(long seconds) {
        return "Minimum clan cooldown is " + seconds + " seconds.";
    }

    public static String c56(long seconds) {
        return "Minimalny cooldown klanu to " + seconds + " sekund.";
    }

    public static String c57(long seconds) {
        return "Clan cooldown set to " + seconds + " seconds.";
    }

    public static String c58(long seconds) {
        return "Cooldown klanu ustawiono na " + seconds + " sekund.";
    }

    /**
     * The command is placed right after a slash, so it must be passed without its own:
     * c60("spawn") gives "...use /spawn during Combat Mode.", while "/spawn" would give "//spawn".
     */
    public static String c59(String command) {
        return "§c[SERVER]: Nie możesz używać /" + command + " podczas Combat Mode.";
    }

    public static String c60(String command) {
        return "§c[SERVER]: You cannot use /" + command + " during Combat Mode.";
    }

    public static String c61(String message) {
        return "[SERVER]: " + message;
    }

    /**
     * One-line clan summary in which booleans print as "true" or "false" and both cooldowns get an
     * "s" suffix. c62("A", "B", true, false, true, 30, 60, false) yields "Clan: A | Owner: B |
     * autonomy=true | pvp=false | pvpdrops=true | pvp_cooldown=30s | pvpdrops_cooldown=60s |
     * friendly_fire=false". c63 translates only the "Clan" and "Owner" labels.
     */
    public static String c62(String clan, String owner, boolean autonomy, boolean pvp, boolean pvpDrops, long pvpCooldown, long pvpDropsCooldown, boolean friendlyFire) {
        return "Clan: " + clan + " | Owner: " + owner + " | autonomy=" + autonomy + " | pvp=" + pvp + " | pvpdrops=" + pvpDrops + " | pvp_cooldown=" + pvpCooldown + "s | pvpdrops_cooldown=" + pvpDropsCooldown + "s | friendly_fire=" + friendlyFire;
    }

    public static String c63(String clan, String owner, boolean autonomy, boolean pvp, boolean pvpDrops, long pvpCooldown, long pvpDropsCooldown, boolean friendlyFire) {
        return "Klan: " + clan + " | Właściciel: " + owner + " | autonomy=" + autonomy + " | pvp=" + pvp + " | pvpdrops=" + pvpDrops + " | pvp_cooldown=" + pvpCooldown + "s | pvpdrops_cooldown=" + pvpDropsCooldown + "s | friendly_fire=" + friendlyFire;
    }

    /**
     * Header for the clan list with the count in parentheses; c66 and c67 build one "- " line per
     * clan with its owner and member count.
     */
    public static String c64(int count) {
        return "Clans on the server (" + count + "):";
    }

    public static String c65(int count) {
        return "Klany na serwerze (" + count + "):";
    }

    public static String c66(String clan, String owner, int members) {
        return "- " + clan + " | Owner: " + owner + " | Members: " + members;
    }

    public static String c67(String clan, String owner, int members) {
        return "- " + clan + " | Właściciel: " + owner + " | Członkowie: " + members;
    }

    /**
     * Puts a single space between prefix and message, so c68("X", "hi") is "[SERVER]: X hi".
     */
    public static String c68(String prefix, String message) {
        return "[SERVER]: " + prefix + " " + message;
    }

    /**
     * c69 returns "/cmd", and c70 returns the same with a trailing space, so c70("pvp") is "/pvp "
     * with room left for an argument.
     */
    public static String c69(String command) {
        return "/" + command;
    }

    public static String c70(String command) {
        return "/" + command + " ";
    }

    /**
     * The time arrives already formatted as a string. The Polish text puts a space before "s" ("12
     * s"), while the English c72 attaches it ("12s").
     */
    public static String c71(String time) {
        return "Zmiana PVP jest zablokowana jeszcze przez " + time + " s.";
    }

    public static String c72(String time) {
        return "You cannot change PVP for another " + time + "s.";
    }

    /**
     * The state word is inserted exactly as given, so its language depends on the argument. c73 to
     * c76 wrap it in "already" and "turned" texts.
     */
    public static String c73(String state) {
        return "PVP jest już " + state + ".";
    }

    public static String c74(String state) {
        return "PVP is already " + state + ".";
    }

    public static String c75(String state) {
        return "PVP " + state + ".";
    }

    public static String c76(String state) {
        return "PVP turned " + state + ".";
    }

    /**
     * c77 and c78 refuse disabling PVP drops after combat, while c79 and c80 refuse any change;
     * c81 to c84 mirror c73 to c76 for drops.
     */
    public static String c77(String time) {
        return "Nie możesz wyłączyć PVPdrops jeszcze przez " + time + " s po walce.";
    }

    public static String c78(String time) {
        return "You cannot disable PVP drops for another " + time + "s after combat.";
    }

    public static String c79(String time) {
        return "Zmiana PVPdrops jest zablokowana jeszcze przez " + time + " s.";
    }

    public static String c80(String time) {
        return "You cannot change PVP drops for another " + time + "s.";
    }

    public static String c81(String state) {
        return "PVPdrops jest już " + state + ".";
    }

    public static String c82(String state) {
        return "PVP drops are already " + state + ".";
    }

    public static String c83(String state) {
        return "PVPdrops " + state + ".";
    }

    public static String c84(String state) {
        return "PVP drops turned " + state + ".";
    }

    /**
     * Load and save failure texts for clan data are c85 and c104.
     */
    public static String c85(String error) {
        return "Could not load clans: " + error;
    }

    /**
     * Builds full keys in one step: c86("red") returns "clan.red.name", the same as
     * c95(c94("red")). c86 to c93 and c95 to c102 name the same eight fields.
     */
    public static String c86(String clan) {
        return "clan." + clan + ".name";
    }

    public static String c87(String clan) {
        return "clan." + clan + ".owner";
    }

    public static String c88(String clan) {
        return "clan." + clan + ".pvpAutonomy";
    }

    public static String c89(String clan) {
        return "clan." + clan + ".pvp";
    }

    public static String c90(String clan) {
        return "clan." + clan + ".pvpDrops";
    }

    public static String c91(String clan) {
        return "clan." + clan + ".pvpCooldown";
    }

    public static String c92(String clan) {
        return "clan." + clan + ".pvpDropsCooldown";
    }

    public static String c93(String clan) {
        return "clan." + clan + ".members";
    }

    /**
     * This prefix has no trailing dot, because c95 to c102 add their own leading dot. Pairing it
     * with a trailing-dot prefix breaks the key: c95(c26("red")) gives "clan.red..name", with an
     * empty segment. c94 therefore pairs only with the leading-dot helpers, and c26, c106 and c110
     * pair only with the dotless ones.
     */
    public static String c94(String clan) {
        return "clan." + clan;
    }

    public static String c95(String prefix) {
        return prefix + ".name";
    }

    public static String c96(String prefix) {
        return prefix + ".owner";
    }

    public static String c97(String prefix) {
        return prefix + ".pvpAutonomy";
    }

    public static String c98(String prefix) {
        return prefix + ".pvp";
    }

    public static String c99(String prefix) {
        return prefix + ".pvpDrops";
    }

    public static String c100(String prefix) {
        return prefix + ".pvpCooldown";
    }

    public static String c101(String prefix) {
        return prefix + ".pvpDropsCooldown";
    }

    public static String c102(String prefix) {
        return prefix + ".members";
    }

    /**
     * Per-player key under a "player." root, so c103("u1") returns
     * "player.u1.lastMembershipChange".
     */
    public static String c103(String player) {
        return "player." + player + ".lastMembershipChange";
    }

    public static String c104(String error) {
        return "Could not save clans: " + error;
    }

    public static String c105(String error) {
        return "Could not load clan tags: " + error;
    }

    /**
     * Same trailing-dot prefix as c26, used here for clan tags; c107 to c109 and c111 to c113
     * append "owner", "tag" and "color" with no dot.
     */
    public static String c106(String clan) {
        return "clan." + clan + ".";
    }

    public static String c107(String prefix) {
        return prefix + "owner";
    }

    public static String c108(String prefix) {
        return prefix + "tag";
    }

    public static String c109(String prefix) {
        return prefix + "color";
    }

    public static String c110(String clan) {
        return "clan." + clan + ".";
    }

    public static String c111(String prefix) {
        return prefix + "owner";
    }

    public static String c112(String prefix) {
        return prefix + "tag";
    }

    public static String c113(String prefix) {
        return prefix + "color";
    }

    public static String c114(String path) {
        return path + ".tmp";
    }

    /**
     * The save failure (c115) and the failure to replace the tag file (c116) have separate texts,
     * so the log shows which step failed.
     */
    public static String c115(String error) {
        return "Could not save clan tags: " + error;
    }

    public static String c116(String error) {
        return "Could not replace clan tag file: " + error;
    }

    public static String c117(String a, String b) {
        return a + b;
    }

    public static String c118(String a, String b) {
        return a + b;
    }

    public static String c119(String a, String b) {
        return a + b;
    }

    public static String c120(String message) {
        return "[SERVER]: " + message;
    }

    public static String c121(String error) {
        return "Failed to disband clan: " + error;
    }

    /**
     * Appends "#" with nothing after it, whereas c167 appends "#" followed by an index.
     */
    public static String c122(String value) {
        return value + "#";
    }

    /**
     * c123 and c124 join two parts with a colon, exactly like c0.
     */
    public static String c123(String a, String b) {
        return a + ":" + b;
    }

    public static String c124(String a, String b) {
        return a + ":" + b;
    }

    /**
     * Load and save failure texts for the heirs file are c125 and c127.
     */
    public static String c125(String error) {
        return "Could not load heirs.properties: " + error;
    }

    /**
     * Produces one "key=value" line in Java properties text form. Neither part is escaped:
     * java.util.Properties also treats ":" and whitespace as separators, so a key containing "=",
     * ":" or a space would be split early when read back. c126("a", "b") gives "a=b".
     */
    public static String c126(String key, String value) {
        return key + "=" + value;
    }

    public static String c127(String error) {
        return "Could not save heirs.properties: " + error;
    }

    public static String c128(String message) {
        return "§c[SERVER]: " + message;
    }

    public static String c129(String a, String b) {
        return a + b;
    }

    public static String c130(String a, String b) {
        return a + b;
    }

    /**
     * Bullet line: a gold code, a space, a white code, then the bullet and the text, so c131("x")
     * is "§6 §f• x".
     */
    public static String c131(String text) {
        return "§6 §f• " + text;
    }

    public static String c132(String message) {
        return "§c[SERVER]: " + message;
    }

    public static String c133(String message) {
        return "§c[SERVER]: " + message;
    }

    public static String c134(String a, String b, String c) {
        return a + b + c;
    }

    public static String c135(String message) {
        return "§c[SERVER]: " + message;
    }

    /**
     * Help lines for the heirs command: the prefix, then the fixed command syntax, a dark gray
     * (§8) dash and the description.
     */
    public static String c136(String prefix, String description) {
        return prefix + "/heirs add <player> §8- " + description;
    }

    public static String c137(String prefix, String description) {
        return prefix + "/heirs remove <player> §8- " + description;
    }

    public static String c138(String prefix, String description) {
        return prefix + "/heirs list §8- " + description;
    }

    /**
     * Copies the text through a StringBuilder, so the result equals s. A null s becomes the
     * four-character string "null", because append(String) writes "null" for null.
     */
    public static String c139(String s) {
        return new StringBuilder().append(s).toString();
    }

    /**
     * The tag is followed directly by §f, which switches the message to white. No space is
     * inserted, so the tag must carry its own trailing space if one is wanted. c144, c213 and c214
     * are identical.
     */
    public static String c140(String tag, String message) {
        return "§b[SERVER]: " + tag + "§f" + message;
    }

    /**
     * Shows the kill total in aqua: c141(12) gives "§bTotal kills: 12".
     */
    public static String c141(int kills) {
        return "§bTotal kills: " + kills;
    }

    public static String c142(String text) {
        return "§b" + text;
    }

    public static String c143(String text) {
        return "§b" + text;
    }

    public static String c144(String tag, String message) {
        return "§b[SERVER]: " + tag + "§f" + message;
    }

    /**
     * The label and int are joined without a separator, so the label carries its own spacing:
     * c145("Kills: ", 4) gives "§bKills: 4". c146 and c147 are identical.
     */
    public static String c145(String label, int value) {
        return "§b" + label + value;
    }

    public static String c146(String label, int value) {
        return "§b" + label + value;
    }

    public static String c147(String label, int value) {
        return "§b" + label + value;
    }

    public static String c148(String text) {
        return "§b" + text;
    }

    public static String c149(String text) {
        return "§b" + text;
    }

    /**
     * Adds ".json", so c150("stats") returns "stats.json".
     */
    public static String c150(String name) {
        return name + ".json";
    }

    /**
     * Unlike c140, puts a plain space between tag and message and no §f; c152 does the same with
     * an int value.
     */
    public static String c151(String tag, String message) {
        return "§b[SERVER]: " + tag + " " + message;
    }

    public static String c152(String tag, int value) {
        return "§b[SERVER]: " + tag + " " + value;
    }

    /**
     * Polish usage line for a command taking a player and an on/off argument; the command is
     * passed without a slash.
     */
    public static String c153(String command) {
        return "§c[SERVER]: Użycie: /" + command + " <gracz> <on|off>";
    }

    /**
     * The white code comes before the tag here, so both the tag and the message render white after
     * "§b[SERVER]: ".
     */
    public static String c154(String tag, String message) {
        return "§b[SERVER]: §f" + tag + " " + message;
    }

    /**
     * Load and save failure texts for the kill registry are c155 and c157; c156 forms its ".tmp"
     * path like c22.
     */
    public static String c155(String error) {
        return "Failed to load kill registry: " + error;
    }

    public static String c156(String path) {
        return path + ".tmp";
    }

    public static String c157(String error) {
        return "Failed to save kill registry: " + error;
    }

    /**
     * Listing line: an aqua bullet, the name in white, then an aqua dash and the detail. c158 and
     * c159 are identical.
     */
    public static String c158(String name, String detail) {
        return "§b• §f" + name + " §b— " + detail;
    }

    public static String c159(String name, String detail) {
        return "§b• §f" + name + " §b— " + detail;
    }

    public static String c160(String error) {
        return "Could not load kill streak data: " + error;
    }

    /**
     * Trailing-dot prefix for per-player streak data, followed by c162 to c164, so
     * c162(c161("u1")) gives "player.u1.current".
     */
    public static String c161(String uuid) {
        return "player." + uuid + ".";
    }

    public static String c162(String prefix) {
        return prefix + "current";
    }

    public static String c163(String prefix) {
        return prefix + "best";
    }

    public static String c164(String prefix) {
        return prefix + "name";
    }

    public static String c165(String path) {
        return path + ".tmp";
    }

    public static String c166(String error) {
        return "Could not save kill streak data: " + error;
    }

    /**
     * Numbered name: c167("Bob", 2) returns "Bob#2", as do c168 and c170. c169 appends "#3"
     * whatever the name.
     */
    public static String c167(String name, int index) {
        return name + "#" + index;
    }

    public static String c168(String name, int index) {
        return name + "#" + index;
    }

    public static String c169(String name) {
        return name + "#3";
    }

    public static String c170(String name, int index) {
        return name + "#" + index;
    }

    /**
     * Startup text reporting the language setting, inserted as given.
     */
    public static String c171(String language) {
        return "opvp enabled. Language: " + language;
    }

    /**
     * c172 and c173 add a leading dot like c98 and c99, so they take a prefix without a trailing
     * dot. c174 and c175 build full keys under the plural root "players.", which is separate from
     * the "player." root used by c103 and c161.
     */
    public static String c172(String prefix) {
        return prefix + ".pvp";
    }

    public static String c173(String prefix) {
        return prefix + ".pvpDrops";
    }

    public static String c174(String player) {
        return "players." + player + ".pvp";
    }

    public static String c175(String player) {
        return "players." + player + ".pvpDrops";
    }

    /**
     * The prefix goes directly before "[SERVER]: " with no space, so a colour code passed as the
     * prefix colours the whole line. c177("§c", 5) gives "§c[SERVER]: You cannot disable PVP drops
     * for another 5s after Combat Mode ends."
     */
    public static String c176(String prefix, long seconds) {
        return prefix + "[SERVER]: Nie możesz wyłączyć dropu PvP jeszcze przez " + seconds + " s po zakończeniu Combat Mode.";
    }

    public static String c177(String prefix, long seconds) {
        return prefix + "[SERVER]: You cannot disable PVP drops for another " + seconds + "s after Combat Mode ends.";
    }

    public static String c178(String message) {
        return "[SERVER]: " + message;
    }

    /**
     * Minutes arrive as a preformatted string; c183 and c184 repeat c179 and c180 word for word.
     */
    public static String c179(String minutes) {
        return "You must wait " + minutes + " minutes before joining a clan.";
    }

    public static String c180(String minutes) {
        return "Musisz odczekać " + minutes + " minut przed dołączeniem do klanu.";
    }

    public static String c181(String clan) {
        return "Clan created: " + clan;
    }

    public static String c182(String clan) {
        return "Utworzono klan: " + clan;
    }

    public static String c183(String minutes) {
        return "You must wait " + minutes + " minutes before joining a clan.";
    }

    public static String c184(String minutes) {
        return "Musisz odczekać " + minutes + " minut przed dołączeniem do klanu.";
    }

    public static String c185(String clan) {
        return "You joined clan " + clan + ".";
    }

    public static String c186(String clan) {
        return "Dołączyłeś do klanu " + clan + ".";
    }

    public static String c187(String clan) {
        return "You left clan " + clan + ".";
    }

    public static String c188(String clan) {
        return "Opuściłeś klan " + clan + ".";
    }

    /**
     * Takes a boxed Boolean: true and false print as "true" and "false", and a null value prints
     * "null".
     */
    public static String c189(Boolean value) {
        return "Friendly fire is now " + value + ".";
    }

    public static String c190(Boolean value) {
        return "Friendly fire jest teraz " + value + ".";
    }

    /**
     * The name comes first, then the boxed value, with the same null handling as c189.
     */
    public static String c191(String name, Boolean value) {
        return name + " is now " + value + ".";
    }

    public static String c192(String name, Boolean value) {
        return name + " jest teraz " + value + ".";
    }

    /**
     * Reports a minimum in seconds; c195 and c196 report the new value with the setting's name
     * first.
     */
    public static String c193(long seconds) {
        return "Minimum is " + seconds + " seconds.";
    }

    public static String c194(long seconds) {
        return "Minimum to " + seconds + " sekund.";
    }

    public static String c195(String name, long seconds) {
        return name + " is now " + seconds + " seconds.";
    }

    public static String c196(String name, long seconds) {
        return name + " wynosi teraz " + seconds + " sekund.";
    }

    /**
     * Disband messages in English and Polish. c199 repeats c121's failure text.
     */
    public static String c197(String clan) {
        return "Clan " + clan + " has been disbanded.";
    }

    public static String c198(String clan) {
        return "Klan " + clan + " został rozwiązany.";
    }

    public static String c199(String error) {
        return "Failed to disband clan: " + error;
    }

    /**
     * The state comes already worded in the right language; c200 is Polish and c201 English, and
     * c206 and c207 do the same for drops.
     */
    public static String c200(String state) {
        return "[SERVER]: PvP jest obecnie " + state + ".";
    }

    public static String c201(String state) {
        return "[SERVER]: PvP is currently " + state + ".";
    }

    public static String c202(String a, String b) {
        return a + b;
    }

    public static String c203(String a, String b) {
        return a + b;
    }

    public static String c204(String a, String b) {
        return a + b;
    }

    public static String c205(String a, String b) {
        return a + b;
    }

    public static String c206(String state) {
        return "[SERVER]: Dropy PvP są obecnie " + state + ".";
    }

    public static String c207(String state) {
        return "[SERVER]: PvP drops are currently " + state + ".";
    }

    public static String c208(String a, String b) {
        return a + b;
    }

    public static String c209(String a, String b) {
        return a + b;
    }

    public static String c210(String a, String b) {
        return a + b;
    }

    public static String c211(String a, String b) {
        return a + b;
    }

    public static String c212(String text) {
        return "§b" + text;
    }

    public static String c213(String tag, String message) {
        return "§b[SERVER]: " + tag + "§f" + message;
    }

    public static String c214(String tag, String message) {
        return "§b[SERVER]: " + tag + "§f" + message;
    }

    /**
     * Kill streak summary with the current count and then the best in parentheses: c216("Bob", 3,
     * 7) gives "§6[SERVER]: Bob's kill streak: 3 (best: 7)."
     */
    public static String c215(String name, int current, int best) {
        return "§6[SERVER]: Seria zabójstw gracza " + name + ": " + current + " (najlepsza: " + best + ").";
    }

    public static String c216(String name, int current, int best) {
        return "§6[SERVER]: " + name + "'s kill streak: " + current + " (best: " + best + ").";
    }

    /**
     * Leaderboard line with the rank and period in aqua, the name in white, and the dash and value
     * in aqua: c217(1, "Bob", 9) gives "§b1. §fBob §b— 9".
     */
    public static String c217(int rank, String name, int value) {
        return "§b" + rank + ". §f" + name + " §b— " + value;
    }

    /**
     * c218 and c219 add " §9 ", which places a blue code between two spaces, while c220 to c226
     * add only a space after the prefix.
     */
    public static String c218(String prefix) {
        return prefix + " §9 Usage: /opvpreload";
    }

    public static String c219(String prefix) {
        return prefix + " §9 Configuration reloaded.";
    }

    public static String c220(String prefix) {
        return prefix + " Usage: /opvpbackup <create|load <backup>>";
    }

    /**
     * c221 and c309 append ".zip". c310 appends ".zip.tmp", so c310("b1") is "b1.zip.tmp" and
     * keeps the zip extension before the temporary suffix.
     */
    public static String c221(String name) {
        return name + ".zip";
    }

    public static String c222(String prefix, String name) {
        return prefix + " Backup created: " + name;
    }

    public static String c223(String prefix) {
        return prefix + " Failed to create backup.";
    }

    public static String c224(String prefix, String name) {
        return prefix + " Backup not found: " + name;
    }

    public static String c225(String prefix, String name) {
        return prefix + " Backup loaded: " + name;
    }

    public static String c226(String prefix) {
        return prefix + " Failed to load backup.";
    }

    /**
     * Respawn protection notice with the seconds printed as a long; c228 is the English version.
     */
    public static String c227(long seconds) {
        return "§b[SERVER]: Ten gracz ma ochronę po odrodzeniu jeszcze przez " + seconds + " s.";
    }

    public static String c228(long seconds) {
        return "§b[SERVER]: That player has respawn protection for " + seconds + "s.";
    }

    /**
     * The application cooldown time arrives preformatted. c231 to c234 report a pending or sent
     * application using the clan name.
     */
    public static String c229(String time) {
        return "You must wait " + time + " before applying to another clan.";
    }

    public static String c230(String time) {
        return "Musisz poczekać " + time + ", zanim wyślesz podanie do kolejnego klanu.";
    }

    public static String c231(String clan) {
        return "You already have a pending application to " + clan + ".";
    }

    public static String c232(String clan) {
        return "Masz już oczekujące podanie do klanu " + clan + ".";
    }

    public static String c233(String clan) {
        return "Your application to " + clan + " was sent.";
    }

    public static String c234(String clan) {
        return "Twoje podanie do klanu " + clan + " zostało wysłane.";
    }

    /**
     * Inserts the accept id and the deny id, passed separately, into the two command paths, then
     * points to the view command.
     */
    public static String c235(String applicant, String acceptId, String denyId) {
        return applicant + " applied to join your clan. Accept with /pvpclan manage applications accept " + acceptId + ", deny with /pvpclan manage applications deny " + denyId + ", or view all with /pvpclan manage applications view.";
    }

    public static String c236(String applicant, String acceptId, String denyId) {
        return applicant + " wysłał podanie do twojego klanu. Zaakceptuj je przez /pvpclan manage applications accept " + acceptId + ", odrzuć przez /pvpclan manage applications deny " + denyId + " albo wyświetl wszystkie przez /pvpclan manage applications view.";
    }

    /**
     * Joins a and b with no separator, then adds the count in parentheses and a colon: c237("Apps
     * for ", "Red", 2) gives "§6[SERVER]: Apps for Red (2):".
     */
    public static String c237(String a, String b, int count) {
        return "§6[SERVER]: " + a + b + " (" + count + "):";
    }

    public static String c238(String text) {
        return "§e- " + text;
    }

    /**
     * Outcomes of processing an application, each naming the applicant: already in a clan, still
     * on cooldown, blocked by a rival, accepted or denied.
     */
    public static String c239(String name) {
        return name + " is already in a clan, so the application was removed.";
    }

    public static String c240(String name) {
        return name + " jest już w klanie, więc podanie zostało usunięte.";
    }

    public static String c241(String name, String time) {
        return name + " still has a clan membership cooldown of " + time + ".";
    }

    public static String c242(String name, String time) {
        return name + " ma jeszcze cooldown członkostwa w klanie: " + time + ".";
    }

    public static String c243(String name) {
        return name + " cannot join because one of their rivals is in this clan.";
    }

    public static String c244(String name) {
        return name + " nie może dołączyć, ponieważ w tym klanie znajduje się jego rywal.";
    }

    public static String c245(String name) {
        return "Accepted " + name + " into the clan.";
    }

    public static String c246(String name) {
        return "Zaakceptowano gracza " + name + " do klanu.";
    }

    public static String c247(String clan) {
        return "Your application to " + clan + " was accepted.";
    }

    public static String c248(String clan) {
        return "Twoje podanie do klanu " + clan + " zostało zaakceptowane.";
    }

    public static String c249(String name) {
        return "Denied " + name + "'s clan application.";
    }

    public static String c250(String name) {
        return "Odrzucono podanie gracza " + name + ".";
    }

    public static String c251(String clan) {
        return "Your application to " + clan + " was denied.";
    }

    public static String c252(String clan) {
        return "Twoje podanie do klanu " + clan + " zostało odrzucone.";
    }

    /**
     * open_entry replies print the boolean as "true" or "false"; c253 and c254 report no change,
     * and c255 and c256 report the new value.
     */
    public static String c253(boolean value) {
        return "open_entry is already set to " + value + ".";
    }

    public static String c254(boolean value) {
        return "open_entry jest już ustawione na " + value + ".";
    }

    public static String c255(boolean value) {
        return "Set open_entry to " + value + ".";
    }

    public static String c256(boolean value) {
        return "Ustawiono open_entry na " + value + ".";
    }

    /**
     * Usage lines put the clan name inside the command syntax; the English versions write
     * "[player]" or "<player>" where the Polish versions write "gracz".
     */
    public static String c257(String clan) {
        return "Usage: /pvpclan manage modify " + clan + " <add|remove|list> [player]";
    }

    public static String c258(String clan) {
        return "Użycie: /pvpclan manage modify " + clan + " <add|remove|list> [gracz]";
    }

    public static String c259(String clan) {
        return "Usage: /pvpclan manage modify " + clan + " list";
    }

    public static String c260(String clan) {
        return "Użycie: /pvpclan manage modify " + clan + " list";
    }

    public static String c261(String message) {
        return "§6[SERVER]: " + message;
    }

    public static String c262(String text) {
        return "§e- " + text;
    }

    public static String c263(String clan) {
        return "Usage: /pvpclan manage modify " + clan + " <add|remove> <player>";
    }

    public static String c264(String clan) {
        return "Użycie: /pvpclan manage modify " + clan + " <add|remove> <gracz>";
    }

    public static String c265(String a, String b) {
        return a + b;
    }

    public static String c266(String a, String b) {
        return a + b;
    }

    public static String c267(String a, String b, String c) {
        return a + b + c;
    }

    public static String c268(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Kick notices: c269 and c270 go to the clan side, and c271 and c272 to the kicked player.
     */
    public static String c269(String name) {
        return name + " was kicked from your clan.";
    }

    public static String c270(String name) {
        return name + " został wyrzucony z twojego klanu.";
    }

    public static String c271(String clan) {
        return "You were kicked from clan " + clan + ".";
    }

    public static String c272(String clan) {
        return "Zostałeś wyrzucony z klanu " + clan + ".";
    }

    public static String c273(String message) {
        return "§6[SERVER]: " + message;
    }

    /**
     * Help lines with the command in yellow and the description after a gray dash.
     */
    public static String c274(String description) {
        return "§e/pvpclan create <name> §7- " + description;
    }

    public static String c275(String description) {
        return "§e/pvpclan join <name> §7- " + description;
    }

    public static String c276(String description) {
        return "§e/pvpclan leave §7- " + description;
    }

    public static String c277(String description) {
        return "§e/pvpclan info <name> §7- " + description;
    }

    public static String c278(String description) {
        return "§e/pvpclan list §7- " + description;
    }

    public static String c279(String text) {
        return "§7" + text;
    }

    /**
     * Duration pieces: c280(2, 5) gives "2h 5m". Minutes are not zero-padded and nothing checks
     * that they stay below 60. c281 covers minutes and seconds, c282 seconds only.
     */
    public static String c280(long hours, long minutes) {
        return hours + "h " + minutes + "m";
    }

    public static String c281(long minutes, long seconds) {
        return minutes + "m " + seconds + "s";
    }

    public static String c282(long seconds) {
        return seconds + "s";
    }

    public static String c283(String message) {
        return "§6[SERVER]: " + message;
    }

    /**
     * Rival limit messages; c286 and c287 name the other player before the limit.
     */
    public static String c284(int limit) {
        return "§c[SERVER]: Osiągnąłeś maksymalną liczbę rywali (" + limit + ").";
    }

    public static String c285(int limit) {
        return "§c[SERVER]: You have reached the maximum number of rivals (" + limit + ").";
    }

    public static String c286(String name, int limit) {
        return "§c[SERVER]: " + name + " osiągnął maksymalną liczbę rywali (" + limit + ").";
    }

    public static String c287(String name, int limit) {
        return "§c[SERVER]: " + name + " has reached the maximum number of rivals (" + limit + ").";
    }

    public static String c288(String error) {
        return "Could not enforce rival limit: " + error;
    }

    /**
     * Goal descriptions: c289 and c290 take a preformatted time span, and c291 and c292 take an
     * int amount.
     */
    public static String c289(String time) {
        return "najwyższy wzrost serii zabójstw w czasie " + time;
    }

    public static String c290(String time) {
        return "highest kill-streak gain over " + time;
    }

    public static String c291(int amount) {
        return "zwiększenie serii zabójstw o " + amount;
    }

    public static String c292(int amount) {
        return "increase the kill streak by " + amount;
    }

    public static String c293(String name, String goal) {
        return "§6[SERVER]: Zaproponowano graczowi " + name + " cel: " + goal + ".";
    }

    public static String c294(String name, String goal) {
        return "§6[SERVER]: Proposed a goal to " + name + ": " + goal + ".";
    }

    /**
     * The id sits between "/rivals rules " and " accept", so c295("A", "g", "7") ends with "Use
     * /rivals rules 7 accept or deny."
     */
    public static String c295(String proposer, String goal, String id) {
        return "§6[SERVER]: " + proposer + " proposed a rivalry goal: " + goal + ". Use /rivals rules " + id + " accept or deny.";
    }

    public static String c296(String proposer, String goal, String id) {
        return "§6[SERVER]: " + proposer + " zaproponował cel rywalizacji: " + goal + ". Użyj /rivals rules " + id + " accept albo deny.";
    }

    public static String c297(String error) {
        return "Could not create kill-streak rivalry goal: " + error;
    }

    /**
     * Single-unit suffixes: c298(2) gives "2d", and c299, c300 and c301 do the same for hours,
     * minutes and seconds.
     */
    public static String c298(long days) {
        return days + "d";
    }

    public static String c299(long hours) {
        return hours + "h";
    }

    public static String c300(long minutes) {
        return minutes + "m";
    }

    public static String c301(long seconds) {
        return seconds + "s";
    }

    /**
     * Rivalry log texts start with an "[opvp]" tag; c303 names the method before the error.
     */
    public static String c302(String error) {
        return "[opvp] Could not flush rivalry data: " + error;
    }

    public static String c303(String method, String error) {
        return "[opvp] Could not access rivalry persistence method " + method + ": " + error;
    }

    /**
     * Builds a JSON object by splicing in raw text: both arguments are inserted without quotes or
     * escaping, so each must already be valid JSON. c304("\"players\"", "{\"value\":3}") gives
     * {"chartId":"players","data":{"value":3}}.
     */
    public static String c304(String chartId, String data) {
        return "{\"chartId\":" + chartId + ",\"data\":" + data + "}";
    }

    /**
     * The same rule applies: c305("5") gives {"value":5}, and a string value must arrive already
     * quoted, as in c305("\"x\"").
     */
    public static String c305(String value) {
        return "{\"value\":" + value + "}";
    }

    /**
     * Debug texts that echo the sent data and the numeric response status.
     */
    public static String c306(String data) {
        return "Sent bStats metrics data: " + data;
    }

    public static String c307(int status) {
        return "bStats response status: " + status;
    }

    /**
     * Writes twelve fields in a fixed order. The three int parameters become JSON numbers. Each of
     * the nine String parameters is spliced in raw, so each must already be a JSON value, such as
     * a quoted string with inner quotes escaped.
     */
    public static String c308(int playerAmount, int onlineMode, String bukkitVersion, String bukkitName, String javaVersion, String osName, String osArch, String osVersion, int coreCount, String service, String serverUuid, String metricsVersion) {
        return "{\"playerAmount\":" + playerAmount + ",\"onlineMode\":" + onlineMode + ",\"bukkitVersion\":" + bukkitVersion + ",\"bukkitName\":" + bukkitName + ",\"javaVersion\":" + javaVersion + ",\"osName\":" + osName + ",\"osArch\":" + osArch + ",\"osVersion\":" + osVersion + ",\"coreCount\":" + coreCount + ",\"service\":" + service + ",\"serverUUID\":" + serverUuid + ",\"metricsVersion\":" + metricsVersion + "}";
    }

    public static String c309(String name) {
        return name + ".zip";
    }

    /**
     * Names a temporary archive with the zip extension kept before ".tmp".
     */
    public static String c310(String name) {
        return name + ".zip.tmp";
    }

    /**
     * Uses a fixed blue (§9) server prefix, whereas c222 takes its prefix from the caller.
     */
    public static String c311(String name) {
        return "§9[SERVER]: Backup created: " + name;
    }
}
