package com.draveno.weathernotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void opensAndInitialisesTheMapFromTheServerConfig() {
        MainActivity activity = launch();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.map_container) != null);
        waitFor(() -> MapController.layerOverlay != null);
        assertEquals("wx.example", AppConfig.tileHost);
        assertNotNull(AppConfig.aesKey);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_status).getVisibility());
    }
}
