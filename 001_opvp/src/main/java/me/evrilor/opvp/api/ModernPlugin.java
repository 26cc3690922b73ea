/*
 * Publishes the public API once the base plugin has enabled, and withdraws it before the base
 * shuts down, so outside callers never reach managers that have already stopped.
 */
package me.evrilor.opvp.api;

import me.evrilor.opvp.rewards.ModernOpvpPlugin;

/**
 * The base plugin plus public API support services.
 */
public final class ModernPlugin extends ModernOpvpPlugin {
   private OPVPApiSupport apiSupport;

   @Override
   public void onEnable() {
      super.onEnable();
      this.apiSupport = OPVPApiSupport.install(this);
   }

   @Override
   public void onDisable() {
      if (this.apiSupport != null) {
         this.apiSupport.shutdown();
         this.apiSupport = null;
      }
      super.onDisable();
   }
}
