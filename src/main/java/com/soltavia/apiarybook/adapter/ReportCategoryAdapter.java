/*
 * Shows Inspection items as rows with a report category title and the report date. The category
 * code is looked up in report_category_values, and the title at the same index in
 * report_category_titles is displayed. Rows are reused through a ReportCategoryViewHolder in the
 * view's tag, and the Context must be an Activity for inflation.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Inspection;

import java.util.Arrays;

public class ReportCategoryAdapter extends ArrayAdapter<Inspection> {
    private Context context;
    private int layoutId;
    /**
     * titles and values are parallel resource arrays, and index i of one matches index i of the
     * other.
     */
    private String[] titles;
    private String[] values;

    public ReportCategoryAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        titles = context.getResources().getStringArray(R.array.report_category_titles);
        values = context.getResources().getStringArray(R.array.report_category_values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        ReportCategoryViewHolder reportCategoryViewHolder;
        // Only a new row is inflated. Reused rows return their holder from the tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            reportCategoryViewHolder = new ReportCategoryViewHolder();
            reportCategoryViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_report_name);
            reportCategoryViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_report_description);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(reportCategoryViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            reportCategoryViewHolder = (ReportCategoryViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        Inspection item = (Inspection) getItem(position);
        // 展示数据
        if (item != null) {
            // A new list view over values is made on each bind, only to find the category's index.
            int pos = Arrays.asList(values).indexOf(item.getCategory());
            // The name view gets the category title followed by one space. An unmatched category
            // shows empty text.
            String name = "";
            if(pos != -1) {
                String category = titles[pos];
                name = category + " ";
            }
            reportCategoryViewHolder.nameView.setText(name);
            // The report date is shown as the returned string.
            reportCategoryViewHolder.descriptionView.setText(item.getReportDate());
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class ReportCategoryViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
