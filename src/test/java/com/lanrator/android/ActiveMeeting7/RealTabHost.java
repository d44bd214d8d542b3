package com.lanrator.android.ActiveMeeting7;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host: Robolectric's TabHost stand-in calls the tab listener on every setCurrentTab, which loops
 * with SettingActivity's listener; this and RealTabHost.Spec keep the real TabHost (as on a device).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class Spec
	{
	}
}
