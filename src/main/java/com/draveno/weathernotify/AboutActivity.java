package com.draveno.weathernotify;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends Activity {
   private FirebaseAnalytics analytics;

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.analytics = FirebaseAnalytics.getInstance(this);
      this.setContentView(R.layout.activity_about);
      // The view_item event is sent only when analytics are switched on in AppConfig, but the
      // analytics instance is obtained either way.
      if (AppConfig.analyticsEnabled) {
         Bundle params = new Bundle();
         params.putString("item_category", "screen");
         params.putString("item_name", "AboutActivity");
         this.analytics.logEvent("view_item", params);
      }

      ImageView returnButton = this.findViewById(R.id.settings_button);
      returnButton.setImageResource(R.drawable.icon_return);
      returnButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Result code 99 goes back to the activity that started this one for a result, and
            // then the screen closes.
            AboutActivity.this.setResult(99);
            AboutActivity.this.finish();
         }
      });
      ((TextView)this.findViewById(R.id.about_version)).setText("Version: " + AppContext.appVersion);
      StringBuilder copyright = new StringBuilder();
      copyright.append("\u00a9 Copyright Nimbus Watch ");
      // The year comes from the current date in the default locale, so the label is the fixed
      // prefix followed by the year at run time.
      copyright.append((new SimpleDateFormat("yyyy", Locale.getDefault())).format(new Date()));
      String copyrightText = copyright.toString();
      ((TextView)this.findViewById(R.id.about_copyright)).setText(copyrightText);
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
