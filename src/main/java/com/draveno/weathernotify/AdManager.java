/*
 * Shows and loads a banner ad in the current activity unless the ad-free flag is set or ads are
 * disabled in AppConfig. loadAd reuses the ad view already in the layout. reloadAd swaps in a
 * newly built view at the same spot. Both log any failure and otherwise swallow it.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class AdManager {
    public static void loadAd(Activity activity) {
        // Ads load only when the user is not subscribed ad-free and adsEnabled is true.
        if (!AppSettings.adFreeSubscribed.get() && AppConfig.adsEnabled == true) {
            try {
                AdView adView = activity.findViewById(R.id.adView);
                // The container is made visible before the request is sent. A missing view throws
                // here, and the catch below logs it.
                activity.findViewById(R.id.ad_container).setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            } catch (Exception ex) {
                AppLog.logDebug("Unable to load ads " + WeatherUtils.stackTraceToString(ex));
            }
        }
    }

    // Replaces the current ad view with a new one in the same place and loads it
    public static void reloadAd(Activity activity) {
        if (!AppSettings.adFreeSubscribed.get() && AppConfig.adsEnabled == true) {
            try {
                AdView adView = activity.findViewById(R.id.adView);

                FrameLayout adContainer = activity.findViewById(R.id.ad_container);
                // The container's parent must be a RelativeLayout; any other parent throws
                // ClassCastException, which is only logged.
                RelativeLayout parent = (RelativeLayout) adContainer.getParent();
                ViewGroup.LayoutParams adContainerParams = adContainer.getLayoutParams();
                ViewGroup.LayoutParams adViewParams = adView.getLayoutParams();

                // Both layout params are captured before removal, so the new ad view and the
                // re-added container keep their sizes and layout rules.
                adContainer.removeView(adView);
                parent.removeView(adContainer);

                adView = new AdView(activity);
                adView.setId(R.id.adView);
                adView.setAdSize(AdSize.o);
                adView.setAdUnitId(activity.getString(R.string.ad_top_leaderboard));
                adContainer.addView(adView, adViewParams);
                // Index 0 re-inserts the container as the parent's first child, wherever it sat
                // before.
                parent.addView(adContainer, 0, adContainerParams);

                adView.loadAd(new AdRequest.Builder().build());
            } catch (Exception ex) {
                AppLog.logDebug("Unable to load ads " + WeatherUtils.stackTraceToString(ex));
            }
        }
    }
}
