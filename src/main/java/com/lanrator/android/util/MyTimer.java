/*
 * Shows elapsed seconds as hh:mm:ss in a TextView. A daemon Timer thread runs mTask every second,
 * and mTask posts a message to a Handler. The Handler increments onLine and sets the text on the
 * thread that created this view. start() cancels any earlier Timer and resets the count; stop()
 * cancels it and leaves the last text showing.
 */
package com.lanrator.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MyTimer extends TextView {

	private long 					onLine = 0;
	private Handler 				mHandler = null;
	Calendar      					mCalendar;
	TimerTask   					mTask;
	Timer       					mTimer;
	
	public MyTimer(Context context) {
		super(context);
		initClock();
	}
	
	public MyTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initClock();
	}
	
	private void initClock() {
		if(mCalendar == null){
			mCalendar = Calendar.getInstance();
		}
		// The Handler binds to the creating thread's Looper, so the text updates run on that
		// thread.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					onLine++;
	                // For example, 3725 seconds gives 1 hour, 125/60=2 minutes and 5 seconds,
	                // shown as 01:02:05.
	                long hh = onLine/60/60;    // 获得小时数
	                long mm = onLine % 3600/ 60;// 获得 分钟数
	                long ss = onLine % 60; // 获得 秒数
					String clock = String.format("%02d:%02d:%02d", hh,mm,ss);
					MyTimer.this.setText(clock);
				    MyTimer.this.postInvalidate();
					break;
				default:	
					break;
				}
				super.handleMessage(msg);
			}
		};

		mTask = new TimerTask(){
			public void run(){
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		};   
	}
	
	public void start()
	{
		// Cancels any earlier Timer first, so repeated start() calls never leave two timers
		// ticking.
		stop();
		onLine=0;
		// Queues one tick at once, so the display reads 00:00:01 straight away and then gains one
		// each second.
		mTask.run();
		// Each start ticks on a new daemon Timer, 1 s on; stop() ends it with its thread.
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask(){
			public void run(){
				mTask.run();
			}
		}, 1000,1000);
	}
	
	public void stop()
	{
		// onLine and the shown text are left as they are; mTimer is not cleared, so calling this
		// again just cancels the same Timer again.
		if(mTimer != null)
			mTimer.cancel();
	}
}
