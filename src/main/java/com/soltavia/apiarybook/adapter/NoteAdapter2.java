/*
 * Shows notes as rows with the title on top and the note date below. getView reuses convertView
 * when it is given and reads its holder from the tag. Otherwise it inflates the layout and stores
 * a new holder. The note at the position is then written into the two held text views.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Note;

public class NoteAdapter2 extends ArrayAdapter<Note> {
    private Context context;
    private int layoutResId;

    public NoteAdapter2(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NoteViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            // Requires an Activity context for the cast. The row is not attached here because the
            // list adds it.
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new NoteViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_note_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_note_description);
            // Only name and description go into the holder; the type view found here is not bound
            // to any note field.
            TextView type = (TextView) rowView.findViewById(R.id.item_note_type);

            rowView.setTag(holder);
        } else {
            holder = (NoteViewHolder) rowView.getTag();
        }

        Note note = getItem(position);

        if (note != null) {
            holder.name.setText(note.getTitle());
            // The date is shown as the note returns it, with no formatting here.
            holder.description.setText(note.getNoteDate());
        }

        return rowView;
    }

    private static class NoteViewHolder {
        public TextView name;
        public TextView description;
    }
}
