/*
 * Robolectric tests of push subscriptions and messages: SubscriptionManager's register and refresh
 * calls, the encrypted posts the backend test server records, and AppFirebaseMessagingService's
 * handling of tokens and messages. The posted helper turns the backend's decrypted posts into
 * short strings, so a test can assert the exact order of registrations for one device. Tests set
 * AppSettings.instanceId to their own id first, which keeps their posts apart in the shared
 * backend log. Some tests set SubscriptionManager.inFlight by hand to model a registration that is
 * already under way.
 */
package com.draveno.weathernotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.draveno.weathernotify.backend.BackendServer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushTest extends AppTestBase {

    /**
     * The device's posts the backend could decrypt, as "action address [lat]".
     */
    private static List<String> posted(String device) {
        // Posts whose body could not be read have a null json and are skipped. Only posts whose
        // deviceId is this device are kept, and only the first item's latitude is shown. Locale.US
        // keeps the decimal point, so 39.1 becomes " 39.100".
        List<String> out = new ArrayList<>();
        try {
            for (BackendServer.Post post : backend.posts()) {
                if (post.json() == null) continue;
                JSONObject body = new JSONObject(post.json());
                if (!device.equals(body.getString("deviceId"))) continue;
                JSONObject item = body.getJSONArray("items").getJSONObject(0);
                out.add(post.action() + " " + body.getString("address")
                        + (item.has("lat") ? String.format(Locale.US, " %.3f", item.getDouble("lat")) : ""));
            }
        } catch (JSONException e) {
            // A malformed body fails the test instead of being dropped.
            throw new AssertionError(e);
        }
        return out;
    }

    private AppFirebaseMessagingService service() {
        // create() runs the service's onCreate, so the returned service is ready for
        // onMessageReceived and onNewToken.
        return Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
    }

    @Test
    public void registerSendsTheSettingsEncryptedAndRefreshUnregisters() throws Exception {
        launchMap();
        AppSettings.instanceId = "dev-15";
        AppSettings.gcmRegId = "token-15";
        AppSettings.minDbz = 35;
        AppSettings.pushFrequencyPrecip = 7200;
        SubscriptionManager.register(LAT, LNG, false);
        // The backend keys subscriptions by device id, so this key appearing means the
        // registration was received and decrypted.
        waitFor(() -> backend.subscriptions().containsKey("dev-15"));
        JSONObject sent = new JSONObject(backend.subscriptions().get("dev-15"));
        JSONObject item = sent.getJSONArray("items").getJSONObject(0);
        assertEquals("token-15", sent.getString("address"));
        assertEquals(LAT, item.getDouble("lat"), 1e-4);
        assertEquals(LNG, item.getDouble("lng"), 1e-4);
        // The subscription sends the current maxRange, minDbz and notification frequency with the
        // position.
        assertEquals(AppSettings.maxRange, item.getDouble("maxRange"), 0.01);
        assertEquals(35, item.getInt("minDbz"));
        assertEquals(7200, item.getInt("freq"));
        SubscriptionManager.refresh();
        // refresh unregisters the device, which removes its entry.
        waitFor(() -> !backend.subscriptions().containsKey("dev-15"));
    }

    @Test
    public void nearbyRepeatsAreSkippedUnlessForcedAndBusyCallsAreDropped() {
        launchMap();
        AppSettings.instanceId = "dev-rules";
        AppSettings.gcmRegId = "r";
        SubscriptionManager.register(LAT, LNG, false);
        // Each call is checked against the previous one. The forced call at +0.005 posts 39.105,
        // and the move of about 11 km posts 39.200.
        SubscriptionManager.register(LAT + 0.005, LNG, false); // ~560 m, under RegMinDistanceMeters
        SubscriptionManager.register(LAT + 0.005, LNG, true);
        SubscriptionManager.register(LAT + 0.1, LNG, false);   // ~11 km
        SubscriptionManager.inFlight.set(1);                  // a registration under way
        // With inFlight at 1, this forced register and the refresh are both dropped, not queued.
        // The next call, once inFlight is 0, posts 38.100.
        SubscriptionManager.register(LAT + 1, LNG, true);
        SubscriptionManager.refresh();
        SubscriptionManager.inFlight.set(0);
        SubscriptionManager.register(LAT - 1, LNG, false);
        // The full sequence yields four posts, and their order is checked.
        waitFor(() -> posted("dev-rules").size() >= 4);
        assertEquals(List.of("register r 39.100", "register r 39.105", "register r 39.200", "register r 38.100"),
                posted("dev-rules"));
    }

    @Test
    public void withoutAKeyThePostCarriesNoUsableBody() {
        launchMap();
        AppSettings.instanceId = "dev-nokey";
        // With no key the body cannot be encrypted. The post still goes out, but with an empty
        // body, and the backend rejects it with status 400.
        AppConfig.aesKey = null;
        int before = backend.posts().size();
        SubscriptionManager.register(LAT, LNG, true);
        waitFor(() -> backend.posts().size() > before);
        BackendServer.Post post = backend.posts().get(before);
        assertEquals(0, post.bodyLength());
        assertEquals(400, post.status());
        assertFalse(backend.subscriptions().containsKey("dev-nokey"));
    }

    @Test
    public void aPostTaskBuiltWithOnlyItsCallbackStillSendsTheRequest() {
        AtomicBoolean answered = new AtomicBoolean();
        int before = backend.posts().size();
        // Only the callback is given to the constructor, yet the request is sent and answered, as
        // the post count shows.
        new HttpPostTask(result -> answered.set(true)).execute("https://push.wx.example/v1/subscriptions/register");
        waitFor(answered::get);
        assertEquals(before + 1, backend.posts().size());
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheMap() {
        launch();
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        AppFirebaseMessagingService service = service();
        // A message without a "typ" field produces no notification.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Rain", "msg", "no type")));
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(new RemoteMessage(Map.of("typ", "7", "title", "Rain ahead", "msg", "Rain within 10 miles")));
        // The "typ" value 7 is used as the notification id.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals(AppContext.notificationChannelId, notification.getChannelId());
        assertEquals("Rain ahead", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rain within 10 miles", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredOnceThePositionIsKnown() {
        launchMap();
        AppSettings.instanceId = "dev-16";
        // Observations are switched off so that the position update triggers only the
        // registration.
        AppSettings.wxobsEnabled = false; // this fix needs no observation
        AppFirebaseMessagingService service = service();
        // At the default position, a new token is stored but not registered.
        service.onNewToken("token-a"); // still at the default position: stored only
        assertEquals("token-a", AppSettings.gcmRegId);
        // The first known position registers with the stored token-a.
        fix(LAT, LNG);
        // A new token registers again even at the same place, where a plain position repeat would
        // be skipped for being too close.
        service.onNewToken("token-b"); // same place: registers again all the same
        waitFor(() -> posted("dev-16").size() >= 2);
        assertEquals(List.of("register token-a 39.100", "register token-b 39.100"), posted("dev-16"));
    }
}
