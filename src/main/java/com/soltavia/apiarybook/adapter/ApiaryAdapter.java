/*
 * Binds Apiary entries to list rows that show the apiary name and a second line joining address
 * and owner. getView inflates a row only when the list has no view to recycle. It caches the row's
 * text views in a holder stored as the row's tag and reads that holder back on reuse, so the tag
 * type and the view ids must stay in step.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Apiary;

public class ApiaryAdapter extends ArrayAdapter<Apiary> {

    private Context context;
    private int layoutResId;

    public ApiaryAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        ApiaryHolder holder = null;

        if(row == null) {
            // The adapter must be built with an Activity, because the stored context is cast to
            // one to get its inflater; any other Context throws ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new ApiaryHolder();
            holder.name = (TextView) row.findViewById(R.id.item_apiary_name);
            holder.description = (TextView) row.findViewById(R.id.item_apiary_description);

            row.setTag(holder);
        }
        else {
            holder = (ApiaryHolder) row.getTag();
        }

        Apiary item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getApiary());
            // Address and owner are joined with one space, and string concatenation prints a null
            // part as "null".
            String desc = item.getAddress() + " " + item.getOwner();
            holder.description.setText(desc);
        }

        return row;
    }

    private static class ApiaryHolder {
        public TextView name;
        public TextView description;
    }

}
