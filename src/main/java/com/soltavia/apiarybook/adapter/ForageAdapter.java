/*
 * Shows ForageSite items as rows with the site name and a season range such as "part month - part
 * month". Month and month-part codes are mapped to display titles through parallel resource arrays
 * read once in the constructor. getView reuses recycled rows through a ForageViewHolder in the
 * view's tag. Inflation casts the Context to Activity.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.ForageSite;

import java.util.Arrays;
import java.util.List;

public class ForageAdapter extends ArrayAdapter<ForageSite> {
    private Context context;
    private int layoutId;
    /**
     * Each title array pairs by index with its value array. A code's position in the value list
     * selects the title to show.
     */
    private String[] monthTitles;
    private String[] monthValues;
    private String[] partTitles;
    private String[] partValues;
    private List<String> partValueList;
    private List<String> monthValueList;

    public ForageAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        monthTitles = context.getResources().getStringArray(R.array.month_titles);
        monthValues = context.getResources().getStringArray(R.array.month_values);
        partTitles = context.getResources().getStringArray(R.array.month_part_titles);
        partValues = context.getResources().getStringArray(R.array.month_part_values);
        partValueList = Arrays.asList(partValues);
        monthValueList = Arrays.asList(monthValues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        ForageViewHolder forageViewHolder;
        // Only a new row is inflated. A reused row hands back its cached holder from the tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            forageViewHolder = new ForageViewHolder();
            forageViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_forage_name);
            forageViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_forage_description);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(forageViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            forageViewHolder = (ForageViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        ForageSite item = (ForageSite) getItem(position);
        // 展示数据
        if (item != null) {
            forageViewHolder.nameView.setText(item.getName());
            int pos;
            String month = "";

            // start month
            pos = partValueList.indexOf(item.getStartMonthPart());
            if(pos != -1) {
                String startMonthPart = partTitles[pos];
                month = startMonthPart + " ";
            }
            pos = monthValueList.indexOf(item.getStartMonth());
            if(pos != -1) {
                String startMonth = monthTitles[pos];
                month = month + startMonth;
            }
            // The separator is always added. For example, parts P1 and P2 with months M1 and M2
            // give "P1 M1 - P2 M2", and a site with no matching codes shows only " - ".
            month = month + " - ";

            // end month
            pos = partValueList.indexOf(item.getEndMonthPart());
            if(pos != -1) {
                String endMonthPart = partTitles[pos];
                month = month + endMonthPart + " ";
            }
            // An unmatched end month leaves the text ending after the end part title and its
            // space, or after the separator.
            pos = monthValueList.indexOf(item.getEndMonth());
            if(pos != -1) {
                String endMonth = monthTitles[pos];
                month = month + endMonth;
            }
            forageViewHolder.descriptionView.setText(month);
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class ForageViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
