/*
 * Binds harvest records to list rows that show product, quantity and a unit title, with the
 * harvest date below. The constructor reads two parallel string arrays once: unit values and unit
 * titles. getView finds a record's stored unit in the values list and shows the title at the same
 * index. A row is inflated from the given layout only when no recycled view is offered, and the
 * ViewHolder kept as the row's tag saves repeated view lookups.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.HarvestRecord;

import java.util.Arrays;
import java.util.List;

public class HarvestAdapter extends ArrayAdapter<HarvestRecord> {

    private int layoutId;
    private Context context;
    private String[] titles;
    private String[] values;
    private List<String> valueList;

    public HarvestAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;

        titles = context.getResources().getStringArray(R.array.harvest_unit_titles);
        values = context.getResources().getStringArray(R.array.harvest_unit_values);
        // The list is a fixed-size view over the values array, so indexOf returns the unit's
        // position to read from titles. For that reason titles must be at least as long as values.
        valueList = Arrays.asList(values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_harvest_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_harvest_description);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        HarvestRecord item = getItem(position);
        if (null != item) {

            // Product
            String name = item.getProduct() + ": " + item.getQuantity();
            int index = valueList.indexOf(item.getUnit());
            if (index != -1) {
                name += " " + titles[index];
            }
            holder.nameView.setText(name);

            // Date
            holder.descriptionView.setText(item.getHarvestDate());
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
