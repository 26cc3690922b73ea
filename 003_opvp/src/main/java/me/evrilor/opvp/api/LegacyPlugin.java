/*
 * Runs the data-folder migration at load and again at enable, then config migration, the base
 * enable, API support, the help feature and the feature bootstrap, in that order; disable shuts
 * API support down before the base disable and the feature teardown.
 */
package me.evrilor.opvp.api;

import me.evrilor.opvp.extension.ConfigMigration;
import me.evrilor.opvp.extension.DataFolderMigration;
import me.evrilor.opvp.extension.FeatureBootstrap;
import me.evrilor.opvp.rewards.OldOpvpPlugin;

public final class LegacyPlugin extends OldOpvpPlugin {
    private OPVPApiSupport apiSupport;

    @Override
    public void onEnable() {
        DataFolderMigration.migrate(this);
        ConfigMigration.migrate(this);
        super.onEnable();
        apiSupport = OPVPApiSupport.install(this);
        OpvpHelpFeature.install(this);
        FeatureBootstrap.enable(this);
    }

    @Override
    public void onDisable() {
        // The null check covers a disable after an enable that never reached the API install, and
        // clearing the field stops a second shutdown.
        if (apiSupport != null) {
            apiSupport.shutdown();
            apiSupport = null;
        }
        super.onDisable();
        FeatureBootstrap.disable(this);
    }


    @Override
    public void onLoad() {
        DataFolderMigration.migrate(this);
    }
}
