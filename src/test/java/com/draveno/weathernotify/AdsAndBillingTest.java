/*
 * Tests, built on AppTestBase, how ads appear and how the ad-free subscription is bought. An ad
 * counts as loaded when a reflective read of the ad view's request field finds it set. Screens are
 * turned through a configuration change that swaps the orientation. Purchase flows are finished by
 * calling completeFlow on BillingManager's billing client with a response code and a purchase
 * list, after a tap on the settings screen's remove-ads button. Each test checks visible results,
 * such as container visibility, status texts and toasts, along with the shared adFreeSubscribed
 * flag.
 */
package com.draveno.weathernotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

public class AdsAndBillingTest extends AppTestBase {

    private static boolean loaded(View adView) throws Exception {
        // getDeclaredField throws if this AdView class has no such field, which fails the test
        // rather than returning false.
        Field request = AdView.class.getDeclaredField("request");
        request.setAccessible(true);
        return request.get(adView) != null;
    }

    private void rotate() {
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        // Landscape becomes portrait, and any other orientation, including portrait, becomes
        // landscape.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The assertions that follow read views from the same activity object, so this relies on
        // the main screen handling the change in place rather than being recreated.
        controller.configurationChange(turned);
    }

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void complete(int responseCode, List<Purchase> purchases) {
        BillingManager.billingClient.completeFlow(responseCode, purchases);
    }

    @Test
    public void adsShowWhenEnabledAndAreReloadedInPlaceOnRotation() throws Exception {
        MainActivity activity = launchMap();
        View container = activity.findViewById(R.id.ad_container);
        View adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(loaded(adView));

        rotate();
        View reloaded = activity.findViewById(R.id.adView);
        // After the turn there must be a new AdView object in the same container, and that
        // container must still be the first child of its parent.
        assertNotSame(adView, reloaded);
        assertSame(container, reloaded.getParent());
        assertSame(container, ((ViewGroup) container.getParent()).getChildAt(0));
        assertTrue(loaded(reloaded));

        // Gives the alerts screen an empty list to open with before it is built.
        AlertStore.alerts = new Vector<>();
        WxAlertActivity alerts = Robolectric.buildActivity(WxAlertActivity.class).setup().get();
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.ad_container).getVisibility());
        assertTrue(loaded(alerts.findViewById(R.id.adView)));
    }

    @Test
    public void anAdFreeUserGetsNoAdAndResumeEmptiesTheContainer() throws Exception {
        MainActivity activity = launch();
        // The flag is set after launch but before the map is up, so the ad decision made as the
        // map comes up must already see it.
        AppSettings.adFreeSubscribed.set(true); // as a purchase on the settings screen sets it
        waitFor(() -> MapController.layerOverlay != null);
        ViewGroup container = activity.findViewById(R.id.ad_container);
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(loaded(activity.findViewById(R.id.adView)));
        // Going through pause and resume must leave the container with no children. After a turn,
        // no ad view is found at all.
        controller.pause().resume();
        assertEquals(0, container.getChildCount());
        rotate();
        assertNull(activity.findViewById(R.id.adView));
    }

    @Test
    public void aCompletedPurchaseRemovesAdsAndIsAcknowledgedOnce() {
        launch();
        assertFalse(AppSettings.adFreeSubscribed.get());
        SettingsActivity settings = openSettings();
        View button = settings.findViewById(R.id.btn_remove_ads);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Purchase bought = new Purchase("sg_ad_free_monthly", Purchase.PurchaseState.PURCHASED, "t1", false);
        // bought is not yet acknowledged, while acknowledged is already marked as such. Its d()
        // throws, so any attempt to handle it again fails the test.
        Purchase acknowledged = new Purchase("sg_ad_free_monthly", Purchase.PurchaseState.PURCHASED, "t0", true) {
            @Override
            public String d() {
                throw new AssertionError("acknowledged again");
            }
        };
        complete(BillingResponseCode.OK, List.of(bought, acknowledged));
        String status = ((TextView) settings.findViewById(R.id.txt_remove_ads)).getText().toString();
        assertTrue(status.startsWith("Thank you for subscribing."));
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(AppSettings.adFreeSubscribed.get());
        // f() of the purchase that came in unacknowledged must now report true.
        assertTrue(bought.f());
    }

    @Test
    public void tapsBeforeTheProductIsKnownAndFailedFlowsGiveToasts() {
        launch();
        BillingManager.endConnection(); // no billing client: the product stays unknown
        SettingsActivity settings = openSettings();
        View button = settings.findViewById(R.id.btn_remove_ads);
        button.performClick();
        assertEquals("Unable find selected product.", ShadowToast.getTextOfLatestToast());
        BillingManager.initialize(); // connected: the product is listed
        // Codes and toasts pair up by index. The last pair's text carries the code itself. The
        // button must stay visible after each failure so that the next pass's tap still starts a
        // flow.
        int[] codes = {1, 7, 4, 6};
        String[] toasts = {"Unable find selected product.", "You already own this item.",
                "This item is currently not available.", "Please retry. Billing error code: 6"};
        for (int i = 0; i < codes.length; i++) {
            button.performClick();
            complete(codes[i], null);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }

    @Test
    public void pendingAndUnknownPurchasesShowTheirStateUnacknowledged() {
        launch();
        // texts is indexed by purchase state: state 2 expects the pending text and state 0 the
        // unknown one. Index 1 is never read, because the loop uses only 2 and 0.
        String[] texts = {"Ad-free subscription purchase state is unknown.", null, "Ad-free subscription purchase is pending."};
        for (int state : new int[]{2, 0}) {
            BillingManager.endConnection();
            // Reconnecting for each state keeps the previous pass's purchase from being held.
            BillingManager.initialize(); // a fresh connection, holding no purchase
            SettingsActivity settings = openSettings();
            settings.findViewById(R.id.btn_remove_ads).performClick();
            Purchase purchase = new Purchase("sg_ad_free_monthly", state, "t" + state, false);
            complete(BillingResponseCode.OK, List.of(purchase));
            assertEquals(texts[state], ((TextView) settings.findViewById(R.id.txt_remove_ads)).getText().toString());
            assertEquals(View.GONE, settings.findViewById(R.id.btn_remove_ads).getVisibility());
            // Neither state must report true from f() or turn ads off, even though the button is
            // hidden.
            assertFalse(purchase.f());
            assertFalse(AppSettings.adFreeSubscribed.get());
        }
    }
}
