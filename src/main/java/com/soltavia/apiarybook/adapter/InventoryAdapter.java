/*
 * Binds inventory items to two-line list rows: the first line joins the item and its quantity, and
 * the second shows the inventory date. Each inflated row keeps its looked-up text views in a
 * holder in its tag, so recycled rows skip findViewById.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.InventoryItem;

public class InventoryAdapter extends ArrayAdapter<InventoryItem> {
    private Context context;
    private int layoutResId;

    public InventoryAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        InventoryViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            // Passing false attaches nothing here, because the list adds the row itself, while
            // parent still supplies the layout params. The cast needs an Activity context.
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new InventoryViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_inventory_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_inventory_description);

            rowView.setTag(holder);
        } else {
            holder = (InventoryViewHolder) rowView.getTag();
        }

        // A null item leaves the row's views as they were, so a recycled row keeps its previous
        // text.
        InventoryItem inventoryItem = getItem(position);

        if (inventoryItem != null) {
            // An item "frames" with quantity 10 reads "frames - 10".
            String namesText = inventoryItem.getItem() + " - " + inventoryItem.getQuantity();

            holder.name.setText(namesText);

            namesText = inventoryItem.getInventoryDate();

            holder.description.setText(namesText);
        }

        return rowView;
    }

    private static class InventoryViewHolder {
        public TextView name;
        public TextView description;
    }
}
