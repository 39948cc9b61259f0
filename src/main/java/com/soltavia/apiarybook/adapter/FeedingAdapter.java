/*
 * Shows Feeding items as rows whose main line reads food type, quantity and unit, with the feeding
 * date below. The constructor loads two pairs of parallel string arrays, stored values and display
 * titles, and getView maps each stored code to its title by index. Rows are reused through a
 * FeedingViewHolder saved as the view's tag, and the Context must be an Activity for inflation.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Feeding;

import java.util.Arrays;
import java.util.List;

public class FeedingAdapter extends ArrayAdapter<Feeding> {
    private Context context;
    private int layoutId;
    /**
     * These are parallel arrays: the title at index i displays the stored value at index i. Each
     * pair of resources must therefore keep the same order and length.
     */
    private String[] foodTypeTitles;
    private String[] foodTypeValues;
    private String[] feedingUnitTitles;
    private String[] feedingUnitValues;
    private List<String> foodTypeValueList;
    private List<String> feedingUnitValueList;

    public FeedingAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        foodTypeTitles = context.getResources().getStringArray(R.array.food_type_titles);
        foodTypeValues = context.getResources().getStringArray(R.array.food_type_values);
        feedingUnitTitles = context.getResources().getStringArray(R.array.feeding_unit_titles);
        feedingUnitValues = context.getResources().getStringArray(R.array.feeding_unit_values);
        // The arrays are wrapped as lists so that indexOf can find a stored value's position in
        // the matching title array.
        foodTypeValueList = Arrays.asList(foodTypeValues);
        feedingUnitValueList = Arrays.asList(feedingUnitValues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        FeedingViewHolder feedingViewHolder;
        // Layout inflation and view lookups run only for a new row. A reused row gives back its
        // holder from the tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            feedingViewHolder = new FeedingViewHolder();
            feedingViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_feeding_name);
            feedingViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_feeding_description);
            TextView typeView = (TextView) convertView.findViewById(R.id.item_feeding_type);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(feedingViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            feedingViewHolder = (FeedingViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        Feeding item = (Feeding) getItem(position);
        // 展示数据
        if (item != null) {
            // For example, a food type at index 2 with title T, quantity "5" and a unit with title
            // U gives "T 5 U". An unknown food type drops its title and the space after it, giving
            // "5 U".
            int pos = foodTypeValueList.indexOf(item.getFoodType());
            String name = "";
            if(pos != -1) {
                String foodType = foodTypeTitles[pos];
                name = foodType + " ";
            }
            // The quantity is appended as returned, with no check for empty text.
            String quantity = item.getQuantity();
            name = name + quantity;
            // An unit missing from feeding_unit_values adds nothing, so no trailing space is left
            // after the quantity.
            pos = feedingUnitValueList.indexOf(item.getUnit());
            if(pos != -1) {
                String unit = feedingUnitTitles[pos];
                name = name + " " + unit;
            }
            feedingViewHolder.nameView.setText(name);
            // The description line holds only the feeding date, unformatted.
            feedingViewHolder.descriptionView.setText(item.getFeedingDate());
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class FeedingViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
