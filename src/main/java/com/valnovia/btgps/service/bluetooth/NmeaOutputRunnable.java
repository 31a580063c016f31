/*
 * Runs as the output thread. Each cycle it fetches the latest GpsTracker from the controller and,
 * when a server exists and the license check allows output, broadcasts NMEA sentences to every
 * connected client, then sleeps for the configured interval. In native mode it forwards the raw
 * sentences drained from the tracker; otherwise it formats each sentence type whose flag in
 * sentenceEnabled is set. loadSettings fills the flags, the interval and the formatter's modes
 * from stored preferences, and it may be called again while the loop runs. stop only clears
 * running, so the thread ends within one cycle.
 */
package com.valnovia.btgps.service.bluetooth;

import com.valnovia.btgps.service.GpsTracker;
import com.valnovia.btgps.service.NmeaFormatter;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.licensing.LicenseManager;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.Preferences;

import java.util.ArrayList;

public class NmeaOutputRunnable implements Runnable {
  public final String TAG = NmeaOutputRunnable.class.getName();
  private final BluetoothController controller;
  private final Logger logger;
  private volatile boolean running = true;
  private NmeaFormatter formatter;
  /**
   * Read at every sleep, so a new value takes effect from the next sleep.
   */
  private volatile int outputInterval = 1000; // default 1000 ms
  /**
   * Index order is RMC, GGA, GSA, GSV, HDG, HDT, MDA, MMB, XDR, VTG, from 0 to 9, in both run and
   * loadSettings.
   */
  private boolean[] sentenceEnabled = new boolean[10];
  private GpsTracker gpsData;
  private boolean nativeMode = false;

  NmeaOutputRunnable(BluetoothController controller) {
    this.controller = controller;
    this.logger = controller.logger;
    formatter = new NmeaFormatter(logger);
  }

  /**
   * Every exception, interrupts included, is swallowed, so clearing running is the only way to end
   * the thread.
   */
  private void sleepInterval() {
    try {
      Thread.sleep(outputInterval);
    } catch (Exception e) {}
  }

  public boolean isRunning() {
    return running;
  }

  public void stop() {
    running = false;
  }

  @Override
  public void run() {
    while (running) {
      gpsData = controller.getGpsData(); // refresh gps data each loop
      // Missing data or server, or a refused license check, skips output for this cycle but keeps
      // the loop polling.
      if (gpsData == null) {
        sleepInterval();
        continue;
      }
      BluetoothServer server = controller.getServer();
      if (server == null || !LicenseManager.allowOutput()) {
        sleepInterval();
        continue;
      }

      if (nativeMode) {
        // Sentences the tracker collected since the last drain are sent unchanged; sentenceEnabled
        // and the formatter are not used in this mode.
        ArrayList<String> sentences = gpsData.drainNmeaLog();
        if (sentences != null) {
          for (String s : sentences) {
            server.broadcast(s);
          }
        }
      } else {
        if (sentenceEnabled[0]) {
          server.broadcast(formatter.formatRmc(gpsData)); // RMC
        }
        if (sentenceEnabled[1]) {
          server.broadcast(formatter.formatGga(gpsData)); // GGA
        }
        if (sentenceEnabled[2]) {
          server.broadcast(formatter.formatGsa(gpsData)); // GSA
        }
        if (sentenceEnabled[3]) {
          server.broadcast(formatter.formatGsv(gpsData)); // GSV
        }
        if (sentenceEnabled[4]) {
          server.broadcast(formatter.formatHdg(gpsData)); // HDG
        }
        if (sentenceEnabled[5]) {
          server.broadcast(formatter.formatHdt(gpsData)); // HDT
        }
        if (sentenceEnabled[6]) {
          server.broadcast(formatter.formatMda(gpsData)); // MDA
        }
        if (sentenceEnabled[7]) {
          server.broadcast(formatter.formatMmb(gpsData)); // MMB
        }
        if (sentenceEnabled[8]) {
          // prepareXdr must run on the same data before formatXdr.
          formatter.prepareXdr(gpsData);
          server.broadcast(formatter.formatXdr(gpsData)); // XDR
        }

        if (sentenceEnabled[9]) {
          server.broadcast(formatter.formatVtg(gpsData)); // VTG
        }
      }

      // running is checked again after the broadcasts, which can take a while, so a stop issued
      // meanwhile skips the sleep.
      if (!running) {
        break;
      }
      controller.onServerStateChanged(server);
      if (!running) {
        break;
      }
      sleepInterval();
    }
    logger.log(TAG, 5, "...thread finished");
  }

