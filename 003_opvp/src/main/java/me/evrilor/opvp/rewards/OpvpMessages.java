package me.evrilor.opvp.rewards;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.extension.OutgoingTranslations;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends plugin messages, translating the English catalog phrases into German when the
 * configured language is German.
 */
public final class OpvpMessages {
    private static final char TRUST_OPEN = '\uE100';
    private static final char TRUST_CLOSE = '\uE101';
    private static final char LITERAL_OPEN = '\uE102';
    private static final char LITERAL_CLOSE = '\uE103';
    private static final char DYNAMIC_MESSAGE = '\uE104';
    private static volatile JavaPlugin plugin;

    private static final String[][] GERMAN = {
            {"This command can only be used by a player.", "Dieser Befehl kann nur von einem Spieler verwendet werden."},
            {"This command can only be used by players.", "Dieser Befehl kann nur von Spielern verwendet werden."},
            {"Only players can use this command.", "Nur Spieler können diesen Befehl verwenden."},
            {"Players only.", "Nur für Spieler."},
            {"Player not found. They must have joined this server before.", "Spieler nicht gefunden. Er muss diesem Server zuvor beigetreten sein."},
            {"Player not found.", "Spieler nicht gefunden."},
            {"That player has not been seen on this server.", "Dieser Spieler wurde auf diesem Server noch nicht gesehen."},
            {"Value must be a whole number of seconds.", "Der Wert muss eine ganze Anzahl Sekunden sein."},
            {"Value must be true or false.", "Der Wert muss true oder false sein."},
            {"Action must be add, remove or list.", "Die Aktion muss add, remove oder list sein."},
            {"Configuration reloaded.", "Konfiguration neu geladen."},
            {"Backup created:", "Backup erstellt:"},
            {"Backup loaded:", "Backup geladen:"},
            {"Backup not found:", "Backup nicht gefunden:"},
            {"Failed to create backup.", "Backup konnte nicht erstellt werden."},
            {"Failed to load backup.", "Backup konnte nicht geladen werden."},
            {"You cannot disable PVP drops for another ", "Du kannst PvP-Drops erst in "},
            {" after Combat Mode ends.", " nach dem Ende des Kampfmodus deaktivieren."},
            {"You cannot disable PVP drops for another ", "Du kannst PvP-Drops noch "},
            {" after combat.", " nach dem Kampf nicht deaktivieren."},
            {"You cannot change PVP drops during Combat Mode.", "Du kannst PvP-Drops im Kampfmodus nicht ändern."},
            {"You cannot change PVP during Combat Mode.", "Du kannst PvP im Kampfmodus nicht ändern."},
            {"You cannot change PVP drops while in Combat Mode.", "Du kannst PvP-Drops im Kampfmodus nicht ändern."},
            {"You cannot change PVP while in Combat Mode.", "Du kannst PvP im Kampfmodus nicht ändern."},
            {"You cannot change PVP drops for another ", "Du kannst PvP-Drops noch "},
            {"You cannot change PVP for another ", "Du kannst PvP noch "},
            {"Your clan controls PVP drops. You cannot change this setting.", "Dein Clan kontrolliert PvP-Drops. Du kannst diese Einstellung nicht ändern."},
            {"Your clan controls PVP. You cannot change this setting.", "Dein Clan kontrolliert PvP. Du kannst diese Einstellung nicht ändern."},
            {"PVP item drops are now OFF.", "PvP-Drops sind jetzt AUS."},
            {"PVP item drops are now ON.", "PvP-Drops sind jetzt AN."},
            {"PVP drops are already ", "PvP-Drops sind bereits "},
            {"PVP drops turned ", "PvP-Drops wurden auf "},
            {"PvP drops are currently ", "PvP-Drops sind derzeit "},
            {"PVP is now OFF — you can't hit players and they can't hit you.", "PvP ist jetzt AUS — du kannst keine Spieler angreifen und sie können dich nicht angreifen."},
            {"PVP is now ON — other players can hit you and you can hit them.", "PvP ist jetzt AN — andere Spieler können dich angreifen und du kannst sie angreifen."},
            {"You have PVP disabled.", "Du hast PvP deaktiviert."},
            {" has PVP disabled.", " hat PvP deaktiviert."},
            {"PVP is already ", "PvP ist bereits "},
            {"PVP turned ", "PvP wurde auf "},
            {"PvP is currently ", "PvP ist derzeit "},
            {"Combat Mode ended.", "Kampfmodus beendet."},
            {"Combat Mode", "Kampfmodus"},
            {"Global PvP drops are disabled by the server administrator.", "Globale PvP-Drops wurden vom Serveradministrator deaktiviert."},
            {"No registered kills.", "Keine registrierten Kills."},
            {"No PvP killers recorded.", "Keine PvP-Killer registriert."},
            {"Total damage dealt:", "Gesamtschaden verursacht:"},
            {"Total damage taken:", "Gesamtschaden erlitten:"},
            {"Total deaths:", "Gesamte Tode:"},
            {"PvP deaths:", "PvP-Tode:"},
            {"Server average K/D:", "Serverdurchschnitt K/D:"},
            {"Your K/D:", "Dein K/D:"},
            {"Kill registry:", "Kill-Register:"},
            {"Death registry:", "Todesregister:"},
            {"Players killed:", "Getötete Spieler:"},
            {"Killed by:", "Getötet von:"},
            {"Unknown PvP metric.", "Unbekannte PvP-Metrik."},
            {"does not accept a player name.", "akzeptiert keinen Spielernamen."},
            {"shows the current and best kill streak.", "zeigt die aktuelle und beste Killserie."},
            {"You are already in a clan.", "Du bist bereits in einem Clan."},
            {"You are not in a clan.", "Du bist in keinem Clan."},
            {"You must be in a clan to use clan chat.", "Du musst in einem Clan sein, um den Clan-Chat zu verwenden."},
            {"A clan with that name already exists.", "Ein Clan mit diesem Namen existiert bereits."},
            {"That clan does not exist.", "Dieser Clan existiert nicht."},
            {"There are no clans on the server.", "Auf dem Server gibt es keine Clans."},
            {"No clans exist on this server.", "Auf diesem Server gibt es keine Clans."},
            {"Clan name must be 3-16 characters (letters, numbers, _ or -).", "Der Clanname muss 3–16 Zeichen lang sein (Buchstaben, Zahlen, _ oder -)."},
            {"Clan created:", "Clan erstellt:"},
            {"You joined clan ", "Du bist dem Clan "},
            {"You left clan ", "Du hast den Clan "},
            {"You were kicked from clan ", "Du wurdest aus dem Clan "},
            {"Your clan has been disbanded.", "Dein Clan wurde aufgelöst."},
            {" has been disbanded.", " wurde aufgelöst."},
            {"Only the clan owner can disband the clan.", "Nur der Clanbesitzer kann den Clan auflösen."},
            {"Only the clan owner can kick clan members.", "Nur der Clanbesitzer kann Clanmitglieder entfernen."},
            {"Only the clan owner can manage admins.", "Nur der Clanbesitzer kann Administratoren verwalten."},
            {"Only the clan owner can modify clan settings.", "Nur der Clanbesitzer kann Clan-Einstellungen ändern."},
            {"Only the clan owner or a clan admin can change clan settings.", "Nur der Clanbesitzer oder ein Clan-Administrator kann Clan-Einstellungen ändern."},
            {"Only the clan owner or a clan admin can change the clan tag.", "Nur der Clanbesitzer oder ein Clan-Administrator kann den Clan-Tag ändern."},
            {"Only the clan owner or an admin can change open entry.", "Nur der Clanbesitzer oder ein Administrator kann den offenen Beitritt ändern."},
            {"Only the clan owner or an admin can manage application approvers.", "Nur der Clanbesitzer oder ein Administrator kann Bewerbungsprüfer verwalten."},
            {"Only the clan owner or an application approver can do that.", "Nur der Clanbesitzer oder ein Bewerbungsprüfer kann das tun."},
            {"The clan owner cannot leave the clan. Disband it instead.", "Der Clanbesitzer kann den Clan nicht verlassen. Löse ihn stattdessen auf."},
            {"The clan owner cannot be kicked.", "Der Clanbesitzer kann nicht entfernt werden."},
            {"The clan owner already has all clan permissions.", "Der Clanbesitzer besitzt bereits alle Clan-Rechte."},
            {"Are you sure you want to disband your clan?", "Möchtest du deinen Clan wirklich auflösen?"},
            {"Are you sure you want to disband the clan?", "Möchtest du den Clan wirklich auflösen?"},
            {"Type /pvpclan disband again within 15 seconds to confirm.", "Gib innerhalb von 15 Sekunden erneut /pvpclan disband ein, um zu bestätigen."},
            {"Type /pvpclan manage disband again within 15 seconds to confirm.", "Gib innerhalb von 15 Sekunden erneut /pvpclan manage disband ein, um zu bestätigen."},
            {"Could not disband the clan due to an internal error.", "Der Clan konnte wegen eines internen Fehlers nicht aufgelöst werden."},
            {"Could not join that clan.", "Diesem Clan konnte nicht beigetreten werden."},
            {"Could not leave the clan.", "Der Clan konnte nicht verlassen werden."},
            {"You cannot join or apply to a clan containing one of your rivals.", "Du kannst keinem Clan beitreten oder dich dort bewerben, wenn einer deiner Rivalen Mitglied ist."},
            {"You must wait ", "Du musst "},
            {" before applying to another clan.", " warten, bevor du dich bei einem anderen Clan bewirbst."},
            {" minutes before joining a clan.", " Minuten warten, bevor du einem Clan beitrittst."},
            {"Your clan has no pending applications.", "Dein Clan hat keine offenen Bewerbungen."},
            {"You already have a pending application to ", "Du hast bereits eine offene Bewerbung bei "},
            {"Your application to ", "Deine Bewerbung bei "},
            {" was accepted.", " wurde angenommen."},
            {" was denied.", " wurde abgelehnt."},
            {" was sent.", " wurde gesendet."},
            {"The application could not be accepted.", "Die Bewerbung konnte nicht angenommen werden."},
            {"The application could not be submitted.", "Die Bewerbung konnte nicht gesendet werden."},
            {"That player has no pending application to your clan.", "Dieser Spieler hat keine offene Bewerbung für deinen Clan."},
            {"Accepted ", "Angenommen: "},
            {"Denied ", "Abgelehnt: "},
            {" into the clan.", " in den Clan."},
            {"'s clan application.", "s Clan-Bewerbung."},
            {"Clan tags are disabled by the server administrator.", "Clan-Tags wurden vom Serveradministrator deaktiviert."},
            {"Colored clan tags are disabled by the server administrator.", "Farbige Clan-Tags wurden vom Serveradministrator deaktiviert."},
            {"A clan tag cannot be longer than 5 characters.", "Ein Clan-Tag darf höchstens 5 Zeichen lang sein."},
            {"The tag must contain 1–5 non-space characters and cannot contain color codes.", "Der Tag muss 1–5 Zeichen ohne Leerzeichen enthalten und darf keine Farbcodes enthalten."},
            {"Another clan already uses this tag.", "Ein anderer Clan verwendet diesen Tag bereits."},
            {"This clan does not have a tag yet.", "Dieser Clan hat noch keinen Tag."},
            {"Set the clan tag before choosing its color.", "Lege zuerst den Clan-Tag fest und wähle danach seine Farbe."},
            {"Clan tag changed to ", "Clan-Tag geändert zu "},
            {"Clan tag color changed to ", "Clan-Tag-Farbe geändert zu "},
            {"Current clan tag:", "Aktueller Clan-Tag:"},
            {"Unknown color.", "Unbekannte Farbe."},
            {"Use autocomplete to see the available colors.", "Verwende die Autovervollständigung, um verfügbare Farben zu sehen."},
            {"Friendly fire is now ", "Friendly Fire ist jetzt "},
            {"open_entry is already set to ", "open_entry ist bereits auf "},
            {"Set open_entry to ", "open_entry gesetzt auf "},
            {"Open entry is disabled by the server configuration.", "Offener Beitritt ist in der Serverkonfiguration deaktiviert."},
            {"Cooldown cannot be negative.", "Der Cooldown darf nicht negativ sein."},
            {"Cooldown must be a number of seconds.", "Der Cooldown muss eine Anzahl Sekunden sein."},
            {"Minimum clan cooldown is ", "Der minimale Clan-Cooldown beträgt "},
            {"Cooldown overrides require autonomy to be true.", "Cooldown-Überschreibungen erfordern autonomy=true."},
            {"Set autonomy to true before setting clan cooldowns.", "Setze autonomy auf true, bevor du Clan-Cooldowns festlegst."},
            {"You can only change pvp/pvpdrops while autonomy is true.", "Du kannst pvp/pvpdrops nur ändern, wenn autonomy=true ist."},
            {"Unknown clan command.", "Unbekannter Clan-Befehl."},
            {"Unknown option.", "Unbekannte Option."},
            {"Clan commands:", "Clan-Befehle:"},
            {"Clans on this server:", "Clans auf diesem Server:"},
            {"Clans on the server", "Clans auf dem Server"},
            {"Clan admins:", "Clan-Administratoren:"},
            {"Application approvers:", "Bewerbungsprüfer:"},
            {"Members:", "Mitglieder:"},
            {"Owner:", "Besitzer:"},
            {"You cannot challenge yourself.", "Du kannst dich nicht selbst herausfordern."},
            {"You cannot make yourself your rival.", "Du kannst nicht dein eigener Rivale sein."},
            {"You cannot make a member of your clan your rival.", "Du kannst ein Mitglied deines Clans nicht zu deinem Rivalen machen."},
            {"You cannot accept a rivalry with a member of your clan.", "Du kannst keine Rivalität mit einem Mitglied deines Clans annehmen."},
            {"That player is not your rival.", "Dieser Spieler ist nicht dein Rivale."},
            {"You are already rivals with ", "Du bist bereits Rivale von "},
            {"You are now rivals with ", "Du bist jetzt Rivale von "},
            {"You have already challenged ", "Du hast bereits herausgefordert: "},
            {"You challenged ", "Du hast herausgefordert: "},
            {"You denied the rivalry challenge from ", "Du hast die Rivalitätsanfrage abgelehnt von "},
            {"You do not have a rivalry request from that player.", "Du hast keine Rivalitätsanfrage von diesem Spieler."},
            {"You have no rivalry request from that player.", "Du hast keine Rivalitätsanfrage von diesem Spieler."},
            {" challenged you to become rivals.", " hat dich zu einer Rivalität herausgefordert."},
            {" accepted your rivalry challenge.", " hat deine Rivalitätsanfrage angenommen."},
            {" denied your rivalry challenge.", " hat deine Rivalitätsanfrage abgelehnt."},
            {"You already requested to end this rivalry.", "Du hast bereits das Ende dieser Rivalität beantragt."},
            {"Your rival must now use ", "Dein Rivale muss jetzt "},
            {" wants to end your rivalry.", " möchte eure Rivalität beenden."},
            {" must also agree to end the rivalry.", " muss dem Ende der Rivalität ebenfalls zustimmen."},
            {" ended your rivalry.", " hat eure Rivalität beendet."},
            {"The rivalry was force-ended.", "Die Rivalität wurde erzwungen beendet."},
            {"You cannot force-end this rivalry:", "Du kannst diese Rivalität nicht erzwungen beenden:"},
            {"Your rival has no pending rule changes for you.", "Dein Rivale hat keine offenen Regeländerungen für dich."},
            {"That exact rule change is already awaiting your rival's response.", "Genau diese Regeländerung wartet bereits auf die Antwort deines Rivalen."},
            {"You accepted ", "Du hast angenommen: "},
            {"You denied ", "Du hast abgelehnt: "},
            {"'s rivalry rule change.", "s Änderung der Rivalitätsregeln."},
            {" accepted your rivalry rule change.", " hat deine Änderung der Rivalitätsregeln angenommen."},
            {" denied your proposed rule change.", " hat deine vorgeschlagene Regeländerung abgelehnt."},
            {"Unknown rivalry rule.", "Unbekannte Rivalitätsregel."},
            {"Rival commands:", "Rivalen-Befehle:"},
            {"Rivalry commands:", "Rivalitätsbefehle:"},
            {"Your rivals:", "Deine Rivalen:"},
            {"Your rivalries:", "Deine Rivalitäten:"},
            {"Incoming challenges:", "Eingehende Herausforderungen:"},
            {"Rivalry requests:", "Rivalitätsanfragen:"},
            {"No current rivals.", "Keine aktuellen Rivalen."},
            {"No pending challenges.", "Keine offenen Herausforderungen."},
            {"That exact goal is already awaiting your rival's response.", "Genau dieses Ziel wartet bereits auf die Antwort deines Rivalen."},
            {"This rivalry already has 3 active goals.", "Diese Rivalität hat bereits 3 aktive Ziele."},
            {"Complete or end one before starting another.", "Schließe oder beende eines, bevor du ein weiteres startest."},
            {"You currently have no active goals with ", "Du hast derzeit keine aktiven Ziele mit "},
            {"Active goals with ", "Aktive Ziele mit "},
            {"You proposed a rivalry goal:", "Du hast ein Rivalitätsziel vorgeschlagen:"},
            {" proposed a rivalry goal:", " hat ein Rivalitätsziel vorgeschlagen:"},
            {"Your rivalry goal with ", "Dein Rivalitätsziel mit "},
            {" has started.", " wurde gestartet."},
            {"The goal could not be started because its scoreboard objective is no longer available.", "Das Ziel konnte nicht gestartet werden, weil sein Scoreboard-Ziel nicht mehr verfügbar ist."},
            {"The goal could not be started because its milestone is not higher than both current scores.", "Das Ziel konnte nicht gestartet werden, weil sein Meilenstein nicht über beiden aktuellen Punktständen liegt."},
            {"The custom milestone must be higher than both rivals' current scores.", "Der benutzerdefinierte Meilenstein muss über den aktuellen Punktständen beider Rivalen liegen."},
            {"The goal must be positive; kills and rival_kills require a whole number.", "Der Zielwert muss positiv sein; kills und rival_kills benötigen eine ganze Zahl."},
            {"The goal value must be a positive whole number.", "Der Zielwert muss eine positive ganze Zahl sein."},
            {"Duration must be positive and use s, m, h or d", "Die Dauer muss positiv sein und s, m, h oder d verwenden"},
            {"Unknown goal type.", "Unbekannter Zieltyp."},
            {"Custom goals are unavailable:", "Benutzerdefinierte Ziele sind nicht verfügbar:"},
            {"That scoreboard objective is unavailable.", "Dieses Scoreboard-Ziel ist nicht verfügbar."},
            {"ended in a tie.", "endete unentschieden."},
            {" won the rivalry goal against ", " gewann das Rivalitätsziel gegen "},
            {"PvP milestone", "PvP-Meilenstein"},
            {"PvP timed goal", "Zeitbasiertes PvP-Ziel"},
            {"Custom milestone", "Benutzerdefinierter Meilenstein"},
            {"Custom timed goal", "Benutzerdefiniertes Zeitziel"},
            {"milestone goal", "Meilensteinziel"},
            {"timed goal", "Zeitziel"},
            {"rival kills", "Rivalen-Kills"},
            {"kill streak", "Killserie"},
            {"damage dealt", "verursachter Schaden"},
            {"damage taken", "erlittener Schaden"},
            {"You cannot make yourself an heir.", "Du kannst dich nicht selbst als Erben festlegen."},
            {"That player is already your heir.", "Dieser Spieler ist bereits dein Erbe."},
            {"That player is not your heir.", "Dieser Spieler ist nicht dein Erbe."},
            {"Added heir:", "Erbe hinzugefügt:"},
            {"Removed heir:", "Erbe entfernt:"},
            {"Your heirs: none.", "Deine Erben: keine."},
            {"Your heirs:", "Deine Erben:"},
            {"add an heir", "einen Erben hinzufügen"},
            {"remove an heir", "einen Erben entfernen"},
            {"list your heirs", "deine Erben anzeigen"},
            {"Bounty creation cancelled.", "Kopfgelderstellung abgebrochen."},
            {"Put the bounty reward in your ender chest, then type its slot number in chat.", "Lege die Kopfgeldbelohnung in deine Endertruhe und gib dann die Slotnummer im Chat ein."},
            {"Bounty claim was cancelled because the escrow file could not be saved.", "Die Auszahlung des Kopfgelds wurde abgebrochen, weil die Treuhanddatei nicht gespeichert werden konnte."},
            {"Bounty set on ", "Kopfgeld ausgesetzt auf "},
            {"The item was safely moved into escrow.", "Der Gegenstand wurde sicher treuhänderisch verwahrt."},
            {"Active bounties:", "Aktive Kopfgelder:"},
            {"There are no active bounties.", "Es gibt keine aktiven Kopfgelder."},
            {"No active bounties.", "Keine aktiven Kopfgelder."},
            {" placed a valuable bounty on ", " hat ein wertvolles Kopfgeld ausgesetzt auf "},
            {" claimed ", " erhielt "},
            {" bounty reward(s) for killing ", " Kopfgeldbelohnung(en) für das Töten von "},
            {"You have no active goal with that rival. Accept the goal before setting its reward.", "Du hast kein aktives Ziel mit diesem Rivalen. Nimm das Ziel an, bevor du seine Belohnung festlegst."},
            {"That goal already has a reward offer.", "Für dieses Ziel gibt es bereits ein Belohnungsangebot."},
            {"Put the reward in your ender chest, then type its slot number in chat. Slots start at 0.", "Lege die Belohnung in deine Endertruhe und gib dann die Slotnummer im Chat ein. Slots beginnen bei 0."},
            {"Put the matching reward (", "Lege die passende Belohnung ("},
            {") in your ender chest, then type its slot number in chat.", ") in deine Endertruhe und gib dann die Slotnummer im Chat ein."},
            {"There is no pending goal reward from that rival.", "Von diesem Rivalen liegt keine offene Zielbelohnung vor."},
            {"You have multiple pending goal rewards from ", "Du hast mehrere offene Zielbelohnungen von "},
            {"You have multiple active goals with ", "Du hast mehrere aktive Ziele mit "},
            {"That reward number does not exist.", "Diese Belohnungsnummer existiert nicht."},
            {"That goal number does not exist.", "Diese Zielnummer existiert nicht."},
            {"The goal number must be a positive whole number.", "Die Zielnummer muss eine positive ganze Zahl sein."},
            {"The goal reward must exactly match ", "Die Zielbelohnung muss genau übereinstimmen mit "},
            {"The reward must exactly match ", "Die Belohnung muss genau übereinstimmen mit "},
            {"That reward offer is no longer available.", "Dieses Belohnungsangebot ist nicht mehr verfügbar."},
            {"That active goal changed or already has a reward offer.", "Dieses aktive Ziel wurde geändert oder hat bereits ein Belohnungsangebot."},
            {"That slot is empty.", "Dieser Slot ist leer."},
            {"The slot must be between ", "Der Slot muss zwischen "},
            {"Type a valid slot number.", "Gib eine gültige Slotnummer ein."},
            {"Selected ", "Ausgewählt: "},
            {"Confirm with yes or no.", "Bestätige mit yes oder no."},
            {"Type yes or no.", "Gib yes oder no ein."},
            {"Reward setup cancelled.", "Belohnungseinrichtung abgebrochen."},
            {"The item in that slot changed. Start again.", "Der Gegenstand in diesem Slot wurde verändert. Beginne erneut."},
            {"That item could not be stored safely.", "Dieser Gegenstand konnte nicht sicher gespeichert werden."},
            {"The reward could not be saved. Your item was returned.", "Die Belohnung konnte nicht gespeichert werden. Dein Gegenstand wurde zurückgegeben."},
            {"Reward offered for ", "Belohnung angeboten für "},
            {"Your rival must accept and deposit ", "Dein Rivale muss annehmen und Folgendes hinterlegen: "},
            {" wants to set ", " möchte "},
            {" per player as the reward for ", " pro Spieler als Belohnung festlegen für "},
            {"Goal reward accepted. Both items are now held safely in escrow.", "Zielbelohnung angenommen. Beide Gegenstände werden jetzt sicher treuhänderisch verwahrt."},
            {" accepted the reward for ", " hat die Belohnung angenommen für "},
            {"The winner will receive both items.", "Der Gewinner erhält beide Gegenstände."},
            {"You declined the goal reward.", "Du hast die Zielbelohnung abgelehnt."},
            {" declined the reward for ", " hat die Belohnung abgelehnt für "},
            {"Your item will be returned.", "Dein Gegenstand wird zurückgegeben."},
            {"The response could not be saved. Try again.", "Die Antwort konnte nicht gespeichert werden. Versuche es erneut."},
            {"No free ender-chest or inventory slot is available.", "Es ist kein freier Endertruhen- oder Inventarslot verfügbar."},
            {"Your item is safe and will be delivered when you log in with space available.", "Dein Gegenstand ist sicher und wird zugestellt, sobald du dich mit freiem Platz anmeldest."},
            {"One escrow item cannot be read on this server version.", "Ein Treuhandgegenstand kann auf dieser Serverversion nicht gelesen werden."},
            {"It remains safely stored; use a server version that supports the item.", "Er bleibt sicher gespeichert; verwende eine Serverversion, die den Gegenstand unterstützt."},
            {"You received ", "Du hast erhalten: "},
            {" for winning ", " für den Sieg bei "},
            {"Your goal reward was returned:", "Deine Zielbelohnung wurde zurückgegeben:"},
            {"The rivalry ended, so the goal reward will be returned.", "Die Rivalität wurde beendet, daher wird die Zielbelohnung zurückgegeben."},
            {"The goal ended without an active reward agreement, so your item will be returned.", "Das Ziel endete ohne aktive Belohnungsvereinbarung, daher wird dein Gegenstand zurückgegeben."},
            {"Usage:", "Verwendung:"},
            {"Use /rivals rules ", "Verwende /rivals rules "},
            {"Use /pvpclan help.", "Verwende /pvpclan help."},
            {"accept or decline.", "accept oder decline."},
            {"accept or deny.", "accept oder deny."},
            {"Type another slot number.", "Gib eine andere Slotnummer ein."},
            {"goal number", "Zielnummer"},
            {"goal value", "Zielwert"},
            {"remaining:", "verbleibend:"},
            {"progress:", "Fortschritt:"},
            {"Result:", "Ergebnis:"},
            {"Category:", "Kategorie:"},
            {"Time:", "Zeit:"},
            {"Goal:", "Ziel:"},
            {"Gains:", "Zuwächse:"},
            {"None", "Keine"}
    };

