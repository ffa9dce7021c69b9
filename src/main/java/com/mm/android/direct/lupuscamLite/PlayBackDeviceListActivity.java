package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Chooses what to play back in two steps and returns both at once: a channel from
 * DeviceListActivity (single choice; "openChannels" are the channels already playing) and then a
 * day and time span from DateActivity ("picture" limits the span for picture search). RESULT_OK
 * carries channelId, channelNum, channelName, deviceName, year, month, day, startHour, startMinute,
 * endHour, endMinute; cancelling either step cancels the whole choice. It shows nothing itself.
 */
public class PlayBackDeviceListActivity extends Activity {
	private static final int CHOOSECHANNEL = 100;
	private static final int CHOOSEDATE = 101;
	private static final String KEY_CHANNEL = "channel";

	/** The channel step's result, kept until the date step ends. */
	private Bundle mChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mChannel = savedInstanceState.getBundle(KEY_CHANNEL);
			return;
		}
		Intent i = new Intent(this, DeviceListActivity.class);
		i.putExtra("type", "singleopen");
		i.putIntegerArrayListExtra("openChannels", getIntent().getIntegerArrayListExtra("openChannels"));
		startActivityForResult(i, CHOOSECHANNEL);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(KEY_CHANNEL, mChannel);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if (requestCode == CHOOSECHANNEL) {
			mChannel = data.getExtras();
			Intent i = new Intent(this, DateActivity.class);
			i.putExtra("picture", getIntent().getBooleanExtra("picture", false));
			startActivityForResult(i, CHOOSEDATE);
		} else if (requestCode == CHOOSEDATE) {
			Intent result = new Intent();
			result.putExtras(mChannel);
			result.putExtras(data.getExtras());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
