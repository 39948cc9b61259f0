/*
 * Shows Team items as rows with the team name and its description. getView inflates the row layout
 * only when no reused row is given and otherwise takes the TeamViewHolder kept as the view's tag.
 * The Context passed in has to be an Activity, since inflation uses its layout inflater.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.team.model.Team;

/**
 * Shows TeamUser items as rows with the member's description, a role title, an optional action
 * label and a message view. Role and join codes are turned into display titles through parallel
 * resource arrays read in the constructor. getView reuses rows via a TeamUserViewHolder tag and
 * attaches the item to the action and message views. The Context must be an Activity for
 * inflation.
 */
public class TeamAdapter extends ArrayAdapter<Team> {
    private Context context;
    private int layoutId;

    /**
     * The adapter holds no items at first. Callers add them with the inherited ArrayAdapter
     * methods.
     */
    public TeamAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        TeamViewHolder teamViewHolder;
        // The holder caches the two text views so later binds can skip findViewById.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            teamViewHolder = new TeamViewHolder();
            teamViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_team_name);
            teamViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_team_description);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(teamViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            teamViewHolder = (TeamViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        Team item = (Team) getItem(position);
        // 展示数据
        if (item != null) {
            teamViewHolder.nameView.setText(item.getName());
            teamViewHolder.descriptionView.setText(item.getDescription());
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class TeamViewHolder {
        public TextView nameView;
        public TextView descriptionView;
    }
}
