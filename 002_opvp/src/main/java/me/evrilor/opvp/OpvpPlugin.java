/*
 * Enables the plugin by building managers in dependency order, loading their data, binding command
 * executors, registering listeners, and then installing add-on features. onDisable saves
 * everything and tears it down. Some command bindings are layered: the pvpstats router is set here
 * and later wrapped by OpvpExpansion.install, so those two steps must keep their order.
 * reloadPlugin rereads the config and asks language, features and the expansion to refresh without
 * recreating the managers.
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
    public HeirManager heirManager;
    public KillRegistry killRegistry;

    @Override
    public void onEnable() {
        // A failure is ignored so enabling continues with whatever config already exists.
        try { saveDefaultConfig(); } catch (Throwable ignored) {}
        // Defaults and migration run before Language and the managers are created, so those see
        // the final config.
        RivalConfigDefaults.apply(this);
        ConfigMigration.migrate(this);
        this.language = new Language(this);

        dataManager = new PlayerDataManager(this);
        // Player data is loaded before the listeners and commands that receive dataManager are
        // built.
        dataManager.load();

        combatListener = new CombatListener(this, dataManager, language);
        postCombatCooldowns = new PostCombatCooldowns(this, dataManager);
        clanManager = new ClanManager(this);
        clanManager.load();

        PvpCommand pvpCommand = new PvpCommand(dataManager, language, combatListener);
        PluginCommand pvp = getCommand("pvp");
        if (pvp != null) {
            pvp.setExecutor(pvpCommand);
            pvp.setTabCompleter(pvpCommand);
        }

        PvpDropsCommand pvpDropsCommand = new PvpDropsCommand(dataManager, language, combatListener);
        // The guard wraps the drops command and receives it as both the executor and the
        // completer, along with the cooldown tracker.
        PostCombatDropsGuard guardedDropsCommand = new PostCombatDropsGuard(dataManager, language, pvpDropsCommand, pvpDropsCommand, postCombatCooldowns);
        PluginCommand pvpDrops = getCommand("pvpdrops");
        if (pvpDrops != null) {
            pvpDrops.setExecutor(guardedDropsCommand);
            pvpDrops.setTabCompleter(guardedDropsCommand);
        }

        PluginCommand opvpadmin = getCommand("opvpadmin");
        // OpvpAdminCommand's constructor registers its own tab completer, so only the executor is
        // set here.
        if (opvpadmin != null) opvpadmin.setExecutor(new OpvpAdminCommand(this, language));

        RivalAwarePvpClanCommand rivalAwareClan = new RivalAwarePvpClanCommand(this, clanManager);
        PluginCommand pvpClan = getCommand("pvpclan");
        if (pvpClan != null) {
            pvpClan.setExecutor(rivalAwareClan);
            pvpClan.setTabCompleter(rivalAwareClan);
        }

        heirManager = new HeirManager(this);
        heirManager.load();
        ConfigurableHeirsCommand heirsCommand = new ConfigurableHeirsCommand(heirManager);
        PluginCommand heirs = getCommand("heirs");
        if (heirs != null) { heirs.setExecutor(heirsCommand); heirs.setTabCompleter(heirsCommand); }

        clanListener = new ClanListener(this, clanManager);

        ClanExtrasListener clanExtras = new ClanExtrasListener(this, clanManager); getServer().getPluginManager().registerEvents(clanExtras, this);
        getServer().getPluginManager().registerEvents(combatListener, this);
        getServer().getPluginManager().registerEvents(postCombatCooldowns, this);
        getServer().getPluginManager().registerEvents(clanListener, this);
        getServer().getPluginManager().registerEvents(new ConfigurableHeirPickupListener(heirManager), this);

        killRegistry = new KillRegistry(this);
        getServer().getPluginManager().registerEvents(killRegistry, this);

        getLogger().info("opvp Classic enabled with language: " + language.getCode());

        // This router becomes the previous executor that OpvpExpansion.install wraps later.
        PluginCommand pvpstats = getCommand("pvpstats");
        if (pvpstats != null) {
            PvpStatsRouterX router = new PvpStatsRouterX(killRegistry);
            pvpstats.setExecutor(router);
            pvpstats.setTabCompleter(router);
        }

        // FeatureBootstrap is installed before OpvpExpansion, and bStats starts last, where a
        // failure is only logged.
        FeatureBootstrap.install(this);
        OpvpExpansion.install(this);
        try { BStatsBootstrap.start(this); } catch (Throwable ignored) { getLogger().warning("bStats could not start on this Classic server; opvp will continue normally."); }
    }

    /**
     * Feature and expansion shutdowns sit in try blocks so a failure there cannot stop the core
     * saves. The null checks cover an enable that failed partway, and the expansion shuts down
     * last.
     */
    @Override
    public void onDisable() { try{FeatureBootstrap.shutdown(this);}catch(Throwable ignored){} try{RivalPersistenceBatcher.flushAll();}catch(Throwable ignored){} if (dataManager != null) dataManager.save(); if (clanManager != null) clanManager.save(); if (heirManager != null) heirManager.save(); if (killRegistry != null) killRegistry.shutdown();
        if (combatListener != null) combatListener.shutdown();
        getLogger().info("opvp disabled.");
        try{OpvpExpansion.shutdown(this);}catch(Throwable ignored){}}

    public PlayerDataManager getDataManager() { return dataManager; }
    public CombatListener getCombatListener() { return combatListener; }
    public Language getLanguage() { return language; }
    public PostCombatCooldowns getPostCombatCooldowns() { return postCombatCooldowns; }
    public ClanManager getClanManager() { return clanManager; }
    public KillRegistry getKillRegistry() { return killRegistry; }

    /**
     * The config is reread first so language, features and expansion refresh from the new values;
     * OpvpExpansion.reload then restores any default keys missing from the reread file.
     */
    public void reloadPlugin() {
        reloadConfig();
        CustomGoalIntegration.invalidate();
        if (language != null) {
            language.reload();
        }
        FeatureBootstrap.reload(this);
        OpvpExpansion.reload(this);
    }
}
