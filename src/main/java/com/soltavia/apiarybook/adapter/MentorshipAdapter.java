/*
 * Lists mentorships by name, with their about text beneath. The first getView call for a row
 * inflates the layout, finds both text views and stores them in a holder tag; recycled rows read
 * the holder back and only their text is replaced. Items come from the ArrayAdapter's own list,
 * which starts empty, so callers fill it through add or addAll.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.mentorship.Mentorship;

public class MentorshipAdapter extends ArrayAdapter<Mentorship> {
    private Context context;
    private int layoutResId;

    public MentorshipAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MentorshipViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            // Requires an Activity context, because any other context type fails this cast.
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new MentorshipViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_mentorship_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_mentorship_description);

            rowView.setTag(holder);
        } else {
            holder = (MentorshipViewHolder) rowView.getTag();
        }

        Mentorship mentorship = getItem(position);

        if (mentorship != null) {
            holder.name.setText(mentorship.getName());

            holder.description.setText(mentorship.getAbout());
        }

        return rowView;
    }

    private static class MentorshipViewHolder {
        public TextView name;
        public TextView description;
    }
}
