/*
 * Binds tasks to list rows with the subject, a line holding the start date and priority title, and
 * a completed checkbox. The constructor reads priority values and titles once as parallel arrays.
 * getView finds the task's priority among the values and appends the title at that index. Each
 * call sets the checkbox state from the task, because recycled rows still carry the previous
 * task's check.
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
import com.soltavia.apiarybook.model2.Task;

import java.util.Arrays;

public class TodoAdapter extends ArrayAdapter<Task> {

    private int layoutId;
    private Context context;
    private String[] titles;
    private String[] values;

    public TodoAdapter(Context context, int layoutId) {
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
            holder.completedBox = (CheckBox) row.findViewById(R.id.item_todo_completed);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get item
        Task item = getItem(position);
        if (null != item) {

            // Subject
            holder.nameView.setText(item.getSubject());

            // Priority
            String text = item.getStartDate();
            int index = Arrays.asList(values).indexOf(item.getPriority());
            if (index != -1) {
                text += " (" + titles[index] + ")";
            }
            holder.descriptionView.setText(text);

            // Completed
            holder.completedBox.setChecked(Boolean.parseBoolean(item.getCompleted()));
        }

        return row;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public CheckBox completedBox;
    }
}
