/*
 * Holds one application manager and one access manager in static fields so other code can save or
 * reload both without holding references to them. install sets them, and saveAll and reloadAll act
 * on whichever are non-null, applications first.
 */
package me.evrilor.opvp;

public final class ClanFeatureAccess {
    /**
     * Volatile makes a manager installed on one thread visible to threads that later call saveAll
     * or reloadAll.
     */
    private static volatile ClanApplicationManager applications;
    private static volatile ClanAccessManager access;

    private ClanFeatureAccess() {}

    public static void install(ClanApplicationManager applicationManager, ClanAccessManager accessManager) {
        applications = applicationManager;
        access = accessManager;
    }

    public static void saveAll() {
        // Reading each field once into a local keeps a concurrent install from swapping a manager
        // between the null check and the call.
        ClanApplicationManager appsLocal = applications;
        ClanAccessManager accessLocal = access;
        if (appsLocal != null) appsLocal.save();
        if (accessLocal != null) accessLocal.save();
    }

    public static void reloadAll() {
        ClanApplicationManager appsLocal = applications;
        ClanAccessManager accessLocal = access;
        if (appsLocal != null) appsLocal.load();
        if (accessLocal != null) accessLocal.load();
    }
}