    private OpvpMessages() {
    }

    public static void install(JavaPlugin value) {
        plugin = value;
    }

    public static void uninstall(JavaPlugin value) {
        if (plugin == value) {
            plugin = null;
        }
    }

    public static void send(CommandSender sender, String message) {
        if (sender == null) {
            return;
        }
        String normalized = normalize(formatClanMembers(message == null ? "" : message));
        String localized = german() ? german(normalized)
                : stripMarkers(normalized.replace(LITERAL_OPEN, '\uE002').replace(LITERAL_CLOSE, '\uE003'));
        sender.sendMessage(OutgoingTranslations.translate(localized).replace("\uE002", "").replace("\uE003", ""));
    }

    /** Marks a dynamic, user-controlled string so the German catalog cannot rewrite it. */
    public static String literal(String value) {
        return LITERAL_OPEN + (value == null ? "" : value) + LITERAL_CLOSE;
    }

    /** Marks exact catalog phrases inside a static message before it is joined with literals. */
    public static String markStatic(String message) {
        if (message == null || message.isEmpty() || !messageText(message)) {
            return message;
        }
        StringBuilder out = new StringBuilder(message.length() + 16);
        for (int index = 0; index < message.length();) {
            String matched = null;
            for (String[] entry : GERMAN) {
                String source = entry[0];
                if (message.startsWith(source, index) && (matched == null || source.length() > matched.length())) {
                    matched = source;
                }
            }
            if (matched == null) {
                out.append(message.charAt(index++));
            } else {
                out.append(TRUST_OPEN).append(matched).append(TRUST_CLOSE);
                index += matched.length();
            }
        }
        return out.toString();
    }

