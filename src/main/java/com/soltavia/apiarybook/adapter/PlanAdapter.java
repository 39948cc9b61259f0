/*
 * Lists SubscriptionPlan items, each with a title, a period-and-price line, an HTML-rendered
 * description and an action view. Views are found once per inflated row and kept in a holder on
 * the row tag. Each bind refills them and attaches the plan itself to the action view's tag.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.subscription.model.SubscriptionPlan;

public class PlanAdapter extends ArrayAdapter<SubscriptionPlan> {

    private Context context;
    private int layoutResId;

    /**
     * The layout id is kept for inflation and must contain item_plan_name, item_plan_date,
     * item_plan_description and item_plan_action; a missing one leaves a null holder field that
     * fails when bound.
     */
    public PlanAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        PlanHolder holder = null;

        if(row == null) {
            // Casting the context requires the adapter to be created from an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new PlanHolder();
            holder.name = (TextView) row.findViewById(R.id.item_plan_name);
            holder.date = (TextView) row.findViewById(R.id.item_plan_date);
            holder.description = (TextView) row.findViewById(R.id.item_plan_description);
            holder.action = (TextView) row.findViewById(R.id.item_plan_action);

            row.setTag(holder);
        }
        else {
            holder = (PlanHolder) row.getTag();
        }

        SubscriptionPlan item = getItem(position);
        if (item != null) {
            holder.name.setText(item.getTitle());
             // Reads "<period name>, <price> <currency abbreviation>". Billing period and currency must
             // be non-null.
             String priceText = item.getBillingPeriod().getName() + ", " + item.getPrice() + " " + item.getCurrency().getAbbreviation();
             holder.date.setText(priceText);
             // The description is parsed as HTML, so markup in it is rendered as styled text
             // rather than shown literally.
             holder.description.setText(Html.fromHtml(item.getDescription()));
             // The action view's tag is overwritten on every bind, so reading it gives the plan of
             // the row currently shown, even after the row has been recycled.
             holder.action.setTag(item);
        }

        return row;
    }

    private static class PlanHolder {
        public TextView name;
        public TextView date;
        public TextView description;
        public TextView action;
    }

}
