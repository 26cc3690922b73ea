/*
 * Picks the message language from the `language` config value and returns chat text for a message
 * key. `reload` reduces the value to one of six codes. `msg` first asks `ExtraLanguage` for a
 * translation, then falls back to the built-in Polish table for `pl` and to the English table for
 * every other code. A key missing from a table comes back unchanged.
 */
package me.evrilor.opvp;

import me.evrilor.opvp.extension.ExtraLanguage;

import org.bukkit.ChatColor;

public class Language {
	private static final String PREFIX = "";
	private final OpvpPlugin plugin;
	private String code;

	public Language(OpvpPlugin plugin) {
		this.plugin = plugin;
		reload();
	}

	public void reload() {
		String raw = plugin.getConfig().getString("language", "en");
		// A null value, or a missing setting, falls back to `en`. Lowercasing with Locale.ROOT
		// keeps the result independent of the server's default locale.
		code = raw == null ? "en" : raw.toLowerCase(java.util.Locale.ROOT);
		// Only the first two letters are kept when the value starts with a supported prefix. For
		// example `PT-br` becomes `pt`, `de_DE` becomes `de`, and `it` becomes `en`.
		code = code.matches("(pl|de|es|fr|pt).*") ? code.substring(0, 2) : "en";
	}

	public String getCode() {
		return code;
	}

	public String msg(String key, Object... args) {
		// When this check fails, the codes `de`, `es`, `fr` and `pt` fall through to the English
		// table, because only `pl` selects the Polish one.
		if (ExtraLanguage.supports(code) && ExtraLanguage.hasTranslation(key)) return ExtraLanguage.message(code, key, args);
		return "pl".equals(code) ? pl(key, args) : en(key, args);
	}

	public String colored(String key, ChatColor color, Object... args) {
		// The color's code is put in front of the whole message, so the color applies from the
		// first character.
		return color.toString() + msg(key, args);
	}

	/**
	 * Only `pvp_target_disabled` and `combat_mode` read `args`, and only `args[0]`. With no
	 * arguments they use `that player` and `15`.
	 */
	private String en(String key, Object... args) {
		if ("only_players".equals(key))
			return "[SERVER]: ⚠️ Only players can use this command.";
		if ("pvp_usage".equals(key))
			return "[SERVER]: 🗡 Usage: /pvp [on|off|status]";
		if ("pvp_on".equals(key))
			return "[SERVER]: 🗡 PVP is now ON — other players can hit you and you can hit them.";
		if ("pvp_off".equals(key))
			return "[SERVER]: 🗡 PVP is now OFF — you can't hit players and they can't hit you.";
		if ("drops_usage".equals(key))
			return "[SERVER]: 📦 Usage: /pvpdrops [on|off|status]";
		if ("drops_on".equals(key))
			return "[SERVER]: 📦 PVP item drops are now ON.";
		if ("drops_off".equals(key))
			return "[SERVER]: 📦 PVP item drops are now OFF.";
		if ("pvp_disabled".equals(key))
			return "[SERVER]: 🗡 You have PVP disabled.";
		if ("pvp_target_disabled".equals(key))
			return String.format("[SERVER]: 🗡 %s has PVP disabled.", args.length > 0 ? args[0] : "that player");
		if ("combat_cannot_pvp".equals(key))
			return "[SERVER]: 🛡️ You cannot change PVP while in Combat Mode.";
		if ("combat_cannot_drops".equals(key))
			return "[SERVER]: 📦 You cannot change PVP drops while in Combat Mode.";
		// The trailing `s` follows the number, so an argument of 12 gives `Combat Mode: 12s`.
		if ("combat_mode".equals(key))
			return String.format("Combat Mode: %ss", args.length > 0 ? args[0] : "15");
		if ("combat_ended".equals(key))
			return "Combat Mode ended.";
		return key;
	}

	/**
	 * Covers the same keys and argument defaults as the English table, with Polish text.
	 */
	private String pl(String key, Object... args) {
		if ("only_players".equals(key))
			return "[SERVER]: ⚠️ Tylko gracze mogą używać tej komendy.";
		if ("pvp_usage".equals(key))
			return "[SERVER]: 🗡 Użycie: /pvp [on|off|status]";
		if ("pvp_on".equals(key))
			return "[SERVER]: 🗡 PVP jest teraz WŁĄCZONE — inni gracze mogą cię atakować, a ty możesz atakować ich.";
		if ("pvp_off".equals(key))
			return "[SERVER]: 🗡 PVP jest teraz WYŁĄCZONE — nie możesz atakować graczy i oni nie mogą atakować ciebie.";
		if ("drops_usage".equals(key))
			return "Użycie: /pvpdrops [on|off|status]";
		if ("drops_on".equals(key))
			return "[SERVER]: 📦 Wypadanie przedmiotów podczas PVP jest teraz WŁĄCZONE.";
		if ("drops_off".equals(key))
			return "[SERVER]: 📦 Wypadanie przedmiotów podczas PVP jest teraz WYŁĄCZONE.";
		if ("pvp_disabled".equals(key))
			return "[SERVER]: 🗡 Masz wyłączone PVP.";
		if ("pvp_target_disabled".equals(key))
			return String.format("[SERVER]: 🗡 %s ma wyłączone PVP.", args.length > 0 ? args[0] : "ten gracz");
		if ("combat_cannot_pvp".equals(key))
			return "[SERVER]: 🛡️ Nie możesz zmienić PVP podczas trybu walki.";
		if ("combat_cannot_drops".equals(key))
			return "[SERVER]: 📦 Nie możesz zmienić wypadania przedmiotów PVP podczas trybu walki.";
		if ("combat_mode".equals(key))
			return String.format("Tryb walki: %ss", args.length > 0 ? args[0] : "15");
		if ("combat_ended".equals(key))
			return "Tryb walki zakończony.";
		return key;
	}
}
