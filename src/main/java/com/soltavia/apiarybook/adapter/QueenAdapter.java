/*
 * Shows QueenDetail items as rows containing a title built from the name, a localized state and
 * the year, plus the description, the origin, flag and star icons, and a color swatch. The
 * constructor loads three string arrays from resources once. State values map to state titles by
 * position, and the item's color is looked up among the color values to set the swatch. Every bind
 * resets each view's visibility and content because rows are recycled.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.QueenDetail;

import java.util.Arrays;
import java.util.List;

public class QueenAdapter extends ArrayAdapter<QueenDetail> {

    private Context context;
    private int layoutResId;

    /**
     * Loaded from queen_color_values, and its entry at index 0 is treated like an unknown color,
     * so no swatch is drawn for it.
     */
    private String[] colorValues;

    /**
     * Must match stateValues in length and order, because a state found at index i in stateValues
     * is shown as stateTitles[i].
     */
    private String[] stateTitles;
    private String[] stateValues;

    public QueenAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layoutResId = resource;

        colorValues = context.getResources().getStringArray(R.array.queen_color_values);

        stateTitles = context.getResources().getStringArray(R.array.queen_state_titles);
        stateValues = context.getResources().getStringArray(R.array.queen_state_values);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        QueenHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new QueenHolder();

            ImageView icon = (ImageView) row.findViewById(R.id.item_queen_icon);

            holder.name = (TextView) row.findViewById(R.id.item_queen_name);
            holder.description = (TextView) row.findViewById(R.id.item_queen_description);
            holder.type = (TextView) row.findViewById(R.id.item_queen_type);
            holder.starred = (ImageView) row.findViewById(R.id.item_queen_starred);
            holder.flagged = (ImageView) row.findViewById(R.id.item_queen_flagged);
            // The swatch is a plain View, colored through its background rather than through an
            // image.
            holder.color = row.findViewById(R.id.item_queen_color);

            row.setTag(holder);
        } else {
            holder = (QueenHolder) row.getTag();
        }

        QueenDetail item = getItem(position);
        if (item != null) {
            String title = item.getName() + " - ";

            List<String> stateList = Arrays.asList(stateValues);
            // indexOf returns -1 for a state that is not in the list, including null, and then no
            // state title is added.
            int stateIndex = stateList.indexOf(item.getState());
            if (stateIndex != -1) {
                title += stateTitles[stateIndex] + " ";
            }

            // Traced: name "Q", a state at index 2 and year 2021 give "Q - " + stateTitles[2] + "
            // " + " 2021", which leaves two spaces before the year. With no state match the result
            // is "Q -  2021".
            title += " " + item.getYear();

            // Cleared explicitly when the origin is null, so a recycled row does not show the
            // previous queen's origin.
            if (item.getQueenOrigin() != null) {
                holder.type.setText(item.getQueenOrigin());
            } else {
                holder.type.setText("");
            }

            holder.name.setText(title);
            holder.description.setText(item.getDescription());

            String flagged = item.getFlagged();
            // parseBoolean is true only for "true" in any letter case; null or any other text
            // hides the icon.
            if (Boolean.parseBoolean(flagged)) {
                holder.flagged.setVisibility(View.VISIBLE);
            } else {
                holder.flagged.setVisibility(View.GONE);
            }

            String starred = item.getStarred();
            if (Boolean.parseBoolean(starred)) {
                holder.starred.setVisibility(View.VISIBLE);
            } else {
                holder.starred.setVisibility(View.GONE);
            }

            String color = null;
            List<String> colorList = Arrays.asList(colorValues);
            int colorIndex = colorList.indexOf(item.getColor());
            // Not found (-1) and index 0 both hide the swatch and clear its background; any later
            // index is drawn.
            if (colorIndex <= 0) {
                holder.color.setVisibility(View.GONE);
                holder.color.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.color.setVisibility(View.VISIBLE);
                color = colorValues[colorIndex];
                // The value is lowercased before Color.parseColor, which accepts #RRGGBB,
                // #AARRGGBB or one of its fixed color names and throws IllegalArgumentException
                // for anything else.
                holder.color.setBackgroundColor(Color.parseColor(color.toLowerCase()));
            }
        }

        return row;
    }

    private static class QueenHolder {
        public TextView name;
        public TextView description;
        public TextView type;
        public ImageView starred;
        public ImageView flagged;
        public View color;
    }

}
