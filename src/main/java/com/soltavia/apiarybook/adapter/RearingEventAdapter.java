/*
 * Shows RearingTask items as rows with a display title, the event date, a completed check box and
 * a marker that is shown only when the event falls on today. Task names are mapped to titles
 * through parallel resource arrays loaded in the constructor. Rows are reused through a
 * RearingEventViewHolder saved in the view's tag, and the Context must be an Activity for
 * inflation.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.util.DateUtils2;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RearingEventAdapter extends ArrayAdapter<RearingTask> {
    private Context context;
    private int layoutId;
    /**
     * titles and values pair by index: a task name found at index i in values is shown as
     * titles[i].
     */
    private String[] titles;
    private String[] values;
    private List<String> valueList;

    public RearingEventAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        titles = context.getResources().getStringArray(R.array.rearing_event_titles);
        values = context.getResources().getStringArray(R.array.rearing_event_values);
        valueList = Arrays.asList(values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        RearingEventViewHolder rearingEventViewHolder;
        // Inflation and view lookups happen only for new rows. Reused rows get their holder back
        // from the tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            rearingEventViewHolder = new RearingEventViewHolder();
            rearingEventViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_rearing_event_name);
            rearingEventViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_rearing_event_description);
            rearingEventViewHolder.completedBox = (CheckBox) convertView.findViewById(R.id.item_rearing_event_completed);
            rearingEventViewHolder.nowView = (TextView) convertView.findViewById(R.id.item_rearing_event_now);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(rearingEventViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            rearingEventViewHolder = (RearingEventViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        RearingTask item = (RearingTask) getItem(position);
        // 展示数据
        if (item != null) {
            int pos = valueList.indexOf(item.getName());
            // A name found in rearing_event_values shows its title. Any other name is shown
            // unchanged instead of being dropped.
            String title = pos >= 0 ? titles[pos] : item.getName();
            rearingEventViewHolder.nameView.setText(title);
            rearingEventViewHolder.descriptionView.setText(item.getEventDate());
            // Boolean.parseBoolean gives true only for "true" in any letter case. Null or any
            // other text leaves the box unchecked.
            rearingEventViewHolder.completedBox.setChecked(Boolean.parseBoolean(item.getCompleted()));
            // The date string is parsed by DateUtils2.parseDate, and the result's milliseconds are
            // passed to the framework's isToday check.
            Date eventDate = DateUtils2.parseDate(item.getEventDate());
            // isToday compares against the device's current date in its default time zone. Both
            // branches set visibility, so a reused row never keeps a stale marker.
            if(DateUtils.isToday(eventDate.getTime())) {
                rearingEventViewHolder.nowView.setVisibility(View.VISIBLE);
            } else {
                rearingEventViewHolder.nowView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class RearingEventViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public CheckBox completedBox;
        public TextView nowView;
    }

}
