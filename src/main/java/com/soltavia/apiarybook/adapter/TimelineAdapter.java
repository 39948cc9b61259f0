/*
 * Binds timeline selections to list rows with a title, a detail line and an icon. getView inflates
 * the layout when no recycled row is given and caches the three views in a ViewHolder kept as the
 * row's tag. It then copies the item's fields into those views.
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
import com.soltavia.apiarybook.model2.Selection;

public class TimelineAdapter extends ArrayAdapter<Selection> {

    private int layoutId;
    private Context context;

    public TimelineAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            // The context must be an Activity, because the Activity's layout inflater is used.
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_timeline_name);
            holder.iconView = (ImageView) row.findViewById(R.id.item_timeline_icon);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_timeline_description);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        Selection item = getItem(position);
        if (null != item) {

            // Title
            holder.nameView.setText(item.getTitle());

            // Detail
            holder.descriptionView.setText(item.getDetail());

            // Icon
            holder.iconView.setImageResource(item.getCount());
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public ImageView iconView;
    }
}
