/*
 * Binds user profiles to list rows that show the full name and a message view carrying the
 * profile. getView inflates the layout through the Activity's inflater when no recycled row is
 * given, and keeps a ViewHolder as the row's tag.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.user.model.UserProfile;

public class UserAdapter extends ArrayAdapter<UserProfile> {

    private int layoutId;
    private Context context;

    public UserAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_user_name);
            TextView descriptionView = (TextView) row.findViewById(R.id.item_user_description);
            holder.messageView = (TextView) row.findViewById(R.id.item_user_message);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        UserProfile item = getItem(position);
        if (null != item) {
            // Name and surname are joined by a space. A null part shows as the text null through
            // string concatenation.
            String name = item.getName() + " " + item.getSurname();
            holder.nameView.setText(name);

            // The profile becomes the message view's tag. The tag is replaced whenever a non-null
            // item is bound, so a recycled row's message view carries the profile it now shows.
            holder.messageView.setTag(item);
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView messageView;
    }
}
