/*
 * Binds hive inspection records to two-line list rows, with the description on top and the
 * inspection date below. getView inflates the given layout only when no recycled row is supplied,
 * stores a ViewHolder as the row's tag, and on later calls takes the views back from that tag. No
 * lookup tables are needed because both values are shown as stored.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.HiveInspection;

public class HiveInspectionAdapter extends ArrayAdapter<HiveInspection> {

    private int layoutId;
    private Context context;

    public HiveInspectionAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_hive_inspection_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_hive_inspection_description);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        HiveInspection item = getItem(position);
        // For a null item, the row keeps the text of the record it showed before it was recycled.
        if (null != item) {
            holder.nameView.setText(item.getDescription());
            holder.descriptionView.setText(item.getInspectionDate());
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
