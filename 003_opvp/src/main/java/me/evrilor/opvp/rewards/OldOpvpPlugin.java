/*
 * Adds the feature modules on top of the legacy plugin. Enable first runs the parent's config and
 * help setup, then applies the config helpers and defaults, then installs storage, rewards and the
 * battle features. It keeps handles to the four features that return one. Disable shuts those
 * handles down, then the static battle and reward hooks, and finally delegates to the parent.
 */
package me.evrilor.opvp.rewards;

import me.evrilor.opvp.battles.ClanBattleFeature;
import me.evrilor.opvp.battles.ClanBattleSupport;
import me.evrilor.opvp.features.BattleCommandIntegration;
import me.evrilor.opvp.features.ConfigSupport;
import me.evrilor.opvp.features.DepositStorage;
import me.evrilor.opvp.features.HeartDisplayFeature;
import me.evrilor.opvp.features.MainConfigDefaults;
import me.evrilor.opvp.features.PerformanceFeature;
import me.evrilor.opvp.legacy.LegacyOpvpPlugin;

/**
 * Installs the config, storage, reward, battle, performance and heart display
 * features on enable and shuts them down on disable.
 */
public class OldOpvpPlugin extends LegacyOpvpPlugin {
    private BattleCommandIntegration battlePatch;
    private ClanBattleSupport battleEnhancement;
    private PerformanceFeature performance;
    private HeartDisplayFeature hearts;

    @Override
    public void onEnable() {
        super.onEnable();
        ConfigSupport.apply(this);
        MainConfigDefaults.apply(this);
        DepositStorage.install(this);
        RivalGoalRewards.install(this, false);
        ClanBattleFeature.install(this);
        battlePatch = BattleCommandIntegration.install(this);
        battleEnhancement = ClanBattleSupport.install(this);
        performance = PerformanceFeature.install(this);
        hearts = HeartDisplayFeature.install(this);
    }

    @Override
    public void onDisable() {
        // Each handle is null-checked because Bukkit can call onDisable after onEnable failed
        // partway, leaving later fields unset.
        if (battleEnhancement != null) {
            battleEnhancement.shutdown();
        }
        if (hearts != null) {
            hearts.shutdown();
        }
        if (performance != null) {
            performance.shutdown();
        }
        if (battlePatch != null) {
            battlePatch.shutdown();
        }
        // These static shutdowns run after the handles are released, in reverse of their install
        // order.
        ClanBattleFeature.shutdown(this);
        RivalGoalRewards.shutdown(this);
        super.onDisable();
    }
}
