/*
 * Renders hive weight records as list rows showing the quantity with a readable unit, then the
 * date, then the extra info. The constructor loads two parallel string arrays from resources once.
 * getView finds a record's unit in the values array and uses the same index into the titles array,
 * so both arrays must keep the same length and order. Each inflated row stores its text views in a
 * holder in its tag, so recycled rows are only rebound.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.ExtendedWeightRecord;

import java.util.Arrays;

public class HiveWeightAdapter2 extends ArrayAdapter<ExtendedWeightRecord> {
    /**
     * Kept for the Activity cast in getView, so the adapter must be built with an Activity rather
     * than an application context.
     */
    private Context context;
    private int layoutResId;
    private String[] weightTitles;
    private String[] weightValues;

    public HiveWeightAdapter2(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;

        weightTitles = context.getResources().getStringArray(R.array.hive_weight_unit_titles);
        weightValues = context.getResources().getStringArray(R.array.hive_weight_unit_values);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HiveWeightViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new HiveWeightViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_hive_weight_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_hive_weight_description);
            holder.type = (TextView) rowView.findViewById(R.id.item_hive_weight_type);

            rowView.setTag(holder);
        } else {
            holder = (HiveWeightViewHolder) rowView.getTag();
        }

        ExtendedWeightRecord weightRecord = getItem(position);

        if (weightRecord != null) {
            String namesText = "" + weightRecord.getQuantity();

            // The index is shared by both arrays. A quantity of 12.5 whose unit equals
            // weightValues[1] shows as "12.5 " plus weightTitles[1]. An unknown unit shows just
            // "12.5".
            int index = Arrays.asList(weightValues).indexOf(weightRecord.getUnit());

            if (index != -1) {
                namesText += " " + weightTitles[index];
            }

            holder.name.setText(namesText);

            holder.description.setText(weightRecord.getWeightDate());

            holder.type.setText(weightRecord.getExtraInfo());
        }

        return rowView;
    }

    private static class HiveWeightViewHolder {
        public TextView name;
        public TextView description;
        public TextView type;
    }
}
