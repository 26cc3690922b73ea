/*
 * Builds the full plugin on the base plugin. It migrates the data folder and config, runs the base
 * enable, then adds the public API, command dialogs, the /opvp help wrapper and the remaining
 * bootstrapped features.
 */
package me.evrilor.opvp.api;

import me.evrilor.opvp.extension.ConfigMigration;
import me.evrilor.opvp.extension.DataFolderMigration;
import me.evrilor.opvp.extension.FeatureBootstrap;
import me.evrilor.opvp.features.CommandDialogFeature;
import me.evrilor.opvp.rewards.ModernOpvpPlugin;

public final class ModernDialogPlugin extends ModernOpvpPlugin {
   private OPVPApiSupport apiSupport;

   @Override
   public void onLoad() {
      // The data folder is migrated already at load time, before any enable code reads files.
      DataFolderMigration.migrate(this);
   }

   @Override
   public void onEnable() {
      DataFolderMigration.migrate(this);
      ConfigMigration.migrate(this);
      // The migrations must come before super.onEnable so the base plugin loads the migrated
      // files. The API comes after, because it wraps commands the base has registered.
      super.onEnable();
      this.apiSupport = OPVPApiSupport.install(this);
      CommandDialogFeature.install(this);
      OpvpHelpFeature.install(this);
      FeatureBootstrap.enable(this);
   }

   @Override
   public void onDisable() {
      CommandDialogFeature.shutdown(this);
      // The null check covers an enable that failed before the API was installed.
      if (this.apiSupport != null) {
         this.apiSupport.shutdown();
         this.apiSupport = null;
      }
      super.onDisable();
      FeatureBootstrap.disable(this);
   }
}