    /**
     * Translates only the marked catalog phrases, or, for dynamic messages, everything
     * outside the literal markers.
     */
    static String german(String message) {
        if (message.indexOf(TRUST_OPEN) >= 0) {
            return translateMarked(message, TRUST_OPEN, TRUST_CLOSE, true);
        }
        if (message.indexOf(DYNAMIC_MESSAGE) >= 0) {
            return translateMarked(message.replace(String.valueOf(DYNAMIC_MESSAGE), ""), LITERAL_OPEN,
                    LITERAL_CLOSE, false);
        }
        return stripMarkers(message);
    }

    /** Marks a message whose text outside literals may be translated. */
    public static String dynamicMessage(String message) {
        return DYNAMIC_MESSAGE + (message == null ? "" : message);
    }

    /**
     * Sends the goal proposal to its target only while it is still pending between rivals
     * and no identical goal is already active.
     */
    public static void sendGoalProposalIfPending(Object manager, Player player, String englishProposal,
            String polishProposal, Object goal) {
        if (player == null || !pendingGoal(manager, player, goal)) {
            return;
        }
        String message = polish() ? polishProposal : englishProposal;
        send(player, "\u00A76[SERVER]: " + (oldBuild() ? "" : "\uD83D\uDCA2 ") + message);
    }

