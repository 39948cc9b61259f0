/*
 * Shows ExtendedNote items as rows with the note title, the note date as the description, and the
 * extra info in a separate type field. Each new row is inflated, and its three text views are
 * stored in a holder set as the row's tag. Recycled rows read that holder back, so binding only
 * replaces text.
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
import com.soltavia.apiarybook.model2.ExtendedNote;

public class NoteAdapter extends ArrayAdapter<ExtendedNote> {

    private Context context;
    private int layoutResId;

    public NoteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        NoteHolder holder = null;

        if(row == null) {
            // Works only when the context is an Activity, since it is cast to one for the
            // inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new NoteHolder();
            holder.name = (TextView) row.findViewById(R.id.item_note_name);
            holder.description = (TextView) row.findViewById(R.id.item_note_description);
            holder.type = (TextView) row.findViewById(R.id.item_note_type);

            row.setTag(holder);
        }
        else {
            holder = (NoteHolder) row.getTag();
        }

        ExtendedNote item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getTitle());
            // The note date is shown exactly as stored, with no formatting.
            holder.description.setText(item.getNoteDate());

            // A null extra-info value sets null text, which a TextView shows as empty, so a
            // recycled row's old type is still cleared.
            String type = item.getExtraInfo();
            holder.type.setText(type);
        }

        return row;
    }

    private static class NoteHolder {
        public TextView name;
        public TextView description;
        public TextView type;
    }

}
