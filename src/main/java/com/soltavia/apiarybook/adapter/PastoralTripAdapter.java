/*
 * Displays HiveTransport records as trip rows, with a title built from the departure and
 * destination counties plus the harvest type, and the departure date below it. Rows are inflated
 * only when none is recycled. Their text views are kept in a holder on the row tag and refilled on
 * every bind.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.HiveTransport;

public class PastoralTripAdapter extends ArrayAdapter<HiveTransport> {

    private Context context;
    private int layoutResId;

    public PastoralTripAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        PastoralTripHolder holder = null;

        if(row == null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new PastoralTripHolder();
            holder.name = (TextView) row.findViewById(R.id.item_pastoral_trip_name);
            holder.description = (TextView) row.findViewById(R.id.item_pastoral_trip_description);

            row.setTag(holder);
        }
        else {
            holder = (PastoralTripHolder) row.getTag();
        }

        HiveTransport item = getItem(position);
        if (item != null) {

            String departure = item.getDepartureCounty();
            String destination = item.getDestinationCounty();
            String harvest = item.getHarvestType();
            // For example, departure "A", destination "B" and harvest "H" give "A - B (H)"; any
            // null part appears as "null".
            String title = departure + " - " + destination + " (" + harvest + ")";

            holder.name.setText(title);

            // The departure date string is shown as stored, without formatting.
            String date = item.getDepartureDate();
            holder.description.setText(date);
        }

        return row;
    }

    private static class PastoralTripHolder {
        public TextView name;
        public TextView description;
    }

}