    static String normalize(String message) {
        int start = message.indexOf("[SERVER]:");
        if (start < 0) {
            return message;
        }
        int index = start + "[SERVER]:".length();
        StringBuilder styling = new StringBuilder();
        while (index < message.length()) {
            char current = message.charAt(index);
            if (Character.isWhitespace(current)) {
                index++;
                continue;
            }
            if (current != '\u00A7' || index + 1 >= message.length()) {
                break;
            }
            styling.append(current).append(message.charAt(index + 1));
            index += 2;
        }
        return message.substring(0, start + "[SERVER]:".length()) + " " + styling
                + message.substring(index);
    }

    private static String formatClanMembers(String message) {
        int label = Math.max(Math.max(message.lastIndexOf("Members:"), message.lastIndexOf("Członkowie:")),
                message.lastIndexOf("Mitglieder:"));
        if (label < 0) {
            return message;
        }
        int firstMember = message.indexOf("\n\u00A7f-", label);
        if (firstMember < 0) {
            return message;
        }
        String members = message.substring(firstMember + "\n\u00A7f-".length())
                .replace("\n\u00A7f-", ", ");
        return message.substring(0, firstMember) + " \u00A7f- " + members;
    }

    private static String translateMarked(String message, char openMarker, char closeMarker,
            boolean translateOutsideMarkers) {
        StringBuilder out = new StringBuilder(message.length());
        int cursor = 0;
        while (cursor < message.length()) {
            int open = message.indexOf(openMarker, cursor);
            if (open < 0) {
                String tail = message.substring(cursor);
                out.append(translateOutsideMarkers ? tail : translate(tail));
                break;
            }
            String head = message.substring(cursor, open);
            out.append(translateOutsideMarkers ? head : translate(head));
            int close = message.indexOf(closeMarker, open + 1);
            if (close < 0) {
                out.append(message.substring(open + 1));
                break;
            }
            String trusted = message.substring(open + 1, close);
            out.append(translateOutsideMarkers ? translate(trusted) : trusted);
            cursor = close + 1;
        }
        return stripMarkers(out.toString());
    }

