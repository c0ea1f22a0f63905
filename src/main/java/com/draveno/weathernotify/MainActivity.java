/*
 * Drives the main map screen. It holds back setup until runtime permissions are granted, then
 * initialises shared services, shows the network, GPS, user-agreement and consent prompts, and
 * builds the map. Most state lives in static fields of AppContext, AppSettings and MapController,
 * which the click handlers here read and change directly. A permission request made by
 * checkPermissions returns through onRequestPermissionsResult with request code 1, which either
 * runs first-time setup or only reloads settings and resets the map. onPause stops map animation,
 * updates and location and saves settings, and onResume reloads them.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Vector;

public class MainActivity extends Activity {
   private FirebaseAnalytics analytics;
   private ConsentInformation consentInformation;
   private ConsentForm consentForm;

   /**
    * Gathers every permission in AppContext.permissions that is not yet granted and asks for all
    * of them in one request with code 1. It returns true only when none are missing, so callers go
    * ahead with setup only then and otherwise wait for onRequestPermissionsResult.
    */
   public boolean checkPermissions() {
      ArrayList missing = new ArrayList();

      for (String permission : AppContext.permissions) {
         if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
         }
      }

      if (missing.size() > 0) {
         ActivityCompat.requestPermissions(this, (String[])missing.toArray(new String[missing.size()]), 1);
         return false;
      } else {
         return true;
      }
   }

   public void startMapSetup() {
      AppContext.initServices(this);
      if (AppConfig.analyticsEnabled) {
         Bundle params = new Bundle();
         params.putString("item_category", "screen");
         params.putString("item_name", "MainActivity");
         this.analytics.logEvent("view_item", params);
      }

      // GPS state is read once here and reused below, both for the GPS prompt and to decide
      // whether follow mode may stay on.
      boolean gpsEnabled = AppContext.locationManager.isProviderEnabled("gps");
      // Without a network only the blocking network dialog is shown and the GPS prompt is left for
      // a later run. gpsPrompted is set and saved before the GPS dialog opens, so it stays set
      // even if the user picks Not Now.
      if (!AppContext.hasNetwork()) {
         this.showNoNetworkDialog();
      } else if (!AppSettings.gpsPrompted && !gpsEnabled) {
         AppSettings.gpsPrompted = true;
         AppSettings.saveSettings();
         this.showGpsDialog("GPS locating is recommended to ensure accurate precipication detection. Proceed to settings to enable high accuracy mode now?");
      }

      // The agreement overlay is inflated on top of the root layout. Accepting removes it and
      // stores the choice, while declining closes the activity.
      if (AppSettings.showAgreement) {
         RelativeLayout rootLayout = this.findViewById(R.id.root_layout);
         View agreementView = ((LayoutInflater)this.getSystemService("layout_inflater")).inflate(R.layout.end_user_agreement, rootLayout, false);
         Linkify.addLinks((TextView)agreementView.findViewById(R.id.agree_text), Linkify.WEB_URLS);
         agreementView.findViewById(R.id.agreement_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AppSettings.showAgreement = false;
               // commit writes the preference synchronously before the overlay is removed. Both
               // the in-memory flag and the stored key s_showAgreement are cleared.
               PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("s_showAgreement", false).commit();
               rootLayout.removeView(agreementView);
            }
         });
         agreementView.findViewById(R.id.agreement_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AppContext.activity.finish();
            }
         });
         rootLayout.addView(agreementView);
      }

      // Consent info is refreshed on every setup run. The form is loaded only when
      // consentInformation.a() is true after a successful update, and failures are only printed.
      ConsentRequestParameters params = (new ConsentRequestParameters.Builder()).setTagForUnderAgeOfConsent(false).build();
      this.consentInformation = UserMessagingPlatform.getConsentInformation(this);
      this.consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
         @Override
         public void onConsentInfoUpdateSuccess() {
            if (MainActivity.this.consentInformation.a()) {
               MainActivity.this.loadConsentForm();
            }

         }
      }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
         @Override
         public void onConsentInfoUpdateFailure(FormError error) {
            System.out.println(error.a());
         }
      });
      // Follow mode left on from earlier stays on only while GPS is enabled. With GPS off it is
      // switched off and the settings are saved.
      if (AppSettings.followMe) {
         if (gpsEnabled) {
            Toast.makeText(this, "Follow Location mode is ON", Toast.LENGTH_SHORT).show();
         } else {
            AppSettings.followMe = false;
            AppSettings.saveSettings();
         }
      }

      if (!AppSettings.wxobsEnabled) {
         AppContext.activity.findViewById(R.id.ctrl_obs).setVisibility(View.GONE);
      }

      if (MapController.mapFragment == null) {
         MapController.setupMap();
      }

   }

   /**
    * Called after permissions are granted and on resume. Settings are reloaded first so that
    * clearing the map and resetting the camera use the current values.
    */
   public void resetMapState() {
      AppSettings.loadSettings();
      MapController.clearMap();
      MapController.resetCamera();
   }

   /**
    * Loads the form and shows it only while the status is REQUIRED. Each dismissal loads it again,
    * so the form keeps coming back until the status is no longer REQUIRED, and a load failure ends
    * the cycle with a printed error.
    */
   public void loadConsentForm() {
      UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
         @Override
         public void onConsentFormLoadSuccess(final ConsentForm form) {
            MainActivity.this.consentForm = form;
            if (MainActivity.this.consentInformation.c() == ConsentInformation.ConsentStatus.REQUIRED) {
               form.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                  @Override
                  public void onConsentFormDismissed(FormError error) {
                     if (MainActivity.this.consentInformation.c() == ConsentInformation.ConsentStatus.OBTAINED) {
                        System.out.println("onConsentFormDismissed > ConsentInformation.ConsentStatus.OBTAINED");
                     }

                     MainActivity.this.loadConsentForm();
                  }
               });
            }

         }
      }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
         @Override
         public void onConsentFormLoadFailure(FormError error) {
            System.out.println(error.a());
         }
      });
   }

   /**
    * The dialog is built on AppContext.activity rather than this. Settings opens the system
    * location-source screen and Not Now only cancels the dialog.
    */
   public void showGpsDialog(String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.activity);
      builder.setTitle("Enable GPS Locating");
      builder.setMessage(message);
      builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            AppContext.activity.startActivity(intent);
         }
      });
      builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
         }
      });
      builder.show();
   }

   void showNoNetworkDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Back presses and outside taps can't dismiss this dialog. The user must either open
      // wireless settings or choose Exit, which finishes AppContext.activity.
      builder.setMessage("Nimbus Watch requires an internet connection. Please go to settings and enable your mobile network or Wi-Fi.").setTitle("No Network Connection").setCancelable(false).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
            MainActivity.this.startActivity(intent);
         }
      }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            AppContext.activity.finish();
         }
      });
      builder.create().show();
   }

   /**
    * The observation panel opens only once WeatherObsManager holds a latest observation; until
    * then a toast says station data is unavailable.
    */
   public void obsButtonClick(View view) {
      if (WeatherObsManager.latestObs == null) {
         Toast.makeText(this, "Weather Station data is currently unavailable.", Toast.LENGTH_SHORT).show();
      } else {
         AppContext.showFragment(new ObservationFragment(), R.id.fragment_container);
      }

   }

   /**
    * A null or empty alert list does nothing. The alerts are handed over through the static
    * AlertStore.alerts, not the intent. Two or more open the list screen, and exactly one opens
    * the detail screen at position 0.
    */
   public void onClickAlert(View view) {
      Vector<WeatherAlert> alerts = WxAlertManager.alerts;
      if (alerts != null) {
         if (alerts.size() != 0) {
            AlertStore.alerts = alerts;
            Intent intent;
            if (alerts.size() > 1) {
               intent = new Intent(this, WxAlertActivity.class);
            } else {
               intent = new Intent(this, WxAlertDetailActivity.class);
               intent.putExtra("pos", 0);
            }

            this.startActivity(intent);
         }
      }
   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      // The ad is reloaded whenever the configuration changes, for example on rotation.
      AdManager.reloadAd(this);
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.analytics = FirebaseAnalytics.getInstance(this);
      this.setContentView(R.layout.activity_main);
      // Replaces the default crash handling for all threads. Any uncaught exception is logged with
      // its full stack trace, and then the process exits with status 0.
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread thread, Throwable throwable) {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            AppLog.logInfo("GLOBAL UNCAUGHT EXCEPTION :" + writer.toString());
            System.exit(0);
         }
      });
      // When permissions are missing, setup waits for onRequestPermissionsResult.
      if (this.checkPermissions()) {
         this.startMapSetup();
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Clearing the static fragment reference makes the next startMapSetup call setupMap again,
      // because it builds the map only when this field is null.
      MapController.mapFragment = null;
   }

   public void onLocateMeClick(View view) {
      // Until a fix exists or locating is under way, the button only shows a progress toast.
      // Otherwise the camera moves to the current location, keeping the stored zoom and tilt and
      // turning to bearing 0.
      if (!MapController.locationFixed && !MapController.locating) {
         Toast.makeText(this, "Locating position...", Toast.LENGTH_SHORT).show();
      } else {
         CameraPosition position = new CameraPosition(new LatLng(MapController.currentLocation.getLatitude(), MapController.currentLocation.getLongitude()), MapController.zoomLevel, MapController.cameraState.tilt, 0.0F);
         MapController.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
      }

   }

   public void onOptionsBtnClick(View view) {
      this.startActivityForResult(new Intent(this, MapOptionsActivity.class), 0);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Teardown and saving are skipped while AppContext.activity is null.
      // onRequestPermissionsResult uses the same test to choose between first-time setup and a
      // reset.
      if (AppContext.activity != null) {
         MapController.stopAnimation();
         MapController.stopUpdates();
         MapController.disableLocation();
         AppSettings.saveSettings();
      }

   }

   @Override
   protected void onPostCreate(Bundle bundle) {
      super.onPostCreate(bundle);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only code 1, the one checkPermissions uses, is handled. For example, if three permissions
      // are requested and two granted, remaining ends at 1 and checkPermissions asks again for the
      // missing one. An empty grantResults, as when the request is interrupted, also leads to a
      // new request.
      if (requestCode == 1) {
         int remaining = permissions.length;
         if (grantResults.length > 0) {
            // count down once per granted permission
            for (int result : grantResults) {
               if (result == PackageManager.PERMISSION_GRANTED) {
                  --remaining;
               }
            }

            // When every permission is granted, full setup runs if AppContext.activity is not yet
            // set; otherwise settings are reloaded and the map is reset.
            if (remaining == 0) {
               if (AppContext.activity == null) {
                  this.startMapSetup();
               } else {
                  this.resetMapState();
               }

               return;
            }
         }

         this.checkPermissions();
      }

   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The reset and ad handling run only when AppContext.activity is set. checkPermissions may
      // start a new request here, and in that case the reset waits for onRequestPermissionsResult.
      if (AppContext.activity != null) {
         if (this.checkPermissions()) {
            this.resetMapState();
         }

         // For ad-free subscribers the ad container is emptied and hidden on each resume, and a
         // layout without the container is tolerated.
         if (AppSettings.adFreeSubscribed.get()) {
            FrameLayout adContainer = this.findViewById(R.id.ad_container);
            if (adContainer != null) {
               adContainer.removeAllViews();
               adContainer.setVisibility(View.GONE);
            }
         }
      }

   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   public void onWeatherDetailButtonClick(View view) {
      this.startActivityForResult(new Intent(this, WeatherDetailActivity.class), 0);
   }

   public void onZoomInClick(View view) {
      // Any manual zoom clears zoomLocked before the camera animates one level in.
      if (MapController.zoomLocked) {
         MapController.zoomLocked = false;
      }

      MapController.googleMap.animateCamera(CameraUpdateFactory.zoomIn());
   }

   public void onZoomOutClick(View view) {
      // Clears zoomLocked in the same way as zoom in, then zooms one level out.
      if (MapController.zoomLocked) {
         MapController.zoomLocked = false;
      }

      MapController.googleMap.animateCamera(CameraUpdateFactory.zoomOut());
   }

   public void removeFragment(View view) {
      AppContext.removeFragment(R.id.fragment_container);
   }

   public void toggleAnimate(View view) {
      // MapController.animating decides whether this click stops or starts playback.
      if (MapController.animating) {
         MapController.stopAnimation();
      } else {
         MapController.startAnimation();
      }

   }

   public void toggleFollowMe(View view) {
      // Travel mode can be switched on only when GPS is enabled, but it can be switched off at any
      // time; otherwise the GPS dialog appears. The button is the first child of the clicked
      // RelativeLayout, and its selected state shows the mode.
      if (AppSettings.followMe || AppContext.locationManager.isProviderEnabled("gps")) {
         ImageButton button = (ImageButton)((RelativeLayout)view).getChildAt(0);
         button.setSelected(!button.isSelected());
         String message;
         if (button.isSelected()) {
            // When switching on, the camera uses the travel zoom and tilt and faces the current
            // bearing unless north-up is set. followMe becomes true only once the animation
            // finishes or is cancelled, while switching off clears it at once.
            CameraPosition position = new CameraPosition(new LatLng(MapController.currentLocation.getLatitude(), MapController.currentLocation.getLongitude()), MapController.travelZoom, MapController.travelTilt, AppSettings.keepMapNorthUp ? 0.0F : MapController.currentLocation.getBearing());
            MapController.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), new GoogleMap.CancelableCallback() {
               @Override
               public void onFinish() {
                  AppSettings.followMe = true;
               }

               @Override
               public void onCancel() {
                  AppSettings.followMe = true;
               }
            });
            view.setBackgroundResource(R.drawable.container_green_trans);
            message = "Travel mode is now ON";
         } else {
            AppSettings.followMe = false;
            view.setBackgroundResource(R.drawable.container_blue_trans);
            message = "Travel mode is now OFF";
         }

         Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
         AppSettings.saveSettings();
      } else {
         this.showGpsDialog("GPS locating is required for the 'Travel Mode' feature. Proceed to settings to enable high accuracy mode now?");
      }

   }

   public void toggleLegends(View view) {
      RelativeLayout legends = this.findViewById(R.id.legends);
      int visibility;
      // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE, so the first click on
      // a hidden panel always shows it.
      if (legends.getVisibility() == View.VISIBLE) {
         visibility = View.GONE;
      } else {
         visibility = View.VISIBLE;
      }

      legends.setVisibility(visibility);
   }
}
