/*
 * Shows Activity2 items as rows with a name and a start date. getView inflates the row layout only
 * for new rows and otherwise reuses the RearingViewHolder stored in the view's tag. The Context
 * passed to the constructor must be an Activity, because inflation uses its layout inflater.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Activity2;

public class RearingAdapter extends ArrayAdapter<Activity2> {
    private Context context;
    private int layoutId;

    /**
     * The adapter starts empty. Items are supplied later through the inherited ArrayAdapter add
     * methods.
     */
    public RearingAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        RearingViewHolder rearingViewHolder;
        // When Android passes a reused row, the cached holder saves repeating the findViewById
        // lookups.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            rearingViewHolder = new RearingViewHolder();
            rearingViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_rearing_name);
            rearingViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_rearing_description);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(rearingViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            rearingViewHolder = (RearingViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        Activity2 item = (Activity2) getItem(position);
        // 展示数据
        if (item != null) {
            rearingViewHolder.nameView.setText(item.getName());
            // Only the start date is shown, as the returned string.
            rearingViewHolder.descriptionView.setText(item.getStartDate());
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class RearingViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
