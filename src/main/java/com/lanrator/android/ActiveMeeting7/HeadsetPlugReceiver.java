/*
 * On a headset plug broadcast, turns the speakerphone off when state is 1 and on when state is 0.
 * A missing state (-1) or any other value leaves it unchanged.
 */
package com.lanrator.android.ActiveMeeting7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int state = intent.getIntExtra("state", -1);
		if (state == 1)
			am.setSpeakerphoneOn(false);
		else if (state == 0)
			am.setSpeakerphoneOn(true);
	}
}
