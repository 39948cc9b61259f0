/*
 * Displays Article items as rows holding the title and the creation date, which DateUtils2 turns
 * into display form. A row is inflated from the constructor's layout only on first use. Its two
 * text views are cached in a holder kept as the row's tag, so later binds reuse them instead of
 * searching the view tree again.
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
import com.soltavia.apiarybook.model.Article;
import com.soltavia.apiarybook.util.DateUtils2;

public class BestPracticeAdapter extends ArrayAdapter<Article> {

    private Context context;
    private int layoutResId;

    /**
     * The adapter's list starts empty because no items are passed to ArrayAdapter here; entries
     * come from its add methods.
     */
    public BestPracticeAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        BestPracticeHolder holder = null;

        if(row == null) {
            // Only works when the adapter's context is an Activity, since the inflater is taken
            // from it.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new BestPracticeHolder();
            holder.name = (TextView) row.findViewById(R.id.item_best_practice_name);
            holder.description = (TextView) row.findViewById(R.id.item_best_practice_description);

            row.setTag(holder);
        }
        else {
            holder = (BestPracticeHolder) row.getTag();
        }

        // A null item skips binding, so a recycled row would keep the title and date it showed
        // before.
        Article item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getTitle());

            // Format date
            String date = DateUtils2.toDisplayDate(item.getCreateDate());
            holder.description.setText(date);
        }

        return row;
    }

    private static class BestPracticeHolder {
        public TextView name;
        public TextView description;
    }

}
