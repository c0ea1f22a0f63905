/*
 * Binds each WeatherAlert in the adapter's list to a row view, showing the event name and area
 * text and choosing an icon and background by testing the event name against two regex patterns
 * from string resources. A row is inflated only when the list passes in no view; its child views
 * are then cached in an AlertViewHolder stored as the view's tag and reused on later calls.
 */
package com.draveno.weathernotify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class AlertListAdapter extends ArrayAdapter<WeatherAlert> {
    Context context;

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; it lives in the
     * row's tag.
     */
    private class AlertViewHolder {
        TextView areaView;
        ImageView icon;
        RelativeLayout layout;
        TextView titleView;

        private AlertViewHolder() {
        }
    }

    public AlertListAdapter(Context context, int resource, List<WeatherAlert> alerts) {
        super(context, resource, alerts);
        this.context = context;
    }

    @Override
    public View getView(int position, View inView, ViewGroup parent) {
        AlertViewHolder holder;
        WeatherAlert alert = getItem(position);
        if (inView == null) {
            inView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.wx_alert_list_item, parent, false);
            holder = new AlertViewHolder();
            holder.layout = inView.findViewById(R.id.alertItemLayout);
            holder.titleView = inView.findViewById(R.id.alert_type);
            holder.icon = inView.findViewById(R.id.alert_icon);
            holder.areaView = inView.findViewById(R.id.alert_area_desc);
            // Later calls read the holder back through getTag, so any view passed in must have
            // been inflated by this method.
            inView.setTag(holder);
        } else {
            holder = (AlertViewHolder) inView.getTag();
        }

        holder.titleView.setText(alert.event);
        holder.areaView.setText(alert.areaDescription);

        // String.matches needs the whole event name to match the pattern, and the warning test
        // runs first, so a name matching both patterns gets warning styling. Every branch sets
        // both icon and background, so a reused row never keeps the previous alert's look.
        if (alert.event.matches(this.context.getString(R.string.nws_warning_pattern))) {
            holder.icon.setImageResource(R.drawable.icon_alert_warning);
            holder.layout.setBackgroundResource(R.drawable.container_red);
        } else if (alert.event.matches(this.context.getString(R.string.nws_watch_pattern))) {
            holder.icon.setImageResource(R.drawable.icon_alert_watch);
            holder.layout.setBackgroundResource(R.drawable.container_yellow);
        } else {
            holder.icon.setImageResource(R.drawable.icon_alert_default);
            holder.layout.setBackgroundResource(R.drawable.container_blue);
        }
        return inView;
    }
}
