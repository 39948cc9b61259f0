/*
 * Lists Comment items, showing each comment's text with its creation date beneath it, put into
 * display form by DateUtils2. Views are inflated only when the list supplies no recycled row.
 * Their references live in a holder stored on the row's tag for reuse.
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
import com.soltavia.apiarybook.model.Comment;
import com.soltavia.apiarybook.util.DateUtils2;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private Context context;
    private int layoutResId;

    /**
     * The resource id goes both to ArrayAdapter and to the inflation here, so it must name a
     * layout containing item_comment_name and item_comment_description; otherwise the holder
     * fields are null and setText fails.
     */
    public CommentAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        CommentHolder holder = null;

        if(row == null) {
            // Requires an Activity as the context; other Context types fail this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new CommentHolder();
            holder.name = (TextView) row.findViewById(R.id.item_comment_name);
            holder.description = (TextView) row.findViewById(R.id.item_comment_description);

            row.setTag(holder);
        }
        else {
            holder = (CommentHolder) row.getTag();
        }

        Comment item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getText());

            // Format date
            String date = DateUtils2.toDisplayDate(item.getCreateDate());
            holder.description.setText(date);

        }

        return row;
    }

    private static class CommentHolder {
        public TextView name;
        public TextView description;
    }

}
