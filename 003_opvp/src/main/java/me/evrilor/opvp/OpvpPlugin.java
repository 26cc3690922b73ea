/*
 * Builds the plugin's systems on enable in a fixed order. Config defaults and migration run first,
 * then the data, combat, cooldown and clan managers, then the command executors and event
 * listeners, and finally the feature and expansion layers that wrap some of those commands.
 * Managers are exposed through public fields and getters for other classes to share. onDisable
 * saves and shuts the systems down with null checks, and reloadPlugin refreshes config-driven
 * parts without rebuilding managers.
 */
package me.evrilor.opvp;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class OpvpPlugin extends JavaPlugin {

    public PlayerDataManager dataManager;
    public Language language;
    public CombatListener combatListener;
    public PostCombatCooldowns postCombatCooldowns;
    public ClanManager clanManager;
    public ClanListener clanListener;
    public HeirManager heirManager; // configurable heirs (/heirs)
    public KillRegistry killRegistry;

    @Override
    public void onEnable() {
        // Any failure writing the bundled default config is ignored, so enabling continues with
        // whatever config exists.
        try { saveDefaultConfig(); } catch (Throwable ignored) {}
        // Rival defaults and migration run before any manager is built, so constructors read a
        // completed config.
        RivalConfigDefaults.apply(this);
        ConfigMigration.migrate(this);

        // Core systems
        this.language = new Language(this);
        this.dataManager = new PlayerDataManager(this);
        // Player toggles are loaded before the combat listener and commands that read them are
        // created.
        this.dataManager.load();
        this.combatListener = new CombatListener(this, dataManager, language);
        this.postCombatCooldowns = new PostCombatCooldowns(this, dataManager);
        this.clanManager = new ClanManager(this);
        this.clanManager.load();

        // /pvp
        PvpCommand pvpCmd = new PvpCommand(dataManager, language, combatListener);
        PluginCommand pvpCommand = getCommand("pvp");
        if (pvpCommand != null) {
            pvpCommand.setExecutor(pvpCmd);
            pvpCommand.setTabCompleter(pvpCmd);
        }

        // /pvpdrops
        PvpDropsCommand pvpDropsCmd = new PvpDropsCommand(dataManager, language, combatListener);
        // The drops command is passed as both the delegate executor and the completer. The guard,
        // not the command itself, is what Bukkit calls for /pvpdrops.
        PostCombatDropsGuard dropsGuard = new PostCombatDropsGuard(dataManager, language, pvpDropsCmd, pvpDropsCmd, postCombatCooldowns);
        PluginCommand pvpDropsCommand = getCommand("pvpdrops");
        if (pvpDropsCommand != null) {
            pvpDropsCommand.setExecutor(dropsGuard);
            pvpDropsCommand.setTabCompleter(dropsGuard);
        }

        // /opvp admin
        PluginCommand opvpCommand = getCommand("opvp");
        if (opvpCommand != null) {
            // No tab completer is set for /opvp here.
            opvpCommand.setExecutor(new OpvpAdminCommand(this, language));
        }

        // /pvpclan
        RivalAwarePvpClanCommand clanCmd = new RivalAwarePvpClanCommand(this, clanManager);
        PluginCommand clanCommand = getCommand("pvpclan");
        if (clanCommand != null) {
            clanCommand.setExecutor(clanCmd);
            clanCommand.setTabCompleter(clanCmd);
        }

        // /heirs
        this.heirManager = new HeirManager(this);
        this.heirManager.load();
        ConfigurableHeirsCommand heirsCmd = new ConfigurableHeirsCommand(this.heirManager);
        PluginCommand heirsCommand = getCommand("heirs");
        if (heirsCommand != null) {
            heirsCommand.setExecutor(heirsCmd);
            heirsCommand.setTabCompleter(heirsCmd);
        }

        // Clan listeners
        this.clanListener = new ClanListener(this, clanManager);

        // The extras listener is registered at once, while the main clan listener is registered
        // with the others below.
        ClanExtrasListener clanExtrasListener = new ClanExtrasListener(this, clanManager);
        getServer().getPluginManager().registerEvents(clanExtrasListener, this);

        // Listeners
        getServer().getPluginManager().registerEvents(combatListener, this);
        getServer().getPluginManager().registerEvents(postCombatCooldowns, this);
        getServer().getPluginManager().registerEvents(clanListener, this);
        getServer().getPluginManager().registerEvents(new ConfigurableHeirPickupListener(this.heirManager), this);
        // Kill/death tracking
        this.killRegistry = new KillRegistry(this);
        getServer().getPluginManager().registerEvents(this.killRegistry, this);

        getLogger().info("opvp old enabled with language: " + language.getCode());

        // Register /pvpstats directly
        PluginCommand statsCmd = getCommand("pvpstats");
        // This must come before OpvpExpansion.install. The expansion captures the router as the
        // previous /pvpstats executor and completer and wraps it.
        if (statsCmd != null) {
            // Route /pvpstats through the kill registry
            me.evrilor.opvp.PvpStatsRouterX router = new me.evrilor.opvp.PvpStatsRouterX(this.killRegistry);
            statsCmd.setExecutor(router);
            statsCmd.setTabCompleter(router);
        }

        // Enable feature systems.
        FeatureManager.install(this);

        // Runs after FeatureManager.install and after all commands are bound, so the expansion
        // wraps the executors already in place.
        OpvpExpansion.install(this);

        // Metrics failures are caught, including Errors, so a server without metrics support still
        // enables the plugin.
        try {
            MetricsManager.start(this);
        } catch (Throwable ignored) {
            getLogger().warning("bStats could not start on this server; opvp will continue normally.");
        }
    }

    @Override
    public void onDisable() {
        // Shutdown feature systems first.
        try { FeatureManager.shutdown(this); } catch (Throwable ignored) {}

        // Pending rival writes are flushed before the managers save their own files.
        try { RivalPersistenceBatcher.flushAll(); } catch (Throwable ignored) {}
        // The null checks let disable finish even when onEnable stopped before these managers were
        // created.
        if (dataManager != null) dataManager.save();
        if (clanManager != null) clanManager.save();
        if (heirManager != null) heirManager.save();
        if (killRegistry != null) killRegistry.shutdown();
        if (combatListener != null) combatListener.shutdown();
        getLogger().info("opvp disabled.");

        // The expansion's managers are shut down last, after the core saves.
        try { OpvpExpansion.shutdown(this); } catch (Throwable ignored) {}
    }

    public PlayerDataManager getDataManager() {
        return dataManager;
    }

    public CombatListener getCombatListener() {
        return combatListener;
    }

    public Language getLanguage() {
        return language;
    }

    public PostCombatCooldowns getPostCombatCooldowns() {
        return postCombatCooldowns;
    }

    public ClanManager getClanManager() {
        return clanManager;
    }

    public KillRegistry getKillRegistry() {
        return killRegistry;
    }

    /**
     * Reloads config and language and re-runs the feature and expansion reload hooks. Player data,
     * clans and heirs are not re-read from disk here.
     */
    public void reloadPlugin() {
        reloadConfig();
        CustomGoalIntegration.invalidate();
        if (language != null) {
            language.reload();
        }
        FeatureManager.reload(this);
        OpvpExpansion.reload(this);
    }
}
