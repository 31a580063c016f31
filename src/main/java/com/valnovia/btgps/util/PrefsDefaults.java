/*
 * Resets stored settings through a Preferences object. resetGlobalPrefs removes a fixed set of
 * keys, resetBootPrefs stores false for the boot and Wi-Fi lock flags, and resetAllPrefs runs both
 * in that order, so the keys shared by the two end up stored as false rather than absent.
 */
package com.valnovia.btgps.util;

public class PrefsDefaults {

    /**
     * Key names mix the "pref_" and "prefs_" prefixes and must match the stored names exactly, or
     * the removal silently misses them.
     */
    public static void resetGlobalPrefs(Preferences prefs) {
        prefs.remove("pref_onboot_enable");
        prefs.remove("pref_wifi_lock_enable");
        prefs.remove("pref_ui_notif_low_pri"); // low priority notification

        prefs.remove("prefs_server_settings_bundle");

        prefs.remove("prefs_status_widget_array");

        prefs.remove("prefs_global_settings_output_interval");   // NMEA output interval
        prefs.remove("prefs_global_settings_compat_mode");    // NMEA output compatibility mode
        prefs.remove("prefs_global_settings_common_rmc");   // NMEA RMC
        prefs.remove("prefs_global_settings_common_gga");   // NMEA GGA
        prefs.remove("prefs_global_settings_common_gsa");   // NMEA GSA
        prefs.remove("prefs_global_settings_common_gsv");   // NMEA GSV

        prefs.remove("prefs_global_settings_pressure_mda");
        prefs.remove("prefs_global_settings_pressure_mmb");
        prefs.remove("prefs_global_settings_pressure_xdr");

        prefs.remove("prefs_global_settings_heading_hdg");  // NMEA HDG
        prefs.remove("prefs_global_settings_heading_hdt");  // NMEA HDT

        prefs.remove("prefs_global_settings_cog_mode");  // Output COG (course over ground)
        prefs.remove("prefs_global_settings_cog_vtg");  // VTG (Track made good and ground speed)

        prefs.remove("prefs_global_settings_dop_mode");

        prefs.remove("prefs_global_settings_magvar_mode");

        prefs.remove("prefs_global_settings_native_mode");

        prefs.remove("prefs_global_settings_auto_boot");

        prefs.remove("prefs_global_settings_auto_ext_int");
        prefs.remove("prefs_global_settings_auto_ext_svr");

        prefs.remove("prefs_ui_widget_skyview_rotlock");
        prefs.remove("prefs_global_app_rotlock");

        // Called once after all removals; a remove added below this line would come after it.
        prefs.applyEnabled(true);
    }

    /**
     * Writes explicit false values instead of removing, so these two keys always hold a stored
     * value afterwards.
     */
    public static void resetBootPrefs(Preferences prefs) {
        prefs.putBoolean("pref_onboot_enable", false);
        prefs.putBoolean("pref_wifi_lock_enable", false);
        prefs.applyEnabled(true);
    }

    /**
     * Order matters: the global reset first removes pref_onboot_enable and pref_wifi_lock_enable,
     * then resetBootPrefs stores false for both; swapping the calls would leave them removed.
     */
    public static void resetAllPrefs(Preferences prefs) {
        resetGlobalPrefs(prefs);
        resetBootPrefs(prefs);
    }
}
