/*
 * Turns incoming Firebase data messages into notifications that open MainActivity when tapped. It
 * also re-registers the device for location-based alerts when its messaging token changes. A data
 * message must carry a numeric "typ" and may carry "title" and "msg". A new token is stored in
 * AppSettings.gcmRegId and, if the map position is not the default, passed to
 * SubscriptionManager.register.
 */
package com.draveno.weathernotify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
   @Override
   public void onMessageReceived(RemoteMessage message) {
      Map<String, String> data = message.getData();
      if (data.size() > 0) {
         try {
            // A message with no "typ" key is dropped here, before any notification is built.
            if (data.get("typ") == null) {
               return;
            }

            // the "typ" value also serves as the notification id
            int notificationId = Integer.parseInt(data.get("typ"));
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
               // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is set
               // there, while older releases use FLAG_ONE_SHOT instead.
               pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            } else {
               pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            }

            NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppContext.notificationChannelId);
            builder.setAutoCancel(true);
            builder.setContentTitle(data.get("title"));
            builder.setContentText(data.get("msg"));
            builder.setSmallIcon(R.drawable.icon_notification);
            builder.setContentIntent(pendingIntent);
            // Posting with an id that is already shown replaces that notification. So a second
            // message with "typ" 2 overwrites the first one instead of stacking beside it.
            notificationManager.notify(notificationId, builder.build());
         } catch (Exception e) {
            AppLog.logDebug("AppFirebaseMessagingService.onMessageReceived: " + WeatherUtils.stackTraceToString(e));
         }
      }

      message.l();
   }

   @Override
   public void onNewToken(String token) {
      try {
         // A token equal to the stored one does nothing, so receiving the same token again
         // triggers no re-registration.
         if (!AppSettings.gcmRegId.equals(token)) {
            AppSettings.gcmRegId = token;
            LatLng latLng = MapController.currentLatLng();
            // Registration runs only when both coordinates differ from the defaults. For example,
            // a position with the default latitude and any other longitude is not registered.
            if (latLng.latitude != AppSettings.defaultLat && latLng.longitude != AppSettings.defaultLng) {
               SubscriptionManager.register(latLng.latitude, latLng.longitude, true);
            }
         }
      } catch (Exception e) {
         System.out.println(e.getMessage());
      }

   }
}
