/*
 * Timer job that refreshes the map layer named in AppSettings.layer, skipping any run that starts
 * while another is still in progress.
 */
package com.draveno.weathernotify;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TimestampsUpdateTimerTask extends TimerTask {
    /**
     * 0 means idle and 1 means running; the finally resets it, so an exception from refreshLayer
     * does not block later runs.
     */
    AtomicInteger running = new AtomicInteger(0);

    @Override
    public void run() {
        // Thread safety!
        if (!running.compareAndSet(0, 1)) return;
        try {
            String layer = AppSettings.layer;
            if (layer != null && !layer.isEmpty()) {
                MapController.refreshLayer(layer, false);
            }
        } finally {
            // Thread safety!
            if (!running.compareAndSet(1, 0)) {
                AppLog.logDebug("Logic error in sync block : TimestampsUpdateTimerTask!");
            }
        }
    }
}
