/*
 * Renders varroa test records as rows: a first line built from the number, a readable level and a
 * readable method, then the date and the remarks. The constructor loads level and method titles
 * and values as parallel resource arrays, and wraps the value arrays as lists once so getView can
 * look codes up with indexOf on each bind. A code missing from its list is left out of the first
 * line.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.VarroaTestExtra;

import java.util.Arrays;
import java.util.List;

public class VarroaRecordAdapter extends ArrayAdapter<VarroaTestExtra> {
    private Context context;
    private int layoutResId;
    private String[] levelTitles;
    private String[] levelValues;
    /**
     * A fixed-size list view over levelValues, built once so lookups need no new wrapper per row.
     * Its indices match levelTitles.
     */
    private List levelValueList;
    private String[] methodTitles;
    private String[] methodValues;
    private List methodValueList;

    public VarroaRecordAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;

        levelTitles = context.getResources().getStringArray(R.array.varroa_level_titles);
        levelValues = context.getResources().getStringArray(R.array.varroa_level_values);
        methodTitles = context.getResources().getStringArray(R.array.varroa_method_titles);
        methodValues = context.getResources().getStringArray(R.array.varroa_method_values);
        levelValueList = Arrays.asList(levelValues);
        methodValueList = Arrays.asList(methodValues);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VarroaRecordViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new VarroaRecordViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_varroa_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_varroa_description);
            holder.type = (TextView) rowView.findViewById(R.id.item_varroa_type);

            rowView.setTag(holder);
        } else {
            holder = (VarroaRecordViewHolder) rowView.getTag();
        }

        VarroaTestExtra varroaTest = getItem(position);

        if (varroaTest != null) {
            String namesText = varroaTest.getNumber();

            // A number "14" with a level equal to levelValues[2] and an unknown method gives "14,
            // " plus levelTitles[2]. A method match adds a further ", " segment.
            int index = levelValueList.indexOf(varroaTest.getLevel());

            if (index != -1) {
                namesText += ", " + levelTitles[index];
            }

            // The index variable is reused because the level result is no longer needed once its
            // title has been appended.
            index = methodValueList.indexOf(varroaTest.getMethod());

            if (index != -1) {
                namesText += ", " + methodTitles[index];
            }

            holder.name.setText(namesText);

            holder.description.setText(varroaTest.getVarroaDate());

            holder.type.setText(varroaTest.getRemarks());
        }

        return rowView;
    }

    private static class VarroaRecordViewHolder {
        public TextView name;
        public TextView description;
        public TextView type;
    }
}
