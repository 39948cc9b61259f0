/*
 * Binds forage site records to task-style rows: subject, start date with priority title, a notes
 * line and a completed checkbox. The constructor loads the priority titles from the to-do priority
 * arrays, matched by the position of the record's priority in the values array. The ViewHolder
 * saved as the row's tag holds all four views, so recycled rows skip the lookups.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.ForageSiteExtra;

import java.util.Arrays;

public class TodoTypeAdapter extends ArrayAdapter<ForageSiteExtra> {

    private int layoutId;
    private Context context;
    private String[] titles;
    private String[] values;

    public TodoTypeAdapter(Context context, int layoutId) {
        super(context, layoutId);

        this.context = context;
        this.layoutId = layoutId;

        titles = context.getResources().getStringArray(R.array.todo_priorities_titles);
        values = context.getResources().getStringArray(R.array.todo_priorities_values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;

        if (null == row) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.item_todo_name);
            holder.descriptionView = (TextView) row.findViewById(R.id.item_todo_description);
            holder.typeView = (TextView) row.findViewById(R.id.item_todo_type);
            holder.completedBox = (CheckBox) row.findViewById(R.id.item_todo_completed);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        ForageSiteExtra item = getItem(position);
        if (null != item) {

            // Subject
            holder.nameView.setText(item.getSubject());

            // Priority
            String text = item.getStartDate();
            // A priority that is null or not found leaves the start date unchanged. A match at
            // index 2 adds " (" + titles[2] + ")". The titles array must be at least as long as
            // the values array.
            int index = Arrays.asList(values).indexOf(item.getPriority());
            if (index != -1) {
                text += " (" + titles[index] + ")";
            }
            holder.descriptionView.setText(text);

            // Type
            holder.typeView.setText(item.getNotes());

            // Completed
            holder.completedBox.setChecked(Boolean.parseBoolean(item.getCompleted()));
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView typeView;
        public CheckBox completedBox;
    }
}
