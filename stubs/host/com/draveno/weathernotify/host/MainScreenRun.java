// The phone's part of the start command: MainActivity opened in Robolectric with the location
// permission granted, GPS on and a fix at the given position; its timers run a few seconds, then
// the main screen's texts are printed.
package com.draveno.weathernotify.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draveno.weathernotify.MainActivity;
import com.draveno.weathernotify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenRun {
    @Test
    public void openMainScreen() throws Exception {
        double latitude = Double.parseDouble(System.getProperty("start.latitude"));
        double longitude = Double.parseDouble(System.getProperty("start.longitude"));
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(4000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        run(4000);

        System.out.println("== Main screen at " + latitude + ", " + longitude);
        print(activity, "loading text", R.id.loading_status);
        print(activity, "valid time", R.id.txt_valid_time);
        print(activity, "observation", R.id.lbl_obs);
        System.out.println("alert control: " + (activity.findViewById(R.id.ctrl_wx_alert).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        print(activity, "dash", R.id.dash_text);
        print(activity, "legend", R.id.legend_text);
        System.out.println("agreement: " + (activity.findViewById(R.id.agreement_accept) != null ? "shown" : "hidden"));
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(MainActivity activity, String label, int id) {
        TextView view = activity.findViewById(id);
        System.out.println(label + ": " + (view.getVisibility() == View.VISIBLE ? view.getText() : "(hidden)"));
    }

    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
