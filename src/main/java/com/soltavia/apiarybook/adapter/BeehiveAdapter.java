/*
 * Lists HiveCensus records as rows showing the hive-count range with a localized suffix, the
 * census date, and the change in hive numbers. The change comes from parsing both counts as
 * integers. A negative change goes to the down-trend view, and zero or a positive change goes to
 * the up-trend view, so at most one of the two is visible.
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
import com.soltavia.apiarybook.model2.HiveCensus;

public class BeehiveAdapter extends ArrayAdapter<HiveCensus> {

    private Context context;
    private int layoutResId;

    public BeehiveAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        BeehiveHolder holder = null;

        if (row == null) {
            // The adapter's context must be an Activity, since it is cast to one to reach the
            // inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new BeehiveHolder();
            holder.name = (TextView) row.findViewById(R.id.item_beehive_name);
            holder.description = (TextView) row.findViewById(R.id.item_beehive_description);
            holder.trendUp = (TextView) row.findViewById(R.id.item_beehive_trend_up);
            holder.trendDown = (TextView) row.findViewById(R.id.item_beehive_trend_down);

            row.setTag(holder);
        } else {
            holder = (BeehiveHolder) row.getTag();
        }

        HiveCensus item = getItem(position);
        if (item != null) {
            // For example, an initial count "12" and a final count "15" give "12 - 15 " followed
            // by the item_beehives_no string.
            String title = item.getInitialNo() + " - " + item.getFinalNo() + " " + context.getString(R.string.item_beehives_no);

            holder.name.setText(title);

            holder.description.setText(item.getBeehiveDate());


            // Both trend views are hidden and cleared first because the row may be recycled. If
            // either count fails to parse, the catch leaves both hidden and empty.
            try {
                holder.trendUp.setVisibility(View.GONE);
                holder.trendUp.setText("");
                holder.trendDown.setVisibility(View.GONE);
                holder.trendDown.setText("");

                int initialNo = Integer.parseInt(item.getInitialNo());
                int finalNo = Integer.parseInt(item.getFinalNo());
                int diff = finalNo - initialNo;

                String value = "" + diff;
                // Traced: 12 to 15 gives diff 3, shown as "3" in trendUp. 15 to 12 gives -3, shown
                // as "-3" in trendDown. Equal counts give "0" in trendUp.
                if(initialNo > finalNo) {
                    holder.trendDown.setVisibility(View.VISIBLE);
                    holder.trendDown.setText(value);
                }
                else {
                    holder.trendUp.setVisibility(View.VISIBLE);
                    holder.trendUp.setText(value);
                }
            }
            catch(Exception ex) {}
        }

        return row;
    }

    private static class BeehiveHolder {
        private TextView name;
        private TextView trendUp;
        private TextView trendDown;
        private TextView description;
    }

}
