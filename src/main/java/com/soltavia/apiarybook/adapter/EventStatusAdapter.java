/*
 * Shows ApiaryEvent items as list rows with a name, a date range and a status marker. getView
 * reuses recycled rows through an EventStatusViewHolder kept in the row's tag, and it shows or
 * hides the marker from the event's isNow string. The Context must be an Activity so that the
 * layout can be inflated with its inflater.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model.events.ApiaryEvent;

public class EventStatusAdapter extends ArrayAdapter<ApiaryEvent> {
    private Context context;
    private int layoutId;

    /**
     * The adapter starts with no items. The rows it draws come from items added later with the
     * inherited ArrayAdapter methods.
     */
    public EventStatusAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        EventStatusViewHolder eventViewHolder;
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            eventViewHolder = new EventStatusViewHolder();
            eventViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_event_name);
            eventViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_event_description);
            // The status marker uses the item_event_now view, and the holder keeps it so that each
            // bind can change its visibility.
            eventViewHolder.statusView = (TextView) convertView.findViewById(R.id.item_event_now);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(eventViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            eventViewHolder = (EventStatusViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        ApiaryEvent item = getItem(position);
        // 展示数据
        if (item != null) {
            eventViewHolder.nameView.setText(item.getName());
            // The start and end dates are joined as returned. For example, A and B give "A - B".
            String dateInfo = item.getStartDate() + " - " + item.getEndDate();
            eventViewHolder.descriptionView.setText(dateInfo);
            // isNow is a string flag. "0" hides the marker but keeps its space (INVISIBLE), and
            // "1" shows it. A null or any other value leaves the visibility the reused row had
            // last.
            String statusInfo = item.getIsNow();
            if(statusInfo != null) {
                if(statusInfo.equals("0")) {
                    eventViewHolder.statusView.setVisibility(View.INVISIBLE);
                } else if(statusInfo.equals("1")) {
                    eventViewHolder.statusView.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class EventStatusViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView statusView;
    }
}
