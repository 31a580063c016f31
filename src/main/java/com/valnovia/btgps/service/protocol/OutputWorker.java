/*
 * Runs a loop that, at each interval, takes the latest data from the parent's getGpsData, formats
 * the selected sentences with NmeaFormatter and broadcasts them to each TcpClientManager that
 * getServers returns. loadSettings fills the nine per-sentence switches, the interval and the
 * formatter modes from stored preferences; until it is called every switch is false and nothing is
 * sent. stop clears the volatile running flag, which the loop checks between servers and at the
 * top of each pass.
 */
package com.valnovia.btgps.service.protocol;

import com.valnovia.btgps.service.GpsTracker;
import com.valnovia.btgps.service.NmeaFormatter;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.licensing.LicenseManager;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.Preferences;

public class OutputWorker implements Runnable {

    public final String tag = OutputWorker.class.getName();

    /**
     * Volatile so that a change made on another thread, as by stop, is seen by the run loop.
     */
    private volatile boolean running = true;
    private volatile int intervalMs = 1000;
    private GpsTracker source;
    /**
     * Index order is fixed: 0 to 8 select formatRmc, formatGga, formatGsa, formatGsv, formatHdg,
     * formatHdt, formatMda, formatMmb and formatXdr, matching the keys read in loadSettings.
     */
    private boolean[] enabled = new boolean[9];
    private final ConnectionManager parent;
    private final Logger log;
    private NmeaFormatter formatter;

    OutputWorker(ConnectionManager parent) {
        this.parent = parent;
        log = this.parent.logger;
        this.formatter = new NmeaFormatter(log);
    }

    /**
     * Pause processing
     */
    private void pause() {
        try {
            // Any exception from sleep, an interrupt included, is ignored, so interrupting the
            // thread does not end it; only stop does.
            Thread.sleep(intervalMs);
        } catch (Exception ignore) {
        }
    }

    /**
     * Is the run loop still running?
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the run loop
     */
    public void stop() {
        this.running = false;
    }

    @Override
    public void run() {
        while (this.running) {
            // Fetched afresh each pass; if it is null or LicenseManager.allowOutput is false
            // nothing is sent, but the loop still pauses.
            this.source = parent.getGpsData();
            if (this.source != null && LicenseManager.allowOutput()) {
                for (TcpClientManager server : parent.getServers()) {
                    // Each enabled sentence is formatted again for every server rather than once
                    // per pass, in the fixed index order.
                    if (enabled[0])
                        server.broadcast(formatter.formatRmc(source));
                    if (enabled[1])
                        server.broadcast(formatter.formatGga(source));
                    if (enabled[2])
                        server.broadcast(formatter.formatGsa(source));
                    if (enabled[3])
                        server.broadcast(formatter.formatGsv(source));
                    if (enabled[4])
                        server.broadcast(formatter.formatHdg(source));
                    if (enabled[5])
                        server.broadcast(formatter.formatHdt(source));
                    if (enabled[6])
                        server.broadcast(formatter.formatMda(source));
                    if (enabled[7])
                        server.broadcast(formatter.formatMmb(source));
                    if (enabled[8]) {
                        // prepareXdr must run before formatXdr, and only XDR needs it.
                        formatter.prepareXdr(source);
                        server.broadcast(formatter.formatXdr(source));
                    }
                    // Checked twice so a stop during one server's broadcasts skips onServerChanged
                    // and the remaining servers.
                    if (!this.running)
                        break;
                    parent.onServerChanged(server);
                    if (!this.running)
                        break;
                }
            }
            pause();
        }

        log.write(tag, 5, "...thread finished");

    }

    /**
     * Pull in user settings from main service
     *
     * @param main service main
     */
    public void loadSettings(ServiceMain main) {

        Preferences sp = main.getLocalStore();

        // Each switch defaults to true when its key is absent, so with no stored keys all nine
        // sentences go out every 1000 ms.
        enabled[0] = sp.getBoolean("prefs_global_settings_common_rmc", true);
        enabled[1] = sp.getBoolean("prefs_global_settings_common_gga", true);
        enabled[2] = sp.getBoolean("prefs_global_settings_common_gsa", true);
        enabled[3] = sp.getBoolean("prefs_global_settings_common_gsv", true);
        enabled[4] = sp.getBoolean("prefs_global_settings_heading_hdg", true);
        enabled[5] = sp.getBoolean("prefs_global_settings_heading_hdt", true);
        enabled[6] = sp.getBoolean("prefs_global_settings_pressure_mda", true);
        enabled[7] = sp.getBoolean("prefs_global_settings_pressure_mmb", true);
        enabled[8] = sp.getBoolean("prefs_global_settings_pressure_xdr", true);
        setIntervalMs(sp.getInt("prefs_global_settings_output_interval", 1000));

        if (this.formatter != null) {

            // Stored value 0 selects formatter compat mode 1 and value 1 selects 0, for the six
            // sentence types named below only; any other value leaves the previous modes.
            int setting = sp.getInt("prefs_global_settings_compat_mode", 0);
            switch (setting) {
                case 0:
                    this.formatter.setRmcCompatMode(1);
                    this.formatter.setGgaCompatMode(1);
                    this.formatter.setGsaCompatMode(1);
                    this.formatter.setGsvCompatMode(1);
                    this.formatter.setHdgCompatMode(1);
                    this.formatter.setHdtCompatMode(1);
                    break;
                case 1:
                    this.formatter.setRmcCompatMode(0);
                    this.formatter.setGgaCompatMode(0);
                    this.formatter.setGsaCompatMode(0);
                    this.formatter.setGsvCompatMode(0);
                    this.formatter.setHdgCompatMode(0);
                    this.formatter.setHdtCompatMode(0);
                    break;
            }

            // Stored value 0 maps to cog mode 1 and 1 to 2; other values keep the mode set before.
            // The dop setting below follows the same mapping.
            setting = sp.getInt("prefs_global_settings_cog_mode", 0);
            switch (setting) {
                case 0:
                    formatter.setCogMode(1);
                    break;
                case 1:
                    formatter.setCogMode(2);
                    break;
            }

            setting = sp.getInt("prefs_global_settings_dop_mode", 0);
            switch (setting) {
                case 0:
                    formatter.setDopMode(1);
                    break;
                case 1:
                    formatter.setDopMode(2);
                    break;
            }

            // magnetic variation
            setting = sp.getInt("prefs_global_settings_magvar_mode", 0);
            // Here the stored value passes through unchanged for 0, 1 and 2; any other value keeps
            // the previous magvar mode.
            switch (setting) {
                case 0:
                    formatter.setMagvarMode(0);
                    break;
                case 1:
                    formatter.setMagvarMode(1);
                    break;
                case 2:
                    formatter.setMagvarMode(2);
                    break;
            }
        }
    }

    /**
     * Takes effect from the next pause, since the field is volatile and read on each sleep.
     */
    public void setIntervalMs(int intervalMs) {
        this.intervalMs = intervalMs;
    }

}
