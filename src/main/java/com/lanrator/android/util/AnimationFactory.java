/*
 * Builds new view animations: three demo effects (a fade, a fixed-pixel move and a spin about the
 * centre) and eight slide transitions. The slide offsets are fractions of the parent's size, so
 * 1.0 moves a view by the parent's full width or height whatever the screen. Each "in" slide
 * starts off-screen and ends at the view's laid-out position, and each "out" slide starts there
 * and ends off-screen. Every call returns a fresh instance, so a caller can add listeners or
 * change timing without touching animations handed out earlier.
 */
package com.lanrator.android.util;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {
	/**
	 * No duration or interpolator is set here, so the caller must set the timing before starting
	 * it.
	 */
	public static Animation anima_alpha(){
		return new AlphaAnimation(0.1f, 1.0f); //透明度以0.1为开始到1.0结束
	}
	public static Animation anima_translate(){
		// The offsets are absolute pixels measured from the view's own laid-out position, so they
		// do not scale with the screen or the parent.
		return new TranslateAnimation(30,-80,30,300); //坐标从原点（30,30）到 (-80,300) 横向是负数表示横向是往左下方向动画，纵向是正数表示纵向是往下方向动画
	}
	public static Animation anima_rotate(){
		// Turns 0 to 350 degrees about a pivot at half the view's own width and height, which is
		// its centre; it stops 10 degrees short of a full turn.
		return new RotateAnimation(0,350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	}
	
	/**
	 * Argument pairs are fromX, toX, fromY, toY, each relative to the parent; X runs from 1.0 (one
	 * parent width to the right) to 0 in 500 ms, and Y stays 0.
	 */
	public static Animation inFromRightAnimation() {
	    Animation inFromRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
	    0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    inFromRight.setDuration(500);
	    inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
	    return inFromRight;
	  }
	  /**
	   * Leaves leftward by one full parent width in 1000 ms, slowing toward the end; it runs twice
	   * as long as inFromRightAnimation.
	   */
	  public static Animation outToLeftAnimation() {
	    Animation outtoLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
	    -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    outtoLeft.setDuration(1000);
	    outtoLeft.setInterpolator(new DecelerateInterpolator());
	    return outtoLeft;
	  }
	  /**
	   * Mirror of inFromRightAnimation, entering from one parent width to the left, but it takes
	   * 1000 ms.
	   */
	  public static Animation inFromLeftAnimation() {
	    Animation inFromLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
	    0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    inFromLeft.setDuration(1000);
	    inFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
	    return inFromLeft;
	  }
	  /**
	   * Mirror of outToLeftAnimation, sliding one parent width to the right.
	   */
	  public static Animation outToRightAnimation() {
	    Animation outtoRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
	    +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f);
	    outtoRight.setDuration(1000);
	    outtoRight.setInterpolator(new DecelerateInterpolator());
	    return outtoRight;
	  }
	  
	  
	  /**
	   * Only fromY is non-zero: the view starts one parent height below its position and rises
	   * into place in 500 ms.
	   */
	  public static Animation inFromBottomAnimation() {
		    Animation inFromBottom = new TranslateAnimation(
		    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
		    0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
		    Animation.RELATIVE_TO_PARENT, 0.0f);
		    inFromBottom.setDuration(500);
		    inFromBottom.setInterpolator(new AccelerateDecelerateInterpolator());
		    return inFromBottom;
		  }
		  /**
		   * Y runs from 0 to -1.0, lifting the view one parent height up and off the top.
		   */
		  public static Animation outToTopAnimation() {
		    Animation outtoTop = new TranslateAnimation(
		    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
		    0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		    Animation.RELATIVE_TO_PARENT, -1.0f);
		    outtoTop.setDuration(500);
		    outtoTop.setInterpolator(new DecelerateInterpolator());
		    return outtoTop;
		  }
		  /**
		   * Enters from one parent height above in 100 ms, much faster than the other slides.
		   */
		  public static Animation inFromTopAnimation() {
		    Animation inFromTop = new TranslateAnimation(
		    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
		    0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		    Animation.RELATIVE_TO_PARENT, 0.0f);
		    inFromTop.setDuration(100);
		    inFromTop.setInterpolator(new AccelerateDecelerateInterpolator());
		    return inFromTop;
		  }
		  /**
		   * Y runs from 0 to +1.0, dropping the view one parent height down and out.
		   */
		  public static Animation outToBottomAnimation() {
		    Animation outtoBottom = new TranslateAnimation(
		    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
		    0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		    Animation.RELATIVE_TO_PARENT, +1.0f);
		    outtoBottom.setDuration(500);
		    outtoBottom.setInterpolator(new DecelerateInterpolator());
		    return outtoBottom;
		  }
}
