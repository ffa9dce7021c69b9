package com.mm.android.direct.lupuscamLite;

import com.mm.android.avnetsdk.protocolstack.entity.config.BlindDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetectOption;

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
	protected MotionDetectOption[] getTables(Object config) {
		return config == null ? null : ((BlindDetect) config).tables;
	}

	@Override
	protected long[] getRegion() {
		return null;
	}
}
