/*
 * Shows Selection items as rows with a title, a detail line and an icon. Rows are inflated from
 * the constructor's layout id only when no recycled view arrives. Their three child views are
 * looked up once, kept in a holder attached as the row tag, and read back when the row is reused.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Selection;

public class AssistantAdapter extends ArrayAdapter<Selection> {

    private Context context;
    private int layoutResId;

    public AssistantAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        AssistantHolder holder = null;

        if(row == null) {
            // Needs the context given at construction to be an Activity; any other Context fails
            // this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new AssistantHolder();
            holder.name = (TextView) row.findViewById(R.id.item_assistant_name);
            holder.icon = (ImageView) row.findViewById(R.id.item_assistant_icon);
            holder.description = (TextView) row.findViewById(R.id.item_assistant_description);

            row.setTag(holder);
        }
        else {
            holder = (AssistantHolder) row.getTag();
        }

        // Every field is rewritten on each bind, so a recycled row does not keep the text or icon
        // of its previous item; a null item skips binding and leaves the old content showing.
        Selection item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getTitle());
            holder.description.setText(item.getDetail());
            // Whatever getCount returns is passed straight to setImageResource, so it is treated
            // as a drawable resource id.
            holder.icon.setImageResource(item.getCount());
        }

        return row;
    }

    private static class AssistantHolder {
        public TextView name;
        public TextView description;
        public ImageView icon;
    }

}
