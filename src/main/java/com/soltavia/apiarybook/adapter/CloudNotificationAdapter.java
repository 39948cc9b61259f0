/*
 * Renders DataRecord items as notification rows, using the second text as the title, the third
 * text as the description and the number as the icon. Each row's views are found once when the row
 * is first inflated and held in a holder set as the row tag. Recycled rows therefore skip the
 * lookups and only receive new values.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.DataRecord;

public class CloudNotificationAdapter extends ArrayAdapter<DataRecord> {

    private Context context;
    private int layoutResId;

    public CloudNotificationAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        CloudNotificationHolder holder = null;

        if(row == null) {
            // Casting the context to Activity means the adapter must be created from an Activity,
            // or this throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new CloudNotificationHolder();
            holder.name = (TextView) row.findViewById(R.id.item_cloud_notification_name);
            holder.icon = (ImageView) row.findViewById(R.id.item_cloud_notification_icon);
            holder.description = (TextView) row.findViewById(R.id.item_cloud_notification_description);

            row.setTag(holder);
        }
        else {
            holder = (CloudNotificationHolder) row.getTag();
        }

        // A null item skips binding, leaving whatever the recycled row last showed.
        DataRecord item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getSecondText());
            holder.description.setText(item.getThirdText());
            // The record's number is used directly as a drawable resource id for the icon.
            holder.icon.setImageResource(item.getNumber());
        }

        return row;
    }

    private static class CloudNotificationHolder {
        public TextView name;
        public TextView description;
        public ImageView icon;
    }

}
