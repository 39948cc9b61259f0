/*
 * Lists Hive records as a queen's history. Each row's title joins the hive notes and number with
 * localized titles for state, status and color, and the description shows the queen date. Three
 * pairs of resource arrays are loaded in the constructor. In each pair, a value found at index i
 * in the values array is shown as the title at index i.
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
import com.soltavia.apiarybook.model2.Hive;

import java.util.Arrays;
import java.util.List;

public class QueenHistoryAdapter extends ArrayAdapter<Hive> {

    private Context context;
    private int layoutResId;

    private String[] stateTitles;
    private String[] stateValues;

    /**
     * colorTitles must line up index for index with colorValues; the same rule holds for the state
     * and status pairs.
     */
    private String[] colorTitles;
    private String[] colorValues;

    private String[] statusTitles;
    private String[] statusValues;

    public QueenHistoryAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;

        colorTitles = context.getResources().getStringArray(R.array.queen_color_titles);
        colorValues = context.getResources().getStringArray(R.array.queen_color_values);

        stateTitles = context.getResources().getStringArray(R.array.queen_state_titles);
        stateValues = context.getResources().getStringArray(R.array.queen_state_values);

        statusTitles = context.getResources().getStringArray(R.array.queen_status_titles);
        statusValues = context.getResources().getStringArray(R.array.queen_status_values);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        QueenHistoryHolder holder = null;

        if (row == null) {
            // The context must be an Activity, since it is cast to one to inflate rows.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new QueenHistoryHolder();
            holder.name = (TextView) row.findViewById(R.id.item_queen_history_name);
            holder.description = (TextView) row.findViewById(R.id.item_queen_history_description);

            row.setTag(holder);
        } else {
            holder = (QueenHistoryHolder) row.getTag();
        }

        Hive item = getItem(position);
        if (item != null) {
            // Notes and number are appended directly with no separator, and each is skipped when
            // null; for example, null notes and number "7" give "7".
            String title = "";
            if(item.getHiveNotes() != null) {
                title += item.getHiveNotes();
            }
            if(item.getHiveNumber() != null) {
                title += item.getHiveNumber();
            }

            List<String> stateList = Arrays.asList(stateValues);
            // A state that is missing or null gives -1 and adds nothing; the same applies to
            // status and color below.
            int indexState = stateList.indexOf(item.getState());
            if (indexState != -1) {
                title += " " + stateTitles[indexState];
            }

            List<String> statusList = Arrays.asList(statusValues);
            int indexStatus = statusList.indexOf(item.getStatus());
            if (indexStatus != -1) {
                title += " " + statusTitles[indexStatus];
            }

            List<String> colorList = Arrays.asList(colorValues);
            int indexColor = colorList.indexOf(item.getColor());
            // Unlike a plain lookup skip, any match here, including index 0, appends a color
            // title. Traced: number "7", a state at index 1, no status match and a color at index
            // 0 give "7 " + stateTitles[1] + " " + colorTitles[0].
            if (indexColor != -1) {
                title += " " + colorTitles[indexColor];
            }

            holder.name.setText(title);
            // The queen date is shown as stored, without formatting.
            holder.description.setText(item.getQueenDate());
        }

        return row;
    }

    private static class QueenHistoryHolder {
        public TextView name;
        public TextView description;
    }

}
