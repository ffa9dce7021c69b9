/*
 * Shows one of three tabs in the fragment container: recorded video playback, picture playback or
 * live preview. The start tab comes from the "msg" and "pushType" intent extras, and later changes
 * come from the tab buttons. prasePushMsg turns the push message into channel, date and
 * time-window arguments for the two playback fragments. The live fragment gets the raw message and
 * type instead. While the isRequest flag set through setRequest is true, every tab switch is
 * ignored, and the back button or back key finishes with result code 100.
 */
package com.mm.android.eventwatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.lupuscamLite.LivePreviewFragment;
import com.mm.android.direct.lupuscamLite.PlayBackActivity;
import com.mm.android.direct.lupuscamLite.PlaybackPicture;
import com.mm.android.direct.lupuscamLite.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PushEventsTabActivity extends FragmentActivity {

	private Button back;
    private Button videoTag;
    private Button  photoTag;
    private Button liveTag;
    /**
     * Null when the activity was started without a push message; the video and photo tabs then
     * never open.
     */
    private String pushMsg;
    private int pushType;
    /**
     * Set from outside through setRequest; the three show methods check it before doing anything.
     */
    private boolean isRequest;
    
    private RelativeLayout titleLayout;
    
    /**
     * Matches the clicked view by identity against the four buttons looked up in initTitle.
     */
    View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (back == v) {
				// Same result code as the back key in onKeyDown, so the caller sees one outcome
				// either way.
				PushEventsTabActivity.this.setResult(100);
				PushEventsTabActivity.this.finish();
			} else if (videoTag == v) {
				showVideoFragment();
			} else if (photoTag == v) {
				showPhotoFragment();
			} else if (liveTag == v) {
				showLiveFragment();
			}

		}
    	
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.setContentView(R.layout.events_watch);
		// initTitle must run first because every show method calls setSelected on the tag buttons,
		// which stay null until they are looked up.
		initTitle();
		showFragmentByType();
	}
	
	private void showFragmentByType() {
		Intent intent = this.getIntent();
		pushMsg = intent.getStringExtra("msg");
		if (pushMsg != null) {
			// 0: recorded video, 1: pictures, 2 and 3: live preview
			pushType = intent.getIntExtra("pushType", 2);
			switch (pushType) {
			case 0:
				showVideoFragment();
				break;
			case 1:
				showPhotoFragment();
				break;
			case 2:
				showLiveFragment();
				break;
			// Type 3 also opens live preview, but showLiveFragment passes 3 through unchanged
			// while every other type becomes 2.
			case 3:
				showLiveFragment();
				break;
			default:
				showLiveFragment();
				break;
			}
		} else {
			showLiveFragment();
		}

		
	}
    private void initTitle() {
    	titleLayout = (RelativeLayout) findViewById(R.id.push_top);
		back = (Button)findViewById(R.id.title_back);
		back.setBackgroundResource(R.drawable.title_btn_back);
	    videoTag = (Button)findViewById(R.id.tag_video);
	    photoTag = (Button)findViewById(R.id.tag_photo);
	    liveTag = (Button)findViewById(R.id.tag_live);
		back.setOnClickListener(onClickListener);
	    videoTag.setOnClickListener(onClickListener);
	    photoTag.setOnClickListener(onClickListener);
	    liveTag.setOnClickListener(onClickListener);
	}

	private void showVideoFragment(){
		// Without a message there is nothing to parse, so a tap on this tab has no effect.
		if (!isRequest && pushMsg != null) {
			videoTag.setSelected(true);
			photoTag.setSelected(false);
			liveTag.setSelected(false);
			Fragment fragment = new PlayBackActivity();
			Bundle bundle = prasePushMsg(pushMsg);
			fragment.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// replace removes whatever fragment is in the container, so only one tab's fragment
			// exists at a time.
			ft.replace(R.id.fragment_content, fragment);
			ft.commit();
		}
	}
	private void showPhotoFragment(){
		if (!isRequest && pushMsg != null) {
			videoTag.setSelected(false);
			photoTag.setSelected(true);
			liveTag.setSelected(false);
			Fragment fragment = new PlaybackPicture();
			Bundle bundle = prasePushMsg(pushMsg);
			fragment.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_content, fragment);
			ft.commit();
		}
	}
	private void showLiveFragment(){
		// Unlike the playback tabs, this one needs no push message, and "msg" may be put into the
		// bundle as null.
		if (!isRequest) {
			videoTag.setSelected(false);
			photoTag.setSelected(false);
			liveTag.setSelected(true);
			Fragment fragment = new LivePreviewFragment();
			Bundle bundle = new Bundle();
			bundle.putString("msg", pushMsg);
			// The field itself is overwritten: after starting on the video tab with type 0,
			// opening live sets pushType to 2 for all later calls.
			if (pushType != 3) {
				pushType = 2;
			}
			bundle.putInt("pushType", pushType);
			fragment.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_content, fragment);
			ft.commit();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // The title bar is hidden in landscape and shown again in any other orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	titleLayout.setVisibility(View.GONE);
        } else {
        	titleLayout.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		Log.d("fragement", "pushTabActivity onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK ){
			this.setResult(100);
			this.finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	// Message format: deviceName::deviceId::channelNum::?::yyyy-MM-dd HH:mm:ss
	private Bundle prasePushMsg(String msg) {
		// The fourth field of the split message is never read, and channelId stays -1 and
		// channelName null unless a channel is found.
		Calendar calendar;
		Bundle bundle = new Bundle();
		String deviceName = null;
		String strDevID = null;
		String strChnNum = null;
		String strDateTime = null;
		int channelId = -1;
		int channelNum = 0;
		String channelName = null;

		String[] pushMsg = msg.split("::");
		deviceName = pushMsg[0];
		strDevID = pushMsg[1];
		strChnNum = pushMsg[2];
		strDateTime = pushMsg[4];
		int mDeviceId = Integer.parseInt(strDevID);
		List<Channel> channelList = ChannelManager.instance().getChannelsByDid(mDeviceId);
		// The channel number is used as a position in the device's channel list, so channel 2
		// needs at least three channels.
		if (channelList.size() > Integer.parseInt(strChnNum)) {
			Channel channel = channelList.get(Integer.parseInt(strChnNum));
			if (channel != null) {
				channelId = channel.getId();
				channelName = channel.getName();
			}
		}
		bundle.putInt("channelId", channelId);
		try{
			channelNum = Integer.parseInt(strChnNum);
			bundle.putInt("channelNum", channelNum);
		} catch (Exception e){
			e.printStackTrace();
		}
		bundle.putString("channelName", channelName);
		bundle.putString("deviceName", deviceName);
		// Locale.US keeps the parsing of digits and separators independent of the device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date date = null;
		try {
			date = format.parse(strDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar = Calendar.getInstance();
		calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
    	// Working in seconds lets the window cross minute and hour boundaries: an alarm at
    	// 10:00:10 with a 30-second period gives 09:59:40 to 10:00:40.
    	long nAlarmSec = ProtocolDefine.getSeconds(new AV_Time(year, month, day, hour, minute, second, 0));
    	int mVideoTime;
    	mVideoTime = getPeriodTime();
    	long nPBStartSec = nAlarmSec - mVideoTime;
    	long nPBEndSec = nAlarmSec + mVideoTime;
    	AV_Time time1 = ProtocolDefine.getAV_Time(nPBStartSec);
    	AV_Time time2 = ProtocolDefine.getAV_Time(nPBEndSec);
    	
        // Year, month and day come from the alarm time itself, while start and end carry only
        // hour, minute and second.
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);
        bundle.putInt("startHour", time1.nHour);
        bundle.putInt("startMinute", time1.nMinute);
        bundle.putInt("startSecond", time1.nSecond);
        bundle.putInt("endHour", time2.nHour);
        bundle.putInt("endMinute", time2.nMinute);
        bundle.putInt("endSecond", time2.nSecond);
        // 1 is used when no device is found for the channel id, including the -1 case.
        int subType = 1;
        Device device = DeviceManager.instance().getDeviceByChannelID(channelId);
        if ( device != null){
          subType = device.getPlaybackType();    
        }
        bundle.putInt("subType", subType);
		return bundle;
	}
	// Seconds of playback before and after the alarm time
	private int getPeriodTime() {
		// Reads the "pushTime" index from "dss_config", defaulting to 1, which gives 30 seconds.
		// Indexes 0 to 4 map to 15, 30, 60, 120 and 300; any other value keeps 15.
		SharedPreferences reg = getSharedPreferences("dss_config", 0);
		int pushIndex = reg.getInt("pushTime", 1);
    	int mVideoTime = 15;
		switch (pushIndex) {
		case 0:
			mVideoTime = 15;
			break;
		case 1:
			mVideoTime = 30;
			break;
		case 2:
			mVideoTime = 60;
			break;
		case 3:
			mVideoTime = 120;
			break;
		case 4:
			mVideoTime = 300;
			break;
		default:
			break;
		}
		return mVideoTime;
	}
	public void setRequest(boolean isRequest) {
		// While true, all three show methods return without changing the tab.
		this.isRequest = isRequest;
	}
}
