/*
 * Binds community Post items to rows showing the title, the description, a date put into display
 * form by DateUtils2, and a message view. Rows are inflated only when none can be recycled, and
 * their four views are cached in a holder on the row tag. Each bind overwrites the texts and
 * stores the post itself as the message view's tag.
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
import com.soltavia.apiarybook.community.model.Post;
import com.soltavia.apiarybook.util.DateUtils2;

public class PostAdapter extends ArrayAdapter<Post> {

    private Context context;
    private int layoutResId;

    public PostAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        PostHolder holder = null;

        if(row == null) {
            // The adapter's context must be an Activity for the inflater lookup to work.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new PostHolder();
            holder.name = (TextView) row.findViewById(R.id.item_post_name);
            holder.date = (TextView) row.findViewById(R.id.item_post_date);
            holder.description = (TextView) row.findViewById(R.id.item_post_description);
            // The message view is never given text here; it is only used to carry the post as its
            // tag.
            holder.message = (TextView) row.findViewById(R.id.item_post_message);

            row.setTag(holder);
        }
        else {
            holder = (PostHolder) row.getTag();
        }

        Post item = getItem(position);
        if (item != null) {

            holder.name.setText(item.getTitle());

            String text = item.getDescription();
            holder.description.setText(text);

            // Format date
            String date = DateUtils2.toDisplayDate(item.getDate());
            holder.date.setText(date);

            // The tag is replaced on every bind, so a recycled row's message view always refers to
            // the post now shown in that row.
            holder.message.setTag(item);
        }

        return row;
    }

    private static class PostHolder {
        public TextView name;
        public TextView date;
        public TextView description;
        public TextView message;
    }

}
