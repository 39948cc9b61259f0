/*
 * Shows FinancialEntry items as rows whose first line is the entry type's display title followed
 * by the amount, with the entry date on the second line. The type code is matched against
 * financial_type_values, and the title at the same index in financial_type_titles is shown. Rows
 * are reused via a FinancialViewHolder tag, and the Context has to be an Activity so the layout
 * can be inflated.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.FinancialEntry;

import java.util.Arrays;
import java.util.List;

public class FinancialAdapter extends ArrayAdapter<FinancialEntry> {
    private Context context;
    private int layoutId;
    /**
     * titles and values are parallel: index i of titles is the label for stored value i.
     */
    private String[] titles;
    private String[] values;
    private List<String> valueList;

    public FinancialAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        titles = context.getResources().getStringArray(R.array.financial_type_titles);
        values = context.getResources().getStringArray(R.array.financial_type_values);
        // This list view over values exists only so indexOf can locate a type code.
        valueList = Arrays.asList(values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        FinancialViewHolder financialViewHolder;
        // A new row is inflated once and its two text views are cached in the holder. Later binds
        // reuse them from the tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            financialViewHolder = new FinancialViewHolder();
            financialViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_financial_name);
            financialViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_financial_description);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(financialViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            financialViewHolder = (FinancialViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        FinancialEntry item = (FinancialEntry) getItem(position);
        // 展示数据
        if (item != null) {
            // For example, a type at index 1 with title "Income" and amount "30" shows "Income
            // 30". An unmatched type shows just "30".
            int pos = valueList.indexOf(item.getType());
            String name = "";
            if(pos != -1) {
                String type_title = titles[pos];
                name = type_title + " ";
            }
            String amount = item.getAmount();
            name = name + amount;
            financialViewHolder.nameView.setText(name);
            // The date string is shown as returned, without formatting.
            financialViewHolder.descriptionView.setText(item.getFinancialDate());
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class FinancialViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
