package com.draveno.weathernotify;

import java.util.TimerTask;

/**
 * Each tick moves n one frame toward index 0. With 10 overlays the ticks show 8, 7 … 0, hold on 0
 * for n of -1 to -3, then reset n to 9.
 */
public class PlayLoopTask extends TimerTask {
    int n = MapController.frameOverlays.length - 1;

    @Override
    public void run() {
        n--;
        // Negative values keep the last frame on screen for a few ticks before the loop restarts.
        if(n < -3) {
            n = MapController.frameOverlays.length - 1;
        }
        if(n >= 0) {
            // The frame is taken now: n may move on before the UI thread runs this.
            final int frame = n;
            AppContext.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Every non-null overlay is switched off before the current one is
                        // switched on, so only one frame is visible. Null slots are skipped.
                        for (int i = 0; i < MapController.frameOverlays.length; i++) {
                            if (MapController.frameOverlays[i] != null) {
                                MapController.frameOverlays[i].setFadeIn(false);
                                MapController.frameOverlays[i].setVisible(false);
                            }
                        }
                        if (MapController.frameOverlays[frame] != null) {
                            MapController.frameOverlays[frame].setVisible(true);
                            MapController.frameOverlays[frame].setFadeIn(true);
                            MapController.showFrameTime(MapController.frameTimes[frame]);
                        }
                    } catch(Exception e) {
                        System.out.println("PlayLoopTask: " + e.getMessage());
                    }
                }
            });
        }
    }
}