    private static String translate(String value) {
        String translated = value;
        for (String[] entry : GERMAN) {
            translated = translated.replace(entry[0], entry[1]);
        }
        return translated;
    }

    private static boolean messageText(String value) {
        boolean hasLetter = false;
        for (int index = 0; index < value.length(); index++) {
            if (Character.isLetter(value.charAt(index))) {
                hasLetter = true;
                break;
            }
        }
        if (!hasLetter) {
            return false;
        }
        if (value.indexOf("[SERVER]:") >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\u00A7') >= 0 || value.indexOf('\u0001') >= 0) {
            return true;
        }
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        return (value.indexOf(' ') >= 0 && (Character.isUpperCase(first) || Character.isWhitespace(first)
                || Character.isWhitespace(last) || ".:!?|)".indexOf(last) >= 0))
                || (".:!?".indexOf(last) >= 0 && value.length() > 3);
    }

    private static String stripMarkers(String value) {
        return value.replace(String.valueOf(TRUST_OPEN), "")
                .replace(String.valueOf(TRUST_CLOSE), "")
                .replace(String.valueOf(LITERAL_OPEN), "")
                .replace(String.valueOf(LITERAL_CLOSE), "")
                .replace(String.valueOf(DYNAMIC_MESSAGE), "");
    }

