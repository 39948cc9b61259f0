/*
 * Binds extended treatment records to three-line list rows: disease, treatment date and remarks.
 * Each new row is inflated from the given layout and gets a ViewHolder as its tag, and recycled
 * rows reuse that holder. The cast back from the tag therefore needs every recycled row to come
 * from this adapter.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.TreatmentRecordExtra;

public class TreatmentTypeAdapter extends ArrayAdapter<TreatmentRecordExtra> {

    private int layoutId;
    private Context context;

    public TreatmentTypeAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context)
                    .getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_treatment_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_treatment_description);
            holder.typeView = (TextView) row.findViewById(R.id.item_treatment_type);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        TreatmentRecordExtra item = getItem(position);
        // All three fields are copied as stored, with no title lookup, and the remarks fill the
        // third text view. A null item leaves the old row text visible.
        if (null != item) {
            holder.nameView.setText(item.getDisease());
            holder.descriptionView.setText(item.getTreatmentDate());
            holder.typeView.setText(item.getRemarks());
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView typeView;
    }
}