  public void loadSettings(ServiceMain service) {
    Preferences prefs = service.getLocalStore();
    // Missing preferences default to every sentence enabled except VTG.
    sentenceEnabled[0] = prefs.getBoolean("prefs_global_settings_common_rmc", true);
    sentenceEnabled[1] = prefs.getBoolean("prefs_global_settings_common_gga", true);
    sentenceEnabled[2] = prefs.getBoolean("prefs_global_settings_common_gsa", true);
    sentenceEnabled[3] = prefs.getBoolean("prefs_global_settings_common_gsv", true);
    sentenceEnabled[4] = prefs.getBoolean("prefs_global_settings_heading_hdg", true);
    sentenceEnabled[5] = prefs.getBoolean("prefs_global_settings_heading_hdt", true);
    sentenceEnabled[6] = prefs.getBoolean("prefs_global_settings_pressure_mda", true);
    sentenceEnabled[7] = prefs.getBoolean("prefs_global_settings_pressure_mmb", true);
    sentenceEnabled[8] = prefs.getBoolean("prefs_global_settings_pressure_xdr", true);
    sentenceEnabled[9] = prefs.getBoolean("prefs_global_settings_cog_vtg", false);

    setOutputInterval(prefs.getInt("prefs_global_settings_output_interval", 1000));

    if (formatter != null) {
      // A stored 0 sets compat mode 1 on all six sentence types and a stored 1 sets mode 0; any
      // other value leaves the formatter's modes unchanged.
      switch (prefs.getInt("prefs_global_settings_compat_mode", 0)) {
        case 0:
          formatter.setVtgCompatMode(1);
          formatter.setHdgCompatMode(1);
          formatter.setHdtCompatMode(1);
          formatter.setMdaCompatMode(1);
          formatter.setMmbCompatMode(1);
          formatter.setRmcCompatMode(1);
          break;
        case 1:
          formatter.setVtgCompatMode(0);
          formatter.setHdgCompatMode(0);
          formatter.setHdtCompatMode(0);
          formatter.setMdaCompatMode(0);
          formatter.setMmbCompatMode(0);
          formatter.setRmcCompatMode(0);
          break;
      }

      // Stored 0 and 1 become formatter values 1 and 2; dop mode below uses the same mapping,
      // while magvar values 0 to 2 pass through unchanged.
      switch(prefs.getInt("prefs_global_settings_cog_mode", 0)) {
        case 0:
          formatter.setCogMode(1);
          break;
        case 1:
          formatter.setCogMode(2);
          break;
      }

      logger.log(TAG, 5, "KEY_GLOBAL_SETTINGS_DOP_MODE " + prefs.getInt("prefs_global_settings_dop_mode", 0));
      switch(prefs.getInt("prefs_global_settings_dop_mode", 0)) {
        case 0:
          formatter.setDopMode(1);
          break;
        case 1:
          formatter.setDopMode(2);
          break;
      }

      switch (prefs.getInt("prefs_global_settings_magvar_mode", 0)) {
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

      // Unknown values keep the previous mode.
      switch (prefs.getInt("prefs_global_settings_native_mode", 0)) {
        case 0:
          nativeMode = false;
          break;
        case 1:
          nativeMode = true;
          break;
      }
    }

    return;
  }

  public void setOutputInterval(int milliSeconds) {
    outputInterval = milliSeconds;
  }
}