    @SuppressWarnings("unchecked")
    private static boolean pendingGoal(Object manager, Player player, Object goal) {
        if (manager == null || goal == null) {
            return false;
        }
        try {
            UUID from = (UUID) field(goal, "from");
            UUID to = (UUID) field(goal, "to");
            Object pending = field(manager, "pendingGoals");
            return pending instanceof Map && player.getUniqueId().equals(to)
                    && ((Map<String, Object>) pending).get(pair(from, to) + '|' + to) == goal
                    && invoke(manager, "isRival", from, to) && !alreadyActive(manager, goal, from, to);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean alreadyActive(Object manager, Object pending, UUID first, UUID second) throws Exception {
        Object active = field(manager, "activeGoals");
        if (!(active instanceof Map)) {
            return false;
        }
        for (Object goal : ((Map<Object, Object>) active).values()) {
            UUID activeFirst = (UUID) field(goal, "first");
            UUID activeSecond = (UUID) field(goal, "second");
            if (samePair(first, second, activeFirst, activeSecond)
                    && sameValue(pending, goal, "type")
                    && sameValue(pending, goal, "objective")
                    && sameValue(pending, goal, "metric")
                    && sameNumber(pending, goal, "target")
                    && sameNumber(pending, goal, "seconds")) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameValue(Object first, Object second, String name) throws Exception {
        Object firstValue = field(first, name);
        Object secondValue = field(second, name);
        return firstValue == null ? secondValue == null
                : firstValue.toString().equals(secondValue == null ? null : secondValue.toString());
    }

    private static boolean sameNumber(Object first, Object second, String name) throws Exception {
        Object firstValue = field(first, name);
        Object secondValue = field(second, name);
        return firstValue instanceof Number && secondValue instanceof Number
                && Double.compare(((Number) firstValue).doubleValue(), ((Number) secondValue).doubleValue()) == 0;
    }

    private static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static boolean invoke(Object target, String name, Object first, Object second) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == 2) {
                    method.setAccessible(true);
                    Object result = method.invoke(target, first, second);
                    return result instanceof Boolean && (Boolean) result;
                }
            }
        }
        return false;
    }

    private static boolean samePair(UUID firstA, UUID firstB, UUID secondA, UUID secondB) {
        return firstA.equals(secondA) && firstB.equals(secondB) || firstA.equals(secondB) && firstB.equals(secondA);
    }

    private static String pair(UUID first, UUID second) {
        return first.toString().compareTo(second.toString()) <= 0 ? first + ":" + second : second + ":" + first;
    }

    private static boolean oldBuild() {
        JavaPlugin value = plugin;
        return value != null && value.getClass().getName().endsWith("OldOpvpPlugin");
    }

    private static boolean polish() {
        JavaPlugin value = plugin;
        if (value == null || value.getConfig() == null) {
            return false;
        }
        String language = value.getConfig().getString("language", "en");
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("pl");
    }

    private static boolean german() {
        JavaPlugin value = plugin;
        if (value == null || value.getConfig() == null) {
            return false;
        }
        String language = value.getConfig().getString("language", "en");
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("de");
    }
}
