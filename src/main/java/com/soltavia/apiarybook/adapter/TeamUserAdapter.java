package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.team.model.TeamUser;

import java.util.Arrays;
import java.util.List;

public class TeamUserAdapter extends ArrayAdapter<TeamUser> {
    private Context context;
    private int layoutId;
    /**
     * Each title array pairs by index with its value array. A code's index in the value list picks
     * the title shown.
     */
    private String[] roleTitles;
    private String[] roleValues;
    private String[] actionTitles;
    private String[] actionValues;
    private List<String> roleValueList;
    private List<String> actionValueList;

    public TeamUserAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        roleTitles = context.getResources().getStringArray(R.array.team_role_titles);
        roleValues = context.getResources().getStringArray(R.array.team_role_values);
        actionTitles = context.getResources().getStringArray(R.array.team_action_titles);
        actionValues = context.getResources().getStringArray(R.array.team_action_values);
        roleValueList = Arrays.asList(roleValues);
        actionValueList = Arrays.asList(actionValues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        TeamUserViewHolder teamUserViewHolder;
        // A new row caches all four text views. A reused row reads them back from its tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            teamUserViewHolder = new TeamUserViewHolder();
            teamUserViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_team_user_name);
            teamUserViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_team_user_description);
            teamUserViewHolder.actionView = (TextView) convertView.findViewById(R.id.item_team_user_action);
            teamUserViewHolder.messageView = (TextView) convertView.findViewById(R.id.item_team_user_message);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(teamUserViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            teamUserViewHolder = (TeamUserViewHolder) convertView.getTag();
        }
        // 获取当前项的数据
        TeamUser item = (TeamUser) getItem(position);
        // 展示数据
        if (item != null) {
            // The name line shows the user's description, not a name field.
            teamUserViewHolder.nameView.setText(item.getDescription());
            // The role has to be one of team_role_values. The index is used without a -1 check, so
            // an unknown role throws ArrayIndexOutOfBoundsException.
            int pos = roleValueList.indexOf(item.getTeamRole().getRole());
            String roleDescription = roleTitles[pos];
            teamUserViewHolder.descriptionView.setText(roleDescription);
            // The TeamUser is stored on both views so code that holds only the tapped view can get
            // it back with getTag. It is reset on each bind so reused rows point at the current
            // item.
            teamUserViewHolder.actionView.setTag(item);
            teamUserViewHolder.messageView.setTag(item);
            // No join code removes the action view and its space (GONE). Otherwise its label is
            // mapped from team_action_values, which needs the code to be present there for the
            // same indexing reason as the role.
            if(item.getJoinCode() == null) {
                teamUserViewHolder.actionView.setVisibility(View.GONE);
            } else {
                teamUserViewHolder.actionView.setVisibility(View.VISIBLE);
                pos = actionValueList.indexOf(item.getJoinCode());
                String actionDescription = actionTitles[pos];
                teamUserViewHolder.actionView.setText(actionDescription);
            }
            // Active users hide the message view, and inactive users show it. Both branches set
            // visibility so a reused row never keeps the last item's state.
            if(item.isActive()) {
                teamUserViewHolder.messageView.setVisibility(View.GONE);
            } else {
                teamUserViewHolder.messageView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class TeamUserViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView actionView;
        public TextView messageView;
    }
}
