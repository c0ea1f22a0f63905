/*
 * Lists AlertStore.alerts through AlertListAdapter and opens WxAlertDetailActivity for a tapped
 * row, passing the row position under the "pos" extra. It loads an ad and logs a screen view when
 * analytics is on. A 99 result from a child screen finishes this activity.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WxAlertActivity extends Activity implements AdapterView.OnItemClickListener {
    private FirebaseAnalytics analytics;
    ListView alertList;

    void setupAlertList() {
        // The adapter reads AlertStore.alerts directly, so each list position matches an index in
        // that same list.
        AlertListAdapter adapter = new AlertListAdapter(this, R.layout.wx_alert_list_item,
                AlertStore.alerts);

        alertList = findViewById(R.id.alert_list);
        alertList.setAdapter(adapter);
        // This activity is its own click handler, which leads to onItemClick.
        alertList.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 99) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.wx_alert_layout);
        if(AppConfig.analyticsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
        AdManager.loadAd(this);
        setupAlertList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WxAlertDetailActivity.class);
        // The detail screen receives only the position, so it must read the same AlertStore.alerts
        // list for the index to point at the right alert.
        intent.putExtra("pos", position);
        // Started for a result so a 99 from the detail screen or settings closes this list too.
        startActivityForResult(intent, 0);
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
