/*
 * Binds extended harvest records to list rows the same way as the plain harvest list, and adds a
 * third text line with the record's harvest notes. Unit values and titles are read once as
 * parallel arrays. getView finds a record's unit in the values list and shows the title at that
 * index. A recycled row reuses the ViewHolder stored as its tag, so the three text views are
 * looked up only when the row is inflated.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.HarvestRecordExtra;

import java.util.Arrays;
import java.util.List;

public class HarvestTypeAdapter extends ArrayAdapter<HarvestRecordExtra> {

    private int layoutId;
    private Context context;
    private String[] titles;
    private String[] values;
    private List<String> valueList;

    public HarvestTypeAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;

        titles = context.getResources().getStringArray(R.array.harvest_unit_titles);
        values = context.getResources().getStringArray(R.array.harvest_unit_values);
        valueList = Arrays.asList(values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            // The context must be an Activity because its layout inflater is used here. Any other
            // Context fails with a ClassCastException at this cast.
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_harvest_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_harvest_description);
            holder.typeView = (TextView) row.findViewById(R.id.item_harvest_type);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        HarvestRecordExtra item = getItem(position);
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

            // Harvest Notes
            holder.typeView.setText(item.getHarvestNotes());
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView typeView;
    }
}
