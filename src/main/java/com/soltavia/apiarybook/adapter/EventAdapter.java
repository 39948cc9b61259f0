/*
 * Fills list rows from Trip items. getView inflates the row layout only when no recycled row is
 * passed in, keeps the name and description TextViews in an EventViewHolder stored as the row's
 * tag, and writes the trip name and a "start - end" date line. The Context must be an Activity,
 * because inflation goes through its layout inflater.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Trip;

public class EventAdapter extends ArrayAdapter<Trip> {
    private Context context;
    private int layoutId;

    /**
     * The list starts empty. Callers fill it through the inherited add or addAll methods, and
     * getView then reads items by position.
     */
    public EventAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        EventViewHolder eventViewHolder;
        // A null convertView means there is no row to reuse. The layout is inflated and its views
        // are looked up once, and later calls read the saved holder instead of calling
        // findViewById again.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            eventViewHolder = new EventViewHolder();
            eventViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_event_name);
            eventViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_event_description);
            TextView now = (TextView) convertView.findViewById(R.id.item_event_now);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(eventViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            eventViewHolder = (EventViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        Trip item = (Trip) getItem(position);
        // 展示数据
        if (item != null) {
            eventViewHolder.nameView.setText(item.getName());
            // Both dates are joined as returned. For example, start A and end B show as "A - B".
            String description = item.getStartDate() + " - " + item.getEndDate();
            eventViewHolder.descriptionView.setText(description);
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class EventViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
