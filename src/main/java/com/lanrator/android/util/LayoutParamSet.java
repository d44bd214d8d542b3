/*
 * Works out, from a screen width and height, the pixel sizes of a meeting screen's regions, and
 * returns fresh layout parameters for each arrangement. These cover a normal layout (three stacked
 * video cells on the left beside a larger right-hand area, above a bottom bar) and two-, three-
 * and four-view splits. Most sizes are computed in the constructor, but a few methods read live
 * positions from views. FindInWhitchIndex maps a touch point to a cell number for the activity's
 * current layout state. getSufaceIndex then maps that cell to an entry of m_fenpinarray, whose
 * entries MoveInSufaceIndex can swap. border is static, so the most recently built instance sets
 * it for every user.
 */
package com.lanrator.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrator.android.ActiveMeeting7.ActiveMeeting7Activity;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class LayoutParamSet {

	public int 							width = 0;
	public int 							height = 0;
	public int 							width_top = 0;
	public int 							height_top = 0;
	public int 							width_bottom = 0;
	public int 							height_bottom = 0;
	public int 							width_top_left = 0;
	public int 							width_top_right = 0;
	/**
	 * The video cell height is the top area less three 3-px gaps, divided by three; the width
	 * keeps a 4:3 ratio.
	 */
	public int 							width_video = 0;
	public int 							height_video = 0;
	public int 							width_ewb = 0;
	public int 							height_ewb = 0;
	public int							width_two = 0;
	public int							height_two = 0;
	public int							width_four = 0;
	public int							height_four = 0;
	/**
	 * The three-screen sizes are private, so they are read only by the fpm_threelay methods and
	 * FindInWhitchIndex.
	 */
	private int 						width_three_left = 0;
	private int 						height_three_left = 0;
	private int 						width_three_right = 0;
	private int 						height_three_right = 0;
	/**
	 * Three percent of the height. Because it is static, constructing another instance changes it
	 * everywhere.
	 */
	public static int 					border = 0;
	
	/**
	 * Maps each cell number (the list position) to a surface entry; InitIndex fills it and
	 * getSufaceIndex reads it.
	 */
	public ArrayList<Integer> m_fenpinarray = new ArrayList<Integer>();
	
	ActiveMeeting7Activity mContext = null;
	
	/**
	 * cxt is cast to ActiveMeeting7Activity, so any other Context throws ClassCastException here.
	 */
	public LayoutParamSet(int w, int h, Context cxt)
	{
		mContext = (ActiveMeeting7Activity)cxt;
		width_bottom = w; 
		width = width_top = width_bottom = w;
		height = h;
		// All arithmetic is integer. For example, w=1280 and h=720 give border 21, height_bottom
		// 51, height_top 669, height_video 220, width_video 293, width_top_left 296 and
		// width_top_right 984.
		border = height * 3 / 100;
		height_bottom = h / 14;
		height_top = height-height_bottom;
		height_video = (height_top-9)/3;
		width_video = height_video * 4 / 3;
		width_top_left = width_video+3;
		width_top_right = width_top - width_top_left;
		// Width_ewb is chosen so that a 3-px left margin, the video column, a 3-px gap, the right
		// area and a 3-px right margin exactly fill width_top; with 1280x720 it is 978 by 666.
		height_ewb = height_top-3;
		width_ewb = width_top_right - 6;
		// With 1280x720: width_two and width_four are 639, height_two is 478 (4:3 less 1) and
		// height_four is 359. The three-screen left cell is 425 by 317, and the right cell is 852
		// by 634.
		width_two=width_four = w/2-1;
		height_two=width_two*3/4-1;
		height_four = h/2-1;
		width_three_left = w/3-1;
		height_three_left= width_three_left*3/4-1;
		width_three_right = w*2/3-1;
		height_three_right = height_three_left*2;
	}
	
	public FrameLayout.LayoutParams fpm_top()
	{
		return new FrameLayout.LayoutParams(width_top, height_top, Gravity.TOP);
	}
	
	public FrameLayout.LayoutParams fpm_bottom()
	{
		return new FrameLayout.LayoutParams(width_bottom, height_bottom, Gravity.BOTTOM);
	}
	
	public FrameLayout.LayoutParams fpm_top_left()
	{
		return new FrameLayout.LayoutParams(width_top_left, height_top, Gravity.LEFT);
	}
	
	public FrameLayout.LayoutParams fpm_top_right()
	{
		// Sized to the right-hand area with its 3-px top and right margins, not to the full
		// width_top_right.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_ewb, height_ewb, Gravity.RIGHT);
		flp.rightMargin = 3;
		flp.topMargin = 3;
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_match_parent()
	{
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}
	
	public FrameLayout.LayoutParams fpm_wrap_content()
	{
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
	}
	
	public FrameLayout.LayoutParams fpm_rightTop()
	{
		FrameLayout.LayoutParams Flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
		Flp.topMargin = border;
		Flp.rightMargin = border;
		return Flp;
	}
	
	/**
	 * 预览视图距顶层窗口的位置
	 */
	public FrameLayout.LayoutParams fpm_sexiangtoubmp() 
	{
		// Screen coordinates are used as margins, so the placement is right only where the parent
		// frame starts at the screen's top-left. The view is pinned just inside encodeView's
		// top-right corner.
		FrameLayout.LayoutParams Flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.LEFT);
		int location[] = new int[2];

		mContext.encodeView.getLocationOnScreen(location);

		int width = mContext.encodeView.getMeasuredWidth();

		Flp.topMargin = border + location[1];
		// Falls back to 43 px when the button has not been measured yet. For example, with
		// encodeView at (100,50), 400 px wide and border 21, the margins are top 71 and left
		// 100+400-21-43=436.
		int changeCameraWidth = ActiveMeeting7Activity.vidEncWnd.btnChangeCamara
				.getMeasuredWidth() <= 0 ? 43
				: ActiveMeeting7Activity.vidEncWnd.btnChangeCamara.getMeasuredWidth();

		Flp.leftMargin = location[0] + width - border
				- changeCameraWidth;

		return Flp;
	}

	/**
	 * 共享桌面会议主持以及参加人员视图的显示位置
	 */
	public FrameLayout.LayoutParams fpm_ChangeAdress(View v,View v1) {
		// Copies v1's current size and screen position so the new view overlays it; before layout,
		// getWidth and getHeight return 0.
		FrameLayout.LayoutParams Flp = new FrameLayout.LayoutParams(v1.getWidth(),
				v1.getHeight(), Gravity.TOP | Gravity.LEFT);
		int location[] = new int[2];

		v1.getLocationOnScreen(location);

		Flp.topMargin = location[1];
		Flp.leftMargin = location[0];
		return Flp;
	}
	
	public FrameLayout.LayoutParams fpm_rightTop_return() {
		FrameLayout.LayoutParams Flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT
						| Gravity.TOP);
		// Twice the inset of fpm_rightTop.
		Flp.topMargin = border*2;
		Flp.rightMargin = border*2;
		return Flp;
	}
	
	public FrameLayout.LayoutParams fpm_rightbottom()
	{
		// A square 1.5 times the bottom bar height; a 51-px bar gives 76 px.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(height_bottom*3/2, height_bottom*3/2, Gravity.RIGHT | Gravity.BOTTOM);
		lp.rightMargin=3;
		lp.bottomMargin=3;
		return lp;
	}
	
	public RelativeLayout.LayoutParams rpm_left_top()
	{
		RelativeLayout.LayoutParams rpm = new RelativeLayout.LayoutParams(width_video, height_video);
		rpm.leftMargin = 3;
		rpm.topMargin = 3;
		return rpm;
	}
	
	public RelativeLayout.LayoutParams rpm_left_center()
	{
		RelativeLayout.LayoutParams rpm = new RelativeLayout.LayoutParams(width_video, height_video);
		rpm.leftMargin = 3;
		// The three left cells sit at top 3, height_video+6 and height_video*2+9. With
		// height_video 220 that is 3, 226 and 449, and the last cell ends at 669, which is
		// height_top.
		rpm.topMargin = height_video+6;
		return rpm;
	}
	
	public RelativeLayout.LayoutParams rpm_left_bottom()
	{
		RelativeLayout.LayoutParams rpm = new RelativeLayout.LayoutParams(width_video, height_video);
		rpm.leftMargin = 3;
		rpm.topMargin = height_video*2+9;
		return rpm;
	}
	
	public RelativeLayout.LayoutParams rpm_right()
	{
		RelativeLayout.LayoutParams rpm = new RelativeLayout.LayoutParams(width_ewb, height_ewb);
		// Starts 3 px after the video column, which itself begins at leftMargin 3.
		rpm.leftMargin = width_video+6;
		rpm.topMargin = 3;
		return rpm;
	}
	
	public FrameLayout.LayoutParams fpm_video()
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_video, height_video);
		flp.topMargin = 3;
		flp.leftMargin = 3;
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_moving_video()
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_video/2, height_video/2,Gravity.TOP | Gravity.LEFT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_floating()
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_video, height_video,Gravity.TOP | Gravity.LEFT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_workSpace() 
	{
		// Uses the full width_top_right by height_top, not the smaller ewb size.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_top_right, height_top);
		flp.rightMargin = 3;
		flp.topMargin = 3;
		return flp;
	}
	
	
	public FrameLayout.LayoutParams fpm_twolay_left() 
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_two, height_two, Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_twolay_right()
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_two, height_two, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_minEncVideo() 
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(1, 1, Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		return flp;
	}

	
	public FrameLayout.LayoutParams fpm_threelay_left() 
	{
		// Uses height_three_right, twice a left cell's height, so one view spans the space of both
		// stacked left cells.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_three_left, height_three_right, Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_threelay_left_top()
	{
		FrameLayout.LayoutParams rpm = new FrameLayout.LayoutParams(width_three_left, height_three_left, Gravity.LEFT | Gravity.TOP);
		// Centres the pair of left cells vertically. With height 720 and a 317-px cell the margin
		// is (720-634)/2=43; the bottom cell takes the same bottomMargin, so the two meet at
		// y=360.
		rpm.topMargin = (height-height_three_left*2)/2;
		return rpm;
	}
	
	public FrameLayout.LayoutParams fpm_threelay_left_bottom()
	{
		FrameLayout.LayoutParams rpm = new FrameLayout.LayoutParams(width_three_left, height_three_left, Gravity.LEFT | Gravity.BOTTOM);
		rpm.bottomMargin = (height-height_three_left*2)/2;
		return rpm;
	}
	
	public FrameLayout.LayoutParams fpm_threelay_right()
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_three_right, height_three_right, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_fourlay_left()
	{
		// Half the width and the full height; fpm_fourlay_screen instead gives a quarter cell
		// without gravity.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_four, height, Gravity.LEFT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_fourlay_right()
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_four, height, Gravity.RIGHT);
		return flp;
	}
	
	public FrameLayout.LayoutParams fpm_fourlay_screen()
	{
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width_four, height_four);
		return flp;
	}
	
	public LinearLayout.LayoutParams lpm_match_parent()
	{
		LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		return lpm;
	}
	
    // 初始化画布布局顺序
	public void InitIndex(ArrayList<Integer> m_fenpinarray)
	{
		// Copies the elements, so later changes to the caller's list do not reach this one.
		this.m_fenpinarray.clear();
		for(int i=0; i<m_fenpinarray.size(); i++)
		{
			this.m_fenpinarray.add(m_fenpinarray.get(i));
		}
	}
	
	/**
	 * Swaps the entries at dex and imp; both must be valid positions, or the list throws
	 * IndexOutOfBoundsException.
	 */
	public void MoveInSufaceIndex(int dex, int imp)
	{
		int ntmp = m_fenpinarray.get(dex);
		m_fenpinarray.set(dex, m_fenpinarray.get(imp));
		m_fenpinarray.set(imp, ntmp);
	}
	
	// 根据布局状态返回坐标所在的画面序号，-1为不在任何画面内
	public int FindInWhitchIndex(int x, int y)
	{
		int result = -1;
		// The normal layout has three stacked video cells on the left (0 to 2) and area 3 on the
		// right. A point below the third cell, or below height_top, stays -1.
		if(mContext.mLayoutState == mContext.LS_NORMAL)
		{
			if(x < width_video)
			{
				if(y < height_video)
					result = 0;
				else if(y < height_video*2)
					result = 1;
				else if(y < height_video*3)
					result = 2;
			}
			else if(y < height_top)
				result = 3;
		}
		else if(mContext.mLayoutState == mContext.LS_EWBFULL)
			result = 0;
		else if(mContext.mLayoutState == mContext.LS_MYVIDFULL)
			result = 0;
		else if(mContext.mLayoutState == mContext.LS_DECVIDFULL2)
			result = 0;
		else if(mContext.mLayoutState == mContext.LS_DECVIDFULL)
			result = 0;
		else if(mContext.mLayoutState == mContext.LS_TWOSCREENS)
		{
			// A point exactly on x == width_two belongs to the right view, 1.
			if(x < width_two)
				result = 0;
			else
				result = 1;
		}
		else if(mContext.mLayoutState == mContext.LS_THREESCREENS)
		{
			// Any x beyond the left column is the right view, 2; x equal to width_three_left still
			// counts as left.
			if(x > width_three_left)
			{
				result = 2;
			}
			else
			{
				// The boundary is where the upper cell ends: top margin plus one cell, 43+317=360
				// in the 1280x720 example.
				if(y < (height-height_three_left*2)/2 + height_three_left)
					result = 0;
				else
					result = 1;
			}
		}
		else if(mContext.mLayoutState == mContext.LS_FOURSCREENS)
		{
			// Quadrants are numbered 0 top-left, 1 bottom-left, 2 top-right and 3 bottom-right.
			if(x<width_four)
			{
				if(y<height_four)
					result = 0;
				else
					result = 1;
			}
			else
			{
				if(y<height_four)
					result = 2;
				else
					result = 3;
			}
		}
		// Each full-screen state returns 0 for any point; a layout state matched by no branch
		// returns -1.
		return result;
	}
	
	public FrameLayout findInWhitch(int x, int y)
	{
		return null;
	}
	
	/**
	 * -1 passes through unchanged, and an index past the end of the list falls back to entry 0.
	 * For example, with [5,2,7], index 1 gives 2 and index 3 gives 5.
	 */
	public int getSufaceIndex(int index)
	{
		int gl = 0; 
		if(index != -1 )
		{
			gl = index + 1 > m_fenpinarray.size() ? 0 : index;
            return m_fenpinarray.get(gl);
		}
		return -1;
	}
}
