/*
 * Binds Contact items to rows showing the contact's name with the organization beneath it. A row
 * is inflated from the constructor's layout once, and its two text views are cached in a holder
 * kept as the row tag. Recycled rows reuse that holder, so only the text is replaced.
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
import com.soltavia.apiarybook.model2.Contact;

public class ContactAdapter extends ArrayAdapter<Contact> {

    private Context context;
    private int layoutResId;

    public ContactAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        ContactHolder holder = null;

        if(row == null) {
            // The adapter must be constructed with an Activity, because the inflater comes from
            // this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new ContactHolder();
            holder.name = (TextView) row.findViewById(R.id.item_contact_name);
            holder.description = (TextView) row.findViewById(R.id.item_contact_description);

            row.setTag(holder);
        }
        else {
            holder = (ContactHolder) row.getTag();
        }

        // The list view passes a position in 0..getCount()-1 of this adapter's list; a null entry
        // leaves the recycled row's old text.
        Contact item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getName());
            holder.description.setText(item.getOrganization());
        }

        return row;
    }

    private static class ContactHolder {
        public TextView name;
        public TextView description;
    }

}
