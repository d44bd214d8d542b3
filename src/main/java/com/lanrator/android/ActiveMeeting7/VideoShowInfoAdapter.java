/*
 * Backs a list of video feeds with checkbox rows, each showing a feed's name and whether it is
 * showing, while row 0 stands for all of the feeds together.
 */
package com.lanrator.android.ActiveMeeting7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class VideoShowInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<UserList.VideoShowInfo> mList;

	public VideoShowInfoAdapter(Context context, List<UserList.VideoShowInfo> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The id is simply the position, so ids change when the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused and only its text and check state are rewritten.
		if (row == null)
			row = mInflater.inflate(R.layout.list_video_info_item, parent, false);
		UserList.VideoShowInfo info = mList.get(position);
		boolean checked = info.isShowing();
		if (position == 0) {	// 全部视频：各路都在显示时选中
			// Row 0 ignores its own flag. With [all, A showing, B hidden] it is unchecked; with
			// both A and B showing it is checked; a list holding only row 0 leaves it unchecked.
			checked = mList.size() > 1;
			for (int i = 1; i < mList.size(); i++)
				checked &= mList.get(i).isShowing();
		}
		((TextView) row.findViewById(R.id.item_name)).setText(info.getName());
		((CheckBox) row.findViewById(R.id.item_checkbox)).setChecked(checked);
		return row;
	}
}
