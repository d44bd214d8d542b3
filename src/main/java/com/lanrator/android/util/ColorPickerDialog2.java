/*
 * Shows a title-less dialog holding a 3-row by 5-column grid of fixed colour swatches, drawn on a
 * background of the currently chosen colour. Pressing or dragging over a swatch makes that colour
 * the background, as a preview. Lifting the finger over a swatch passes the colour to an inner
 * listener, which forwards it to the caller's OnColorChangedListener and then dismisses the
 * dialog. Lifting over a gap leaves the dialog open. Touching outside the window cancels it
 * without a callback.
 */
package com.lanrator.android.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.lanrator.android.ActiveMeeting7.R;

public class ColorPickerDialog2 extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * The caller's listener; the inner listener built in onCreate forwards each confirmed colour
	 * to it.
	 */
	private OnColorChangedListener mListener;
	private int mInitialColor;

	private static class ColorPickerView extends View {
		private Paint mPaint;
		private int mColor;
		private OnColorChangedListener mListener;
		/**
		 * Holds 15 entries, exactly mRows*mCols, because onDraw reads every index nRow*mCols+nCol.
		 */
		private final int[] mColors; 
		
		/**
		 * Swatch size in raw pixels, used directly in the Rect coordinates without density
		 * scaling.
		 */
		private int mUW = 64;
		private int mUH = 64;//单元尺寸
		private int mRows = 3;
		private int mCols = 5;//行列
		/**
		 * Gap in pixels between swatches and between the outer swatches and the view's edges.
		 */
		private int mSpace = 5;//间距像素
		
		/**
		 * 颜色框构造
		 * @param c 父级窗口
		 * @param l 回调函数
		 * @param color 背景颜色
		 */
		ColorPickerView(Context c, OnColorChangedListener l, int color) {
			super(c);
			mListener = l;
			//初始化颜色对象集合
			mColors = new int[]{0xFFFFFF00,0xFF00FF00,0xFF00FFFF,
					0xFFFF00FF,0xFF0000FF,0xFFFF0000,
					0xFF000080,0xFF008080,0xFF008000,
					0xFF800080,0xFF800000,0xFF808000,
					0xFF808080,0xFFFFFFFF,0xFF000000};

			//创建画笔对象
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setStrokeWidth(1);
			
			//背景色
			mColor = color;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			//填充背景颜色
			canvas.drawColor(mColor);
			
			// Each cell leaves one mSpace gap before it. For row 1, column 2 the rect is left
			// 64*2+3*5=143, top 64+2*5=74, right 3*69=207, bottom 2*69=138, which gives a 64x64
			// swatch.
			for(int nRow = 0; nRow < mRows; nRow++){
				for(int nCol = 0; nCol < mCols; nCol++){
					//当前颜色 
					mPaint.setColor(mColors[nRow*mCols+nCol]);
					//保存颜色块矩形区域
					Rect rect = new Rect(mUW*nCol+(nCol+1)*mSpace,mUH*nRow+(nRow+1)*mSpace,(nCol+1)*(mUW+mSpace),(nRow+1)*(mUH+mSpace));
					//绘制矩形
					canvas.drawRect(rect, mPaint);
				}				
			}
		}
		
		/**
		 * Ignores the parent's measure specs: width is (64+5)*5+5=350 and height is (64+5)*3+5=212
		 * pixels.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			//因为间距，宽和高不是简单的乘法 不包括边垂的宽度，边垂由父窗口提供
			setMeasuredDimension((mUW+mSpace)*mCols+mSpace, (mUH+mSpace)*mRows+mSpace);
		}

		/**
		 * 查找当前点击区域的颜色索引，-1为未落在颜色区域 
		 * @param x 横坐标
		 * @param y 纵坐标
		 * @return	颜色索引
		 */
		private int findColorIndex(int x, int y){
			// Columns and rows are found separately, with strict bounds. A point in a gap, exactly
			// on a swatch edge, or outside the grid returns -1; for example x=143 misses column 2.
			int nX = -1, nY =-1;			
			for(int nCol = 0; nCol < mCols; nCol++){
				if(x > mUW*nCol+(nCol+1)*mSpace && x < (nCol+1)*(mUW+mSpace)){
					nX = nCol;
					break;
				}
			}
			for(int nRow = 0; nRow < mRows; nRow++){
				if(y > mUH*nRow+(nRow+1)*mSpace && y < (nRow+1)*(mUH+mSpace)){
					nY = nRow;
					break;
				}
			}			
			// For example, x=100 falls in column 1 (74 to 138) and y=100 falls in row 1, giving
			// index 1*5+1=6.
			if(nX < 0 || nY < 0)
				return -1;
			//计算索引
			return nY*mCols+nX;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			//获取坐标
			int x = (int) event.getX();
			int y = (int) event.getY(); 
			//查找索引
			int index = findColorIndex(x,y);
			// Any other action, such as a cancel, changes nothing but is still consumed.
			switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if(-1 != index){
					//按下或移动时改变当前颜色，并重画
					mColor = mColors[index];
					invalidate();
				}
				break;
			// Reports mColor as last set by a press or move, rather than reading mColors[index]
			// again.
			case MotionEvent.ACTION_UP:
				if(-1 != index){
					//如果是弹起事件，调用监听器
					mListener.colorChanged(mColor);
					invalidate();
				}				
				break;
			}
			//默认事件都捕获
			return true;			
		}
	}

	/**
	 * Only stores its arguments; the swatch view is built later, in onCreate.
	 */
	public ColorPickerDialog2(Context context,
			OnColorChangedListener listener,
			int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	/**
	 * 覆盖实现父类
	 * 窗口创建
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//创建监听器对象
		OnColorChangedListener l = new OnColorChangedListener() {
			// Wraps the caller's listener so that a confirmed colour also closes the dialog.
			public void colorChanged(int color) {
				//调用默认的监听器，由调用者决定如何改变颜色
				mListener.colorChanged(color);
				// Dismissed after the caller's callback returns, so the dialog is still showing
				// while that callback runs.
				dismiss();
			}
		};
		//设置窗口标题不可见
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置窗口大小
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//加载颜色块视图
		setContentView(new ColorPickerView(getContext(), l, mInitialColor));
		setTitle(getContext().getResources().getString(R.string.pickcolor));
		//set whether the dialog can be canceled when touched outside the window
		setCanceledOnTouchOutside(true);
	}
}
