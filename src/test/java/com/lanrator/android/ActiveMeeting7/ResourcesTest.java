package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	/** The resource map of DESIGN.md: each layout and the ids R gives to its views. */
	static final String[][] LAYOUTS = {
		{"advance_setting", "layout_advance", "textServerPort", "editServerPort", "lay_RoomID", "textRoomID", "editRoomID",
			"radioGroupProtocol", "radioUDP", "radioTCP", "btn_ok"},
		{"layout_meetinglist", "login_meeting", "listMeeting", "btn_return"},
		{"layout_setting_about", "check_autologin_layout", "checkbox_autologin", "textview_appname", "textview_verion",
			"textview_updatetime", "button_update"},
		{"layout_setting_audio", "checkbox_AEC", "et_echotime", "tv_audio_compression_algorithm", "spin_audio_algorithm",
			"btn_audio_apply", "btn_audio_cancel"},
		{"layout_setting_camera", "tv_video_compact", "spin_video_compact", "tv_camara_fps", "spin_camara_fps", "tv_camara_size",
			"spin_camara_size", "tv_camara_quality", "spin_camara_quality", "tv_camara_flow", "spin_camara_flow",
			"spin_camara_hardware_expedite", "button_defult", "button_ok"},
		{"layout_update", "tv_verioncode", "tv_desciption", "btn_update", "btn_cancel"},
		{"list_meeting_item", "meeting_name", "meeting_status"},
		{"list_user_item", "userIcon", "userName", "imageDesk", "imageHand", "imageAudio", "imageVideo"},
		{"list_video_info_item", "item_checkbox", "item_name"},
		{"list_video_select", "listview_videoselect"},
		{"login", "editServerIP", "editLoginUserName", "editLoginPassword", "editLoginPasswordMeeting", "checkbox_savePwd",
			"checkbox_anonymous", "btnAdvance", "btnLogin", "btnCancel"},
		{"notification", "notification_image", "notification_text_tiele", "notification_text_content"},
		{"sendfile", "sender", "filename", "filesize", "button_receive", "button_refuse"},
		{"tab_setting", "tab1_icon", "tab1_tv"},
		{"view_bottom", "online_time", "meeting_name", "layChat", "tv_chat", "progressBar_volume_in", "progressBar_volume_out",
			"button_options"},
		{"view_chat_text", "web_chat", "edit_input", "btn_send"},
		{"view_layout_select", "checkBox_leftTop", "checkBox_leftCenter", "checkBox_leftBottom", "checkBox_right",
			"button_disScreen", "button_inScreen", "button_cancelScreen"},
		{"view_notepad", "edit_notepad", "btn_load", "btn_save", "btn_close"},
		{"view_setting", "tabhost", "layout_setting_camera", "layout_setting_audio", "layout_setting_about", "button_cancel",
			"spin_camara_fps", "checkbox_AEC", "button_update"},
		{"view_snapshot", "imageSnapshot", "button_snapshot_send", "button_snapshot_ewb", "button_snapshot_cancel"},
		{"view_toolbar", "checkUserList", "checkVideo", "checkSpeak", "checkHand", "button_userlist", "button_chat", "button_sound",
			"button_layout", "button_handup", "button_setting", "button_notepad", "button_snapshot", "button_exit"},
		{"view_user_list", "userList", "tvCount"},
		{"waiting", "progressBar1"},
		{"layout_main"},
	};

	@Test
	public void everyResourceHasItsPinAndEveryLayoutInflatesWithItsIds() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Resources res = context.getResources();
		// each resource that res/ defines under a name of R has R's number, and public.xml pins each one to R's number
		Map<String, Integer> defined = new HashMap<>();
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields()) {
				String name = type.getSimpleName() + "/" + f.getName();
				int id = res.getIdentifier(name, null, context.getPackageName());
				if (id != 0) {
					assertEquals("pin of " + name, f.getInt(null), id);
					defined.put(name, id);
				}
			}
		Matcher pin = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"/>")
				.matcher(Files.readString(Paths.get("src/main/res/values/public.xml")));
		int pins = 0;
		for (; pin.find(); pins++)
			assertEquals(pin.group(), (Integer) Integer.parseInt(pin.group(3), 16), defined.get(pin.group(1) + "/" + pin.group(2)));
		assertEquals(pins, defined.size());

		LayoutInflater inflater = LayoutInflater.from(context);
		int layouts = 0;
		for (String[] row : LAYOUTS) {
			View root = inflater.inflate(R.layout.class.getField(row[0]).getInt(null), null);
			for (int i = 1; i < row.length; i++)
				assertNotNull(row[0] + ": " + row[i], root.findViewById(R.id.class.getField(row[i]).getInt(null)));
			layouts++;
		}
		assertEquals("layouts in res/ and in the map", layouts, defined.keySet().stream().filter(n -> n.startsWith("layout/")).count());
	}
}
