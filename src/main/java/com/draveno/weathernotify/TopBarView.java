/*
 * Inflates the top bar layout into this RelativeLayout and wires its two buttons: back finishes
 * the host activity, and settings opens SettingsActivity for a result on the host.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarView extends RelativeLayout {

	LayoutInflater inflater;

	public TopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		initViews();
	}

    public void initViews() {
        // TopBar
        inflater.inflate(R.layout.topbar, this, true);
        findViewById(R.id.back_button).setOnClickListener(backListener);
        findViewById(R.id.settings_button).setOnClickListener(settingsListener);
	}

	private OnClickListener backListener = new OnClickListener(){
		@Override
		public void onClick(View view) {
			((Activity)getContext()).finish();
		};
	};

	private OnClickListener settingsListener = new OnClickListener(){
		@Override
		public void onClick(View view) {
			((Activity)getContext()).startActivityForResult(new Intent(getContext(), SettingsActivity.class), 0);
		};
	};
	
}
