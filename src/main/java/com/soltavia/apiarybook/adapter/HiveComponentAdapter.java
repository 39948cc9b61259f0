/*
 * Binds action records for hive components to list rows. One line names the action, component
 * number, component type and frame count, and the other shows the action date. The constructor
 * loads two pairs of parallel arrays that turn action and type codes into display titles, matched
 * by position in the value lists. Each part is optional and is skipped when its value is missing
 * or not found.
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
import com.soltavia.apiarybook.model2.ActionRecord;

import java.util.Arrays;
import java.util.List;

public class HiveComponentAdapter extends ArrayAdapter<ActionRecord> {

    private int layoutId;
    private Context context;

    private String[] typeTitles;
    private String[] typeValues;

    private String[] actionTitles;
    private String[] actionValues;

    private List<String> typeValueList;
    private List<String> actionValueList;

    public HiveComponentAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;

        typeTitles = context.getResources().getStringArray(R.array.hive_component_type_titles);
        typeValues = context.getResources().getStringArray(R.array.hive_component_type_values);

        actionTitles = context.getResources().getStringArray(R.array.hive_component_action_titles);
        actionValues = context.getResources().getStringArray(R.array.hive_component_action_values);

        actionValueList = Arrays.asList(actionValues);
        typeValueList = Arrays.asList(typeValues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_hive_component_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_hive_component_description);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        ActionRecord item = getItem(position);

        if (null != item) {

            // Action
            String name = "";
            int actionIndex = actionValueList.indexOf(item.getAction());
            if (actionIndex != -1) {
                name += actionTitles[actionIndex] + " ";
            }

            // Component No
            String hiveNo = item.getComponentNo();
            // A null or empty component number adds nothing, and the type title then follows the
            // action title directly.
            if (null != hiveNo && !TextUtils.isEmpty(hiveNo)) {
                name += item.getComponentNo() + " ";
            }

            // Type
            int typeIndex = typeValueList.indexOf(item.getType());
            if (typeIndex != -1) {
                name += typeTitles[typeIndex] + " ";
            }

            // Frames
            String framesNo = item.getFramesNo();
            if (null != framesNo && !TextUtils.isEmpty(framesNo)) {
                name += " - " + framesNo + " " + context.getString(R.string.hive_component_frames);
            }
            holder.nameView.setText(name);

            // Date
            String date = "" + item.getActionDate();
            holder.descriptionView.setText(date);
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
