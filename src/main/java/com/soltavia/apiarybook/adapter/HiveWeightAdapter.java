/*
 * Binds hive weight records to list rows that show the weight with its unit title and the weighing
 * date. The constructor loads unit values and titles once as parallel arrays. getView finds the
 * record's unit among the values and shows the title at the same index.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.WeightRecord;

import java.util.Arrays;

public class HiveWeightAdapter extends ArrayAdapter<WeightRecord> {

    private int layoutId;
    private Context context;
    private String[] unitTitles;
    private String[] unitValues;

    public HiveWeightAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;

        unitTitles = context.getResources().getStringArray(R.array.hive_weight_unit_titles);
        unitValues = context.getResources().getStringArray(R.array.hive_weight_unit_values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_hive_weight_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_hive_weight_description);
            TextView typeView = (TextView) row.findViewById(R.id.item_hive_weight_type);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        WeightRecord item = getItem(position);
        if (null != item) {

            // Weight
            String name = "" + item.getQuantity();
            // Arrays.asList builds a fixed-size list view over the array on every call. unitTitles
            // must have an entry for each index of unitValues.
            int index = Arrays.asList(unitValues).indexOf(item.getUnit());
            if (index != -1) {
                name += " " + unitTitles[index];
            }
            holder.nameView.setText(name);

            holder.descriptionView.setText(item.getWeightDate());
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
