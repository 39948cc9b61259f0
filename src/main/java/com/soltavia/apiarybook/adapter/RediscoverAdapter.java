/*
 * Shows Selection items as rows with a title, a detail line and an icon. getView inflates a row
 * only when none is reused and otherwise takes the RediscoverViewHolder from the view's tag. The
 * Context must be an Activity, since the layout is inflated through its inflater.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.Selection;

public class RediscoverAdapter extends ArrayAdapter<Selection> {
    private Context context;
    private int layoutId;

    /**
     * The list starts empty and is filled by callers through the inherited ArrayAdapter methods.
     */
    public RediscoverAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        RediscoverViewHolder rediscoverViewHolder;
        // A new row caches its name, icon and description views in the holder. Reused rows skip
        // the lookups.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            rediscoverViewHolder = new RediscoverViewHolder();
            rediscoverViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_rediscover_name);
            rediscoverViewHolder.iconView = (ImageView) convertView.findViewById(R.id.item_rediscover_icon);
            rediscoverViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_rediscover_description);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(rediscoverViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            rediscoverViewHolder = (RediscoverViewHolder) convertView.getTag();
        }
        //设置内容
        // 获取当前项的数据
        Selection item = (Selection) getItem(position);
        // 展示数据
        if (item != null) {
            rediscoverViewHolder.nameView.setText(item.getTitle());
            rediscoverViewHolder.descriptionView.setText(item.getDetail());
            // The item's getCount value is passed to setImageResource, so it has to be a valid
            // drawable resource id.
            rediscoverViewHolder.iconView.setImageResource(item.getCount());
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class RediscoverViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public TextView descriptionView;
    }
}
