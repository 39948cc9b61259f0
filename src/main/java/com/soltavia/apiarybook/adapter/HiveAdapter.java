/*
 * Binds hive records to list rows. The summary line is built from hive number, state, bee strength
 * and queen details, followed by the hive date and a label. Four icons follow: flagged, labelled,
 * starred and queen. The constructor reads three pairs of parallel title and value arrays, for bee
 * strength types, hive states and queen states, and getView maps each stored value to the title at
 * the same index. Each icon's visibility is set in both branches because a recycled row keeps
 * whatever visibility the item it showed before left behind.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.HiveRecordExtra;

import java.util.Arrays;

public class HiveAdapter extends ArrayAdapter<HiveRecordExtra> {

    private int layoutId;
    private Context context;
    private String[] strengthTitles;
    private String[] strengthValues;
    private String[] stateTitles;
    private String[] stateValues;
    private String[] queenStateTitles;
    private String[] queenStateValues;

    public HiveAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;

        strengthTitles = context.getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
        strengthValues = context.getResources().getStringArray(R.array.hive_bees_strengthtype_values);
        stateTitles = context.getResources().getStringArray(R.array.hive_state_titles);
        stateValues = context.getResources().getStringArray(R.array.hive_state_values);
        queenStateTitles = context.getResources().getStringArray(R.array.queen_state_titles);
        queenStateValues = context.getResources().getStringArray(R.array.queen_state_values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            // The row is inflated only when no recycled row is given. The ViewHolder saved as its
            // tag lets later calls skip the seven findViewById lookups.
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_hive_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_hive_description);
            holder.labelView = (TextView) row.findViewById(R.id.item_hive_label);
            holder.starredView = (ImageView) row.findViewById(R.id.item_hive_starred);
            holder.flaggedView = (ImageView) row.findViewById(R.id.item_hive_flagged);
            holder.labelledView = (ImageView) row.findViewById(R.id.item_hive_labelled);
            holder.queenView = (ImageView) row.findViewById(R.id.item_hive_queen);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        HiveRecordExtra item = getItem(position);
        // A null item leaves every view showing whatever the recycled row held before.
        if (null != item) {

            // The parts are added in a fixed order. Example: hive 7, stateValues[0], strength "80"
            // with strengthValues[1], queen name "F", queen state queenStateValues[2] and queen
            // year "N" give "7 - S 80% T / F Q N". Here S, T and Q are the matching titles.
            String name = item.getHiveNo() + " - ";

            // Arrays.asList wraps the array again on each call. A state that is null or not found
            // adds nothing, so the text runs straight from "7 - " into the strength part.
            int stateIndex = Arrays.asList(stateValues).indexOf(item.getHiveState());
            if (stateIndex != -1) {
                name += stateTitles[stateIndex] + " ";
            }

            // Strength is shown only when it is non-empty, not exactly "0", and its type is found
            // among the strength values. A strength such as "00" still passes this check. In every
            // other case the whole strength part is left out.
            if (!TextUtils.isEmpty(item.getBeeStrength()) && !item.getBeeStrength().equals("0")) {
                int index = Arrays.asList(strengthValues).indexOf(item.getBeeStrengthType());
                if (index != -1) {
                    name += item.getBeeStrength() + "% " + strengthTitles[index];
                }
            }

            // The queen name and year are added as they are whenever they are not null, even
            // when empty.
            if (null != item.getQueenName()) {
                name += " / " + item.getQueenName();
            }

            if (item.getQueenState() != null) {
                // The queen state is matched against the queen state values, and only its title is
                // shown. An unmatched value is dropped, not printed.
                int index = Arrays.asList(queenStateValues).indexOf(item.getQueenState());
                if (index != -1) {
                    name += " " + queenStateTitles[index];
                }
            }

            if (null != item.getQueenYear()) {
                name += " " + item.getQueenYear();
            }

            // Hive
            holder.nameView.setText(name);

            // Date
            holder.descriptionView.setText(item.getHiveDate());

            // Label
            holder.labelView.setText(item.getLabel());

            // Flagged
            if (Boolean.parseBoolean(item.getFlagged())) {
                holder.flaggedView.setVisibility(View.VISIBLE);
            } else {
                holder.flaggedView.setVisibility(View.GONE);
            }

            // Labelled
            if (!TextUtils.isEmpty(item.getLabel())) {
                holder.labelledView.setVisibility(View.VISIBLE);
            } else {
                holder.labelledView.setVisibility(View.GONE);
            }

            // Starred
            if (Boolean.parseBoolean(item.getStarred())) {
                holder.starredView.setVisibility(View.VISIBLE);
            } else {
                holder.starredView.setVisibility(View.GONE);
            }

            // Queen
            String queenStatus = item.getQueenStatus();
            // The queen icon shows only when the queen status equals "Installed" exactly, with case
            // counted.
            if (queenStatus != null && TextUtils.equals(queenStatus, "Installed")) {
                holder.queenView.setVisibility(View.VISIBLE);
            } else {
                holder.queenView.setVisibility(View.GONE);
            }
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView labelView;
        public ImageView flaggedView;
        public ImageView starredView;
        public ImageView labelledView;
        public ImageView queenView;
    }
}
