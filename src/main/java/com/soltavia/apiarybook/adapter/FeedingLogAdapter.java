/*
 * Shows FeedingDetail items as rows with a "food type, quantity, unit" label, the feeding date and
 * the notes. Stored food-type and unit codes are turned into display titles through parallel
 * resource arrays loaded once in the constructor. getView reuses rows through a
 * FeedingLogViewHolder kept in the view's tag. Inflation casts the Context to Activity, so an
 * Activity must be passed in.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.FeedingDetail;

import java.util.Arrays;
import java.util.List;

public class FeedingLogAdapter extends ArrayAdapter<FeedingDetail> {
    private Context context;
    private int layoutId;
    /**
     * Title and value arrays pair by index. A value's position in its list picks the title at that
     * same index, so both arrays in a pair need matching length and order.
     */
    private String[] foodTypeTitles;
    private String[] foodTypeValues;
    private String[] feedingUnitTitles;
    private String[] feedingUnitValues;
    private List<String> foodTypeValueList;
    private List<String> feedingUnitValueList;

    public FeedingLogAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        foodTypeTitles = context.getResources().getStringArray(R.array.food_type_titles);
        foodTypeValues = context.getResources().getStringArray(R.array.food_type_values);
        feedingUnitTitles = context.getResources().getStringArray(R.array.feeding_unit_titles);
        feedingUnitValues = context.getResources().getStringArray(R.array.feeding_unit_values);
        // These are list views over the value arrays, used only for indexOf lookups.
        foodTypeValueList = Arrays.asList(foodTypeValues);
        feedingUnitValueList = Arrays.asList(feedingUnitValues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        FeedingLogViewHolder feedingLogViewHolder;
        // Only a new row is inflated and searched for its three TextViews. A reused row takes its
        // holder from the tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            feedingLogViewHolder = new FeedingLogViewHolder();
            feedingLogViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_feeding_name);
            feedingLogViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_feeding_description);
            feedingLogViewHolder.typeView = (TextView) convertView.findViewById(R.id.item_feeding_type);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(feedingLogViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            feedingLogViewHolder = (FeedingLogViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        FeedingDetail item = (FeedingDetail) getItem(position);
        // 展示数据
        if (item != null) {
            // For example, with food type title T, quantity "2" and unit title U, the label is "T
            // 2 U". If the type is unknown, the label starts with the quantity. If the unit is
            // unknown, it ends with the quantity.
            int pos = foodTypeValueList.indexOf(item.getFoodType());
            String name = "";
            if(pos != -1) {
                String foodType = foodTypeTitles[pos];
                name = foodType + " ";
            }
            // The quantity is always part of the label, even when the food type and unit are both
            // unmatched.
            String quantity = item.getQuantity();
            name = name + quantity;
            pos = feedingUnitValueList.indexOf(item.getUnit());
            if(pos != -1) {
                String unit = feedingUnitTitles[pos];
                name = name + " " + unit;
            }
            feedingLogViewHolder.nameView.setText(name);
            feedingLogViewHolder.descriptionView.setText(item.getFeedingDate());
            // The notes go into the third text view, which is set on every bind so a reused row
            // shows no stale notes.
            feedingLogViewHolder.typeView.setText(item.getNotes());
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class FeedingLogViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView typeView;
    }
}
