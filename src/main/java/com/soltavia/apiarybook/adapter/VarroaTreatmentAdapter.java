/*
 * Shows varroa tests as two-line rows: a summary of the number, level title and method title, and
 * then the test date. Level and method codes are translated through parallel value and title
 * arrays read from resources in the constructor. The value arrays are wrapped as lists once for
 * indexOf. Unlike VarroaRecordAdapter, this row binds no remarks and holds only two text views.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.VarroaTest;

import java.util.Arrays;
import java.util.List;

public class VarroaTreatmentAdapter extends ArrayAdapter<VarroaTest> {
    private Context context;
    private int layoutResId;
    private String[] levelTitles;
    private String[] levelValues;
    private List levelValueList;
    private String[] methodTitles;
    private String[] methodValues;
    private List methodValueList;

    public VarroaTreatmentAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);

        this.context = context;
        this.layoutResId = layoutResId;

        // The titles and values arrays in each group must share length and order, because a
        // value's index is used directly as an index into its titles array.
        levelTitles = context.getResources().getStringArray(R.array.varroa_level_titles);
        levelValues = context.getResources().getStringArray(R.array.varroa_level_values);
        methodTitles = context.getResources().getStringArray(R.array.varroa_method_titles);
        methodValues = context.getResources().getStringArray(R.array.varroa_method_values);
        levelValueList = Arrays.asList(levelValues);
        methodValueList = Arrays.asList(methodValues);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VarroaTreatmentViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            rowView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new VarroaTreatmentViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_varroa_name);
            holder.description = (TextView) rowView.findViewById(R.id.item_varroa_description);

            rowView.setTag(holder);
        } else {
            holder = (VarroaTreatmentViewHolder) rowView.getTag();
        }

        VarroaTest varroaTest = getItem(position);

        if (varroaTest != null) {
            // The empty-string prefix turns the number into text whatever its type, so a null
            // number shows as "null".
            String namesText = "" + varroaTest.getNumber();

            // With number 3, a level matching levelValues[1] and a method matching
            // methodValues[0], the row reads "3, " plus levelTitles[1] plus ", " plus
            // methodTitles[0].
            int index = levelValueList.indexOf(varroaTest.getLevel());

            if (index != -1) {
                namesText += ", " + levelTitles[index];
            }

            index = methodValueList.indexOf(varroaTest.getMethod());

            if (index != -1) {
                namesText += ", " + methodTitles[index];
            }

            holder.name.setText(namesText);

            holder.description.setText(varroaTest.getVarroaDate());
        }

        return rowView;
    }

    private static class VarroaTreatmentViewHolder {
        public TextView name;
        public TextView description;
    }
}
