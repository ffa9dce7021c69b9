package com.mm.android.direct.lupuscamLite;

import com.mm.android.avnetsdk.protocolstack.entity.config.BlindDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.EventHandler;

/**
 * Edits the "BlindDetect" (video tamper) config of one channel: enable, sensitivity level and the
 * detect schedule, as MotionDetectConfigActivity does, without a detection area.
 */
public class BlindDetectConfigActivity extends MotionDetectConfigActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.blinddetect_config;
	}

	@Override
	protected int getTitleId() {
		return R.string.remote_type_video_detect_blind;
	}

	@Override
	protected int getChannelLabelId() {
		return R.id.blind_channel_label;
	}

	@Override
	protected int getEnableLayoutId() {
		return R.id.blind_enable_layout;
	}

	@Override
	protected String getConfigName() {
		return "BlindDetect";
	}

	@Override
	protected boolean hasTable(Object config) {
		BlindDetect blind = (BlindDetect) config;
		return blind != null && blind.tables != null && blind.tables.length > 0;
	}

	@Override
	protected boolean isEnable() {
		return ((BlindDetect) mConfig).tables[0].enable;
	}

	@Override
	protected void setEnable(boolean enable) {
		((BlindDetect) mConfig).tables[0].enable = enable;
	}

	@Override
	protected int getLevel() {
		return ((BlindDetect) mConfig).tables[0].level;
	}

	@Override
	protected void setLevel(int level) {
		((BlindDetect) mConfig).tables[0].level = level;
	}

	@Override
	protected EventHandler getEventHandler() {
		return ((BlindDetect) mConfig).tables[0].eventHandler;
	}

	@Override
	protected long[] getRegion() {
		return null;
	}
}
