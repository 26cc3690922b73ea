/*
 * Static entry point other plugins use to reach the API. The support class installs it and later
 * clears it.
 */
package me.evrilor.opvp.api;

/**
 * Stable OPVP public API 1.0.
 */
public final class OPVP {
   public static final String API_VERSION = "1.0";

   /**
    * volatile makes an install on one thread visible to callers on other threads.
    */
   private static volatile OPVPApi api;

   private OPVP() {
   }

   public static boolean isAvailable() {
      return api != null;
   }

   public static OPVPApi getAPI() {
      OPVPApi current = api;
      if (current == null) {
         throw new IllegalStateException("OPVP API is not available. Add depend: [opvp] or check OPVP.isAvailable() first.");
      }
      return current;
   }

   static void install(OPVPApi value) {
      api = value;
   }

   /**
    * Clears only the same instance, so a stale shutdown cannot remove a newer API that was
    * installed in the meantime.
    */
   static void clear(OPVPApi value) {
      if (api == value) {
         api = null;
      }
   }
}
