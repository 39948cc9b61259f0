/*
 * Shows color tags as rows with a name and a description. getView inflates a row only when the
 * list offers no convertView, and caches the text views in a holder set as the view's tag. Later
 * calls reuse that holder and only rebind the text of the tag at the given position.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.ColorTag;

public class LabelAdapter extends ArrayAdapter<ColorTag> {
    private Context context;
    private int layoutResId;

    /**
     * layoutResId serves as the row layout here and, through super, as the adapter's resource id.
     * The context must be an Activity for the cast in getView.
     */
    public LabelAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LabelViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new LabelViewHolder();
            ImageView mark = (ImageView) rowView.findViewById(R.id.item_label_icon);
            holder.name = (TextView) rowView.findViewById(R.id.item_label_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_label_description);

            rowView.setTag(holder);
        } else {
            // The tag is cast back without a check, so convertView must come from this adapter's
            // own layout.
            holder = (LabelViewHolder) rowView.getTag();
        }

        ColorTag colorTag = getItem(position);

        if (colorTag != null) {
            holder.name.setText(colorTag.getName());

            holder.description.setText(colorTag.getDescription());
        }

        return rowView;
    }

    private static class LabelViewHolder {
        public TextView name;
        public TextView description;
    }
}
