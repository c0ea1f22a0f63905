/*
 * Shows and edits the settings kept in the static AppSettings fields: units, precipitation
 * notifications, minimum intensity, notification frequency, tag name and GPS locating. It also
 * offers the ad-free subscription. onCreate sets each control from AppSettings and, for users who
 * are not subscribed, registers a billing listener that fills productsRef and updates the purchase
 * status views. Click handlers write AppSettings directly, and onPause saves them and re-registers
 * notifications when a frequency or intensity choice set settingsChanged. The return button
 * finishes with result code 99, and the onActivityResult handlers shown treat that code as a
 * request to finish as well.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsActivity extends Activity {
    /**
     * Assigned in onCreate, so hideKeyboard and the tag-name handlers depend on onCreate having
     * run.
     */
    private EditText tagNameField;
    private FirebaseAnalytics analytics;
    /**
     * Set by onFrequencyClick and onMinDbzClick, and cleared by onPause when it re-registers, so
     * each batch of changes causes one registration.
     */
    private boolean settingsChanged = false;
    /**
     * Stays null until onSkuDetails runs; the callback swaps in a whole new map, so a reader sees
     * either null or a complete map.
     */
    private AtomicReference<HashMap<String, com.android.billingclient.api.ProductDetails>> productsRef = new AtomicReference<>();

    /**
     * Uses the tag field's window token, which is the window that holds the soft keyboard while
     * the field is being edited.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tagNameField.getWindowToken(), 0);
    }

    /**
     * Compares the stored value with the five values onFrequencyClick writes (3600 times 1, 2, 4,
     * 8 or 12). Any other value leaves every frequency radio unchecked.
     */
    private void checkFrequencyRadio() {
        int selectedId = -1;
        int frequency = AppSettings.pushFrequencyPrecip;
        if (frequency == 60*60) {
            selectedId = R.id.notify_frequency_one;
        }else if (frequency == 60*60*2) {
            selectedId = R.id.notify_frequency_two;
        }else if (frequency == 60*60*4) {
            selectedId = R.id.notify_frequency_four;
        }else if (frequency == 60*60*8) {
            selectedId = R.id.notify_frequency_eight;
        }else if (frequency == 60*60*12) {
            selectedId = R.id.notify_frequency_twelve;
        }
        if (selectedId != -1) {
            ((RadioButton) findViewById(selectedId)).setChecked(true);
        }
    }

    /**
     * Maps the value into three bands: below 35 is low, 35 to 49 is medium, and 50 or more is
     * high. The values onMinDbzClick writes (20, 35, 50) land in the low, medium and high bands.
     */
    private void checkMinDbzRadio() {
        int selectedId = -1;
        int dbz = AppSettings.minDbz;
        if (dbz < 35) {
            selectedId = R.id.min_dbz_low;
        }else if (dbz < 50) {
            selectedId = R.id.min_dbz_medium;
        }else {
            selectedId = R.id.min_dbz_high;
        }
        if (selectedId != -1) {
            ((RadioButton) findViewById(selectedId)).setChecked(true);
        }
    }

    private void saveTagName() {
        // Trims the text and collapses each run of whitespace to one space, so "  my   tag "
        // becomes "my tag".
        String tagName = tagNameField.getText().toString().trim().replaceAll("\\s+", " ");
        tagNameField.setText(tagName);
        // Reverses the editing look that onTagNameClick applies, and clears the selected flag that
        // onSettingsActivityClick checks.
        tagNameField.setCursorVisible(false);
        tagNameField.setSelected(false);
        tagNameField.setBackgroundResource(R.drawable.container_trans);
        findViewById(R.id.btn_clear_tag_name).setVisibility(View.INVISIBLE);
        // Saves and shows a toast only when the cleaned value differs, so confirming an unchanged
        // name does nothing. An empty name produces the "removed" message.
        if (!AppSettings.tagName.equals(tagName)) {
            AppSettings.tagName = tagName;
            AppSettings.saveSettings();
            Toast.makeText(this, AppSettings.tagName.length() == 0 ? "Tag name removed." : "Tag name updated to: " + AppSettings.tagName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only empties the field. The stored name changes when saveTagName next runs.
     */
    public void clearTagName(View view) {
        tagNameField.setText("");
    }

    public void onAboutClick(View view) {
        // Started for a result so that a 99 returned from the About screen closes this screen too,
        // through onActivityResult.
        startActivityForResult(new Intent(this, AboutActivity.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 99) {
            // Passes the same code on to this screen's caller, so a 99 from deeper screens closes
            // the whole chain.
            setResult(resultCode);
            finish();
        }
    }

    public void onContactClick(View view) {
        // Opens the contact page in a browser, with the app id as a query parameter.
        Uri uri = Uri.parse("http://www.vendor.example/contact?appId=" + AppConfig.appId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_settings);
        if(AppConfig.analyticsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SettingsActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
        // Billing setup runs only for users who are not subscribed. Subscribed users get the else
        // branch, which hides the purchase views.
        if (!AppSettings.adFreeSubscribed.get()) {
            // Listeners are keyed by the class name. Removing before adding drops any listener
            // left by an earlier instance of this screen.
            BillingManager.removeListener(SettingsActivity.class.getName());
            BillingManager.addListener(SettingsActivity.class.getName(), new BillingManager.PurchaseListener() {
                @Override
                public void onSkuDetails(List<com.android.billingclient.api.ProductDetails> skuDetailsList) {
                    HashMap<String, com.android.billingclient.api.ProductDetails> productMap = new HashMap<>();
                    for (com.android.billingclient.api.ProductDetails product : skuDetailsList) {
                        // Keys the map by product.b(). onRemoveAdsClick looks it up with the
                        // ad-free product id, and a repeated key keeps the last product.
                        productMap.put(product.b(), product);
                    }
                    productsRef.set(productMap);
                }

                @Override
                public void onPurchasesUpdated(List<Purchase> purchases) {
                    // A null list is ignored and leaves the status views unchanged.
                    if(purchases == null) {
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        String sku = purchase.b();
                        // Matches with contains rather than equals, so any id that includes the
                        // ad-free product id counts.
                        if (sku.contains("sg_ad_free_monthly")) {
                            int purchaseState = purchase.c();
                            // For state 1 the code shows the thank-you text, hides the buy button
                            // and sets adFreeSubscribed. Later onCreate and onResume calls then
                            // skip billing setup.
                            if (purchaseState == 1) {
                                TextView statusText = findViewById(R.id.txt_remove_ads);
                                statusText.setText("Thank you for subscribing. If you continue to see ads please restart the app.");
                                statusText.setVisibility(View.VISIBLE);
                                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                                // Mark as subscribed
                                AppSettings.adFreeSubscribed.set(true);
                            } else if(purchaseState == 2) {
                                // For state 2, which the message calls pending, the buy button is
                                // hidden and the status text is shown.
                                TextView statusText = findViewById(R.id.txt_remove_ads);
                                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                                statusText.setText("Ad-free subscription purchase is pending.");
                                statusText.setVisibility(View.VISIBLE);
                            } else if(purchaseState == 0) {
                                // State 0 is shown as unknown. Any other state leaves the views as
                                // they are.
                                TextView statusText = findViewById(R.id.txt_remove_ads);
                                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                                statusText.setText("Ad-free subscription purchase state is unknown.");
                                statusText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onBillingReady() {
                }
            });
            // The product list arrives later through onSkuDetails, so the Remove Ads button can be
            // tapped before productsRef is filled.
            BillingManager.querySkuDetails();
            findViewById(R.id.btn_remove_ads).setVisibility(View.VISIBLE);
        } else {
            // Make sure views are gone if already subscribed.
            findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
            findViewById(R.id.txt_remove_ads).setVisibility(View.GONE);
        }
        // Check existing purchases for the ad-free subscription.
        List<Purchase> purchases = BillingManager.purchases.get();
        // Checks the purchases BillingManager already holds, whether or not the user is
        // subscribed. It handles only states 2 and 0, so it can show the status text again after
        // the else branch hid it.
        for(Purchase purchase : purchases) {
            String sku = purchase.b();
            if (sku.contains("sg_ad_free_monthly")) {
                int purchaseState = purchase.c();
                if(purchaseState == 2) {
                    findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                    TextView statusText = findViewById(R.id.txt_remove_ads);
                    statusText.setText("Ad-free subscription purchase is pending.");
                    statusText.setVisibility(View.VISIBLE);
                } else if(purchaseState == 0) {
                    findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                    TextView statusText = findViewById(R.id.txt_remove_ads);
                    statusText.setText("Ad-free subscription purchase state is unknown.");
                    statusText.setVisibility(View.VISIBLE);
                }
            }
        }
        ImageView settingsBtn = findViewById(R.id.settings_button);
        // Reuses the top bar's settings button as a return button. setOnClickListener replaces any
        // listener set on it earlier.
        settingsBtn.setImageResource(R.drawable.icon_return);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 99 makes the callers shown finish in turn.
                setResult(99);
                finish();
            }
        });
        ((RadioButton)findViewById(AppSettings.useMetric ? R.id.metric_units_on : R.id.metric_units_off)).setChecked(true);
        ((RadioButton)findViewById((AppSettings.pushTypes & FeatureFlags.precipPushType) != 0 ? R.id.precip_notify_on : R.id.precip_notify_off)).setChecked(true);
        // Runs after setContentView, because both radio helpers look up views in the inflated
        // layout.
        checkMinDbzRadio();
        checkFrequencyRadio();

        tagNameField = findViewById(R.id.et_tagName);
        // Loads the stored name; edits reach AppSettings only through saveTagName.
        tagNameField.setText(AppSettings.tagName);
        tagNameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to ACTION_DOWN, so one press saves once. Returning true consumes the
                // key, so the field never gets the Enter key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    saveTagName();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Remove the purchase listener only if the user isn't subscribed.
        if (!AppSettings.adFreeSubscribed.get()) {
            BillingManager.removeListener(SettingsActivity.class.getName());
        }
        super.onDestroy();
    }

    /**
     * The bit operations change only FeatureFlags.precipPushType and leave any other push types set. This
     * handler does not set settingsChanged, so onPause will not register again just for this
     * toggle.
     */
    public void onEnablePushClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.precip_notify_on) {
            AppSettings.pushTypes |= FeatureFlags.precipPushType;
            // Registers right away with the last known coordinates, whereas frequency and
            // intensity choices wait for onPause.
            SubscriptionManager.register(AppSettings.lastLat, AppSettings.lastLng, true);
        } else {
            AppSettings.pushTypes &= ~FeatureFlags.precipPushType;
            // Refreshes the subscription after the precipitation bit is cleared from pushTypes.
            SubscriptionManager.refresh();
        }
    }

    public void onFrequencyClick(View view) {
        // Each case writes only when the tapped radio is checked.
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.notify_frequency_two:
                if (checked) {
                    AppSettings.pushFrequencyPrecip = 60 * 60 * 2;
                }
                break;
            case R.id.notify_frequency_four:
                if (checked) {
                    AppSettings.pushFrequencyPrecip = 60 * 60 * 4;
                }
                break;
            case R.id.notify_frequency_twelve:
                if (checked) {
                    AppSettings.pushFrequencyPrecip = 60 * 60 * 12;
                }
                break;
            case R.id.notify_frequency_eight:
                if (checked) {
                    AppSettings.pushFrequencyPrecip = 60 * 60 * 8;
                }
                break;
            // Handles notify_frequency_one and any other id, storing 3600.
            default:
                if (checked) {
                    AppSettings.pushFrequencyPrecip = 60 * 60;
                }
        }
        // Set even when nothing was written, so any frequency tap triggers a re-register on pause
        // when a push type is enabled.
        settingsChanged = true;
    }

    public void onGpsLocatingClick(final View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Location Settings");
        alertDialog.setMessage("GPS locating is managed in your device location settings. Proceed to settings now?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location settings. onResume reads the provider state again when
                // the user comes back.
                view.getContext().startActivity(viewIntent);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            // "Not Now" resets the GPS radios to the provider's actual state, undoing the radio
            // the user just tapped.
            public void onClick(DialogInterface dialog, int id) {
                ((RadioButton) findViewById((AppContext.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? R.id.gps_location_on : R.id.gps_location_off))).setChecked(true);
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void onHelpClick(View view) {
        Uri uri = Uri.parse("http://www.vendor.example/help");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onMinDbzClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.min_dbz_medium:
                if (checked) {
                    AppSettings.minDbz = 35;
                }
                break;
            case R.id.min_dbz_high:
                if (checked) {
                    AppSettings.minDbz = 50;
                }
                break;
            // Handles min_dbz_low and any other id, storing 20, the value that checkMinDbzRadio
            // shows as low.
            default:
                if (checked) {
                    AppSettings.minDbz = 20;
                }
        }
        settingsChanged = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, which also covers the changes made by onUseMetricUnitsClick and
        // onEnablePushClick.
        AppSettings.saveSettings();
        // Registers only when at least one push-type bit is set and a tracked choice changed. The
        // flag is cleared first, so the next pause does not register again.
        if (AppSettings.pushTypes != 0 && settingsChanged) {
            settingsChanged = false;
            SubscriptionManager.register(AppSettings.lastLat, AppSettings.lastLng, true);
        }
        if (AppSettings.wxobsEnabled) {
            // Any exception from updateView is discarded, so leaving this screen continues even if
            // the observation view fails.
            try {
                WeatherObsManager.updateView();
            }catch (Exception e) {
            }
        }
    }

    public void onPrivacyClick(View view) {
        Uri uri = Uri.parse("http://www.vendor.example/privacy");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onRemoveAdsClick(View view) {
        HashMap<String, com.android.billingclient.api.ProductDetails> productMap = productsRef.get();
        // The map is null until onSkuDetails has run, and it is never filled for subscribed users
        // because their listener is not registered. Both cases show a toast instead of a purchase
        // flow.
        if (productMap == null || !productMap.containsKey("sg_ad_free_monthly")) {
            Toast.makeText(AppContext.appContext, "Unable find selected product.", Toast.LENGTH_SHORT).show();
            return;
        }
        BillingManager.launchPurchaseFlow(productMap.get("sg_ad_free_monthly"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the provider on each resume, so the radios follow changes made in the system
        // settings.
        boolean gpsOn = AppContext.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Drop the GPS locating flag while the provider is off
        if (!gpsOn && AppSettings.gpsLocating) {
            AppSettings.gpsLocating = false;
        }
        ((RadioButton) findViewById((gpsOn ? R.id.gps_location_on : R.id.gps_location_off))).setChecked(true);
        if (!AppSettings.adFreeSubscribed.get()) {
            // Reloads subscription purchases on each resume for users who are not subscribed.
            BillingManager.loadSubscriptionPurchases();
        }
    }

    public void onSettingsActivityClick(View view) {
        // The field's selected flag marks editing in progress. It is set by onTagNameClick and
        // cleared by saveTagName, so a tap elsewhere saves only an open edit.
        if (tagNameField.isSelected()) {
            saveTagName();
            hideKeyboard();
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

    public void onTagNameClick(View view) {
        // The guard keeps repeated taps from reapplying the editing look while an edit is open.
        if (!tagNameField.isSelected()) {
            tagNameField.setSelected(true);
            tagNameField.setCursorVisible(true);
            tagNameField.setBackgroundResource(R.drawable.container_trans_bordered);
            findViewById(R.id.btn_clear_tag_name).setVisibility(View.VISIBLE);
        }
    }

    public void onTermsClick(View view) {
        Uri uri = Uri.parse("http://www.vendor.example/terms");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onUseMetricUnitsClick(View view) {
        // Any id other than metric_units_on stores false. The value is saved in onPause, and
        // settingsChanged is not set.
        AppSettings.useMetric = view.getId() == R.id.metric_units_on;
    }
}
