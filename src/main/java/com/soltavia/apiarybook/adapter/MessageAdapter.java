/*
 * Binds messages to rows with the info as the title and the content below. The date is passed
 * through DateUtils2.toDisplayDate before it is shown. Text views are found once per inflated row
 * and kept in a holder in the row's tag, so scrolling only rebinds text.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.messaging.Message;
import com.soltavia.apiarybook.util.DateUtils2;

public class MessageAdapter extends ArrayAdapter<Message> {
    private Context context;
    private int layoutResId;

    public MessageAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            // The cast means the adapter works only with an Activity context. Passing false leaves
            // attaching the row to the list.
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new MessageViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_message_name);
            holder.date = (TextView) rowView.findViewById(R.id.item_message_date);
            holder.description = (TextView) rowView.findViewById(R.id.item_message_description);
            rowView.setTag(holder);
        } else {
            holder = (MessageViewHolder) rowView.getTag();
        }

        Message message = getItem(position);

        // A null item skips binding and leaves whatever text a reused row already held.
        if (message != null) {
            holder.name.setText(message.getInfo());
            holder.description.setText(message.getContent());
            // The raw message date is not shown; only the form converted by DateUtils2 reaches the
            // date view.
            String dateTitleText = DateUtils2.toDisplayDate(message.getMessageDate());
            holder.date.setText(dateTitleText);
        }

        return rowView;
    }

    private static class MessageViewHolder {
        public TextView name;
        public TextView date;
        public TextView description;
    }
}
