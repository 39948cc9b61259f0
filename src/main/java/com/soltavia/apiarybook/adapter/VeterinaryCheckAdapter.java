/*
 * Binds inspection records to rows. The first line states the condition with the examined value,
 * and the second line is the check date. Row views are cached in a holder tag, so recycled rows
 * only rebind text.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.InspectionRecord;

public class VeterinaryCheckAdapter extends ArrayAdapter<InspectionRecord> {
    private Context context;
    private int layoutResId;

    public VeterinaryCheckAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VeterinaryCheckViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            // The context must be an Activity for this cast.
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new VeterinaryCheckViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_veterinary_check_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_veterinary_check_description);

            rowView.setTag(holder);
        } else {
            holder = (VeterinaryCheckViewHolder) rowView.getTag();
        }

        // A null record leaves a reused row showing its earlier text.
        InspectionRecord veterinaryCheck = getItem(position);

        if (veterinaryCheck != null) {
            // The label comes from the examined string resource, lowercased in the default locale.
            // Condition "healthy" with examined 5 gives "healthy (" plus that label plus " 5)".
            String namesText = veterinaryCheck.getCondition() + " (" + context.getString(R.string.veterinary_check_examined).toLowerCase() + " " + veterinaryCheck.getExamined() + ")";

            holder.name.setText(namesText);

            namesText = veterinaryCheck.getCheckDate();

            holder.description.setText(namesText);
        }

        return rowView;
    }

    private static class VeterinaryCheckViewHolder {
        public TextView name;
        public TextView description;
    }
}
