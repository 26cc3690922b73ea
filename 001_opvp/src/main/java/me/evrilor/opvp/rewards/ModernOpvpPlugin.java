/*
 * Extends the base plugin by installing feature modules after the base plugin's own onEnable, in a
 * fixed order: config support and defaults and deposit storage first, then the additional config,
 * rewards, battle features, the save timer and the display features. Modules whose install returns
 * an instance are kept in fields so onDisable can shut them down. onDisable stops those instances,
 * then the static battle and reward features, and calls the base onDisable last.
 */
package me.evrilor.opvp.rewards;

import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.battles.ClanBattleFeature;
import me.evrilor.opvp.battles.ClanBattleSupport;
import me.evrilor.opvp.features.BattleCommandIntegration;
import me.evrilor.opvp.features.CombatBossBarFeature;
import me.evrilor.opvp.features.ConfigSupport;
import me.evrilor.opvp.features.DepositStorage;
import me.evrilor.opvp.features.GroupFightRegistry;
import me.evrilor.opvp.features.HeartDisplayFeature;
import me.evrilor.opvp.features.MainConfigDefaults;
import me.evrilor.opvp.features.ModernAdditionalConfig;
import me.evrilor.opvp.features.PerformanceFeature;

public class ModernOpvpPlugin extends OpvpPlugin {
    private BattleCommandIntegration battlePatch;
    private ClanBattleSupport battleEnhancement;
    private PerformanceFeature performance;
    private HeartDisplayFeature hearts;
    private CombatBossBarFeature combatBossBar;
    private GroupFightRegistry groupFights;

    @Override
    public void onEnable() {
        // Runs first, so every module below starts after the base plugin's setup.
        super.onEnable();
        ConfigSupport.apply(this);
        MainConfigDefaults.apply(this);
        DepositStorage.install(this);
        ModernAdditionalConfig.install(this);
        RivalGoalRewards.install(this, true);
        ClanBattleFeature.install(this);
        battlePatch = BattleCommandIntegration.install(this);
        battleEnhancement = ClanBattleSupport.install(this);
        performance = PerformanceFeature.install(this);
        hearts = HeartDisplayFeature.install(this);
        combatBossBar = CombatBossBarFeature.install(this);
        groupFights = GroupFightRegistry.install(this);
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped before assigning it, for
        // example if an earlier install threw.
        if (groupFights != null) {
            groupFights.shutdown();
        }
        if (combatBossBar != null) {
            combatBossBar.shutdown();
        }
        if (battleEnhancement != null) {
            battleEnhancement.shutdown();
        }
        if (hearts != null) {
            hearts.shutdown();
        }
        if (performance != null) {
            // This final run writes any dirty player and clan data before super.onDisable.
            performance.shutdown();
        }
        if (battlePatch != null) {
            battlePatch.shutdown();
        }
        ClanBattleFeature.shutdown(this);
        RivalGoalRewards.shutdown(this);
        super.onDisable();
    }
}
