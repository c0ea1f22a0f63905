/*
 * Shows one stored weather alert, looked up in AlertStore.alerts by the "pos" extra. It fills the
 * text views and hides the instruction section when there is none. It picks the header colour and
 * icon by matching the event name against warning and watch patterns from resources. A child
 * result of 99 is passed back and closes this screen as well.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WxAlertDetailActivity extends Activity {

    WeatherAlert alert;
    private FirebaseAnalytics analytics;

    void populateAlert() {

        ((TextView) findViewById(R.id.alert_type)).setText(alert.event);
        ((TextView) findViewById(R.id.alert_title)).setText(alert.title);
        ((TextView) findViewById(R.id.alert_area)).setText(alert.areaDescription);
        ((TextView) findViewById(R.id.alert_bulletin)).setText(alert.fullDescription);

        // A null or empty instruction hides both its label and its text view, so no blank section
        // is shown.
        if (alert.instruction != null && !alert.instruction.isEmpty()) {
            ((TextView) findViewById(R.id.alert_instruction)).setText(alert.instruction);
        } else {
            findViewById(R.id.lbl_instruction).setVisibility(View.GONE);
            findViewById(R.id.alert_instruction).setVisibility(View.GONE);
        }
        RelativeLayout header = findViewById(R.id.alert_header);
        ImageView icon = findViewById(R.id.alert_icon);
        int bgId = R.drawable.container_blue;

        // String.matches needs the whole event name to fit the pattern. Warning is tested before
        // watch, so an event matching both shows as a warning. Any other event keeps the default
        // icon and blue background.
        if (alert.event.matches(getString(R.string.nws_warning_pattern))) {

            icon.setImageResource(R.drawable.icon_alert_warning);
            bgId = R.drawable.container_red;
        } else if (alert.event.matches(getString(R.string.nws_watch_pattern))) {

            icon.setImageResource(R.drawable.icon_alert_watch);
            bgId = R.drawable.container_yellow;
        } else {

            icon.setImageResource(R.drawable.icon_alert_default);
        }

        header.setBackgroundResource(bgId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 99 is forwarded to this activity's caller and ends it; other codes
        // leave the screen open.
        if (resultCode == 99) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_wx_alert_detail);

        if (AppConfig.analyticsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertDetailActivity");

            this.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }

        // A missing "pos" key yields 0, the first alert; an intent with no extras makes extras null and
        // throws here.
        Bundle extras = getIntent().getExtras();
        int currentPos = extras.getInt("pos");

        alert = AlertStore.alerts.get(currentPos);
        populateAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
