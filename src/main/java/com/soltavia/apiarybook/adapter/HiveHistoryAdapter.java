/*
 * Binds hive status history entries to list rows: a summary of hive state and bee strength, with
 * the status date below. The constructor reads the state and strength-type titles from parallel
 * value and title arrays once, and wraps the value arrays as lists for indexOf. The summary holds
 * no hive number and no queen details.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.HiveStatus;

import java.util.Arrays;
import java.util.List;

public class HiveHistoryAdapter extends ArrayAdapter<HiveStatus> {

    private int layoutId;
    private Context context;
    private String[] strengthTitles;
    private String[] strengthValues;
    private String[] stateTitles;
    private String[] stateValues;
    private List<String> stateValueList;
    private List<String> strengthValueList;

    public HiveHistoryAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;

        strengthTitles = context.getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
        strengthValues = context.getResources().getStringArray(R.array.hive_bees_strengthtype_values);
        stateTitles = context.getResources().getStringArray(R.array.hive_state_titles);
        stateValues = context.getResources().getStringArray(R.array.hive_state_values);
        stateValueList = Arrays.asList(stateValues);
        strengthValueList = Arrays.asList(strengthValues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_hive_history_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_hive_history_description);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        HiveStatus item = getItem(position);
        if (null != item) {

            String name = "";

            // The state title starts the text with no trailing space, and the strength part brings
            // its own leading space. Example: state title S, strength "60" and a type matching
            // strengthValues[1] give "S 60% T", with T being strengthTitles[1]. When no state
            // matches, the text starts with a space.
            int stateIndex = stateValueList.indexOf(item.getHiveState());
            if (stateIndex != -1) {
                name += stateTitles[stateIndex];
            }

            // Strength is skipped when it is empty, exactly "0", or of a type not found among the
            // strength values. If the state is also unmatched, the name line is empty.
            if (!TextUtils.isEmpty(item.getBeeStrength()) && !item.getBeeStrength().equals("0")) {
                int index = strengthValueList.indexOf(item.getBeeStrengthType());
                if (index != -1) {
                    name += " " + item.getBeeStrength() + "% " + strengthTitles[index];
                }
            }
            holder.nameView.setText(name);

            holder.descriptionView.setText(item.getHiveDate());
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
