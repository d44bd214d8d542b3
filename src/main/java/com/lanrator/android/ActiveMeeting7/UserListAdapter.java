/*
 * ListView adapter over UserList's live mUserList, indexed directly by position. Each row shows a
 * user-type icon, the nickname, and status icons for desktop, hand-up, voice and video. Rows are
 * reused when the list view hands one back.
 */
package com.lanrator.android.ActiveMeeting7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class UserListAdapter extends BaseAdapter {

	/**
	 * Indexed by userType, which must be 0..8.
	 */
	private static final int[] TYPE_ICONS = {
		R.drawable.user_type_student, R.drawable.user_type_teacher, R.drawable.user_type_assistant,
		R.drawable.user_type_aphone, R.drawable.user_type_apad, R.drawable.user_type_iphone,
		R.drawable.user_type_ipad, R.drawable.user_type_wphone, R.drawable.user_type_wpad
	};

	private LayoutInflater mInflater;
	private UserList mUserList;

	public UserListAdapter(Context context, UserList userList) {
		mInflater = LayoutInflater.from(context);
		mUserList = userList;
	}

	public int getCount() {
		return mUserList.mUserList.size();
	}

	public Object getItem(int position) {
		return mUserList.mUserList.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	/**
	 * Inactive bits show user_status_null, so a reused row never keeps an earlier user's icon.
	 */
	private static void setStatusIcon(View row, int id, boolean on, int icon) {
		((ImageView) row.findViewById(id)).setImageResource(on ? icon : R.drawable.user_status_null);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = mInflater.inflate(R.layout.list_user_item, parent, false);
		UserList.UserInfo user = mUserList.mUserList.get(position);
		((ImageView) row.findViewById(R.id.userIcon)).setImageResource(TYPE_ICONS[user.userType]);
		((TextView) row.findViewById(R.id.userName)).setText(user.nickName);
		setStatusIcon(row, R.id.imageDesk, (user.status & UserStatus.ST_DESKTOP) != 0, R.drawable.user_status_desk);
		setStatusIcon(row, R.id.imageHand, (user.status & UserStatus.ST_HANDUP) != 0, R.drawable.user_status_hand);
		setStatusIcon(row, R.id.imageAudio, (user.status & UserStatus.ST_VOICE) != 0, R.drawable.user_status_audio);
		// In admin mode the video icon follows the video-cast bit; otherwise it follows the
		// have-camera bit.
		int camera = UserStatus.bAdminMode ? UserStatus.ST_VIDEOCAST : UserStatus.ST_HAVE_CAMERA;
		int videoIcon = R.drawable.user_status_null;
		// isShowing takes priority; for example, status 0x01, not admin and not showing, gives
		// video_off.
		if (user.isShowing)
			videoIcon = R.drawable.user_status_video_on;
		else if ((user.status & camera) != 0)
			videoIcon = R.drawable.user_status_video_off;
		((ImageView) row.findViewById(R.id.imageVideo)).setImageResource(videoIcon);
		return row;
	}
}
