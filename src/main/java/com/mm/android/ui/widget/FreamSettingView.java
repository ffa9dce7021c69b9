/*
 * Binds three wheel pickers in a supplied layout to the first main-stream or extra-stream
 * EncodeOption of one Encode entry, so a user can pick resolution, frame rate and bit rate.
 * setData must run before any wheel moves, because the listeners read the ability, encodes and
 * bitRateList fields that it fills. A resolution or frame-rate change writes into the encode, asks
 * EncodeManger.getCapOption to refresh the ability for that choice, then calls setData again to
 * rebuild all three wheels. A bit-rate change only writes. getEncodes hands back the same edited
 * list, and showProgress and dismissProgress cover the wheels with a view that absorbs taps during
 * loading.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.protocolstack.entity.config.EncodeOption;
import com.mm.android.avnewnetsdk.entity.encodeconfig.ResolutionTransform;
import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.net.EncodeManger;
import com.mm.android.net.SimpleEncodeAbility;
import com.mm.android.ui.widget.wheel.ArrayWheelAdapter;
import com.mm.android.ui.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class FreamSettingView {
	/**
	 * progressBar
	 */
	private ProgressBar progressBar;
	/**
	 * 加载时覆盖在上层、拦截点击的view
	 */
	private View emptyView;
	/**
	 * 画面分辨率
	 */
	private WheelView wv_resolution;
	/**
	 * 分辨率对应的数据
	 */
	private ArrayWheelAdapter<String> adapter_resolution;
	/**
	 * 帧率
	 */
	private WheelView wv_freamRate;
	/**
	 * 帧率对应的数据
	 */
	private ArrayWheelAdapter<String> adapter_freamRate;
	/**
	 * 比特率
	 */
	private WheelView wv_bitRate;
	/**
	 * 比特率对应的数据
	 */
	private ArrayWheelAdapter<Integer> adapter_bitRate;
	private AV_HANDLE device;
	private View view;
	private SimpleEncodeAbility ability;
	private List<Encode> encodes;
	private int channelId;
	/**
	 * 0 selects mainFormat[0]; any other value selects extraFormat[0].
	 */
	private int subType;
	/**
	 * Position in encodes to edit: 0 whenever the device type string contains "NVR", otherwise the
	 * channel id.
	 */
	private int index;
	private int textSize;
	/**
	 * 0 when the device reports ispal, else 1; it is passed to ResolutionTransform for every
	 * name-to-size conversion.
	 */
	private int videoStandard;

	public FreamSettingView(Context context, AV_HANDLE device, int channelId,
			int subtye, View view) {
		this.device = device;
		this.subType = subtye;
		this.view = view;
		// Wheel text is a sixth of the stream_view_height dimension, e.g. 120 px gives 20 px text.
		textSize = context.getResources().getDimensionPixelOffset(
				R.dimen.stream_view_height) / 6;

		videoStandard = ((CDevice) device).getDevInfo().ispal ? // 视频制式
				0 : 1;
		this.channelId = channelId;
		index = ((CDevice) device).getDevInfo().szDevType.contains("NVR") ? 0
				: channelId;
		initView();
	}

	public void initView() {
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		wv_resolution = (WheelView) view.findViewById(R.id.wheel_resolution);
		wv_resolution.setTextSize(textSize);
		wv_resolution.setCyclic(true);
		wv_resolution.setChangeListener(new WheelView.ChangeListener() {

			@Override
			public void onChanged(int newValue) {
				// newValue indexes ability.resolutions directly, which works because setData
				// builds the wheel labels in the same order as that list.
				String resolution = ability.resolutions.get(newValue);

				int[] sizes = ResolutionTransform.GetWidthHeight(resolution,
						videoStandard);
				EncodeOption encodeOption;
				if (subType == 0) {
					encodeOption = encodes.get(index).mainFormat[0];
				} else {
					encodeOption = encodes.get(index).extraFormat[0];
				}
				encodeOption.VideoWidth = sizes[0];
				encodeOption.VideoHeight = sizes[1];

				// The refresh may change the ability lists, so the wheels are rebuilt only when it
				// succeeds and resolutions is non-empty; otherwise the old wheel contents stay.
				boolean nRet = EncodeManger.getCapOption(device, channelId,
						subType, encodes, ability);
				if (nRet && ability.resolutions.size() != 0
						&& ability.resolutions.size() != 0) {
					setData(ability, encodes, index);
				}
			}
		});

		wv_freamRate = (WheelView) view.findViewById(R.id.wheel_fream_rate);
		wv_freamRate.setTextSize(textSize);
		wv_freamRate.setCyclic(true);
		wv_freamRate.setChangeListener(new WheelView.ChangeListener() {

			@Override
			public void onChanged(int newValue) {
				int freamRate = Integer
						.valueOf(ability.freamRate.get(newValue));

				EncodeOption encodeOption;
				if (subType == 0) {
					encodeOption = encodes.get(index).mainFormat[0];
				} else {
					encodeOption = encodes.get(index).extraFormat[0];
				}
				encodeOption.VideoFPS = freamRate;
				// The GOP is set to twice the frame rate, e.g. 25 fps gives a GOP of 50.
				encodeOption.VideoGOP = freamRate * 2;

				boolean nRet = EncodeManger.getCapOption(device, channelId,
						subType, encodes, ability);
				if (nRet && ability.resolutions.size() != 0
						&& ability.resolutions.size() != 0) {
					setData(ability, encodes, index);
				}
			}
		});

		wv_bitRate = (WheelView) view.findViewById(R.id.wheel_bit_rate);
		wv_bitRate.setTextSize(textSize);
		wv_bitRate.setCyclic(true);
		wv_bitRate.setChangeListener(new WheelView.ChangeListener() {

			@Override
			public void onChanged(int newValue) {
				// Reads the list that setData built, not ability; no capability refresh follows,
				// so the other wheels keep their items.
				int bitRate = bitRateList.get(newValue);

				if (subType == 0) {
					encodes.get(index).mainFormat[0].VideoBitRate = bitRate;
				} else {
					encodes.get(index).extraFormat[0].VideoBitRate = bitRate;
				}
			}
		});

		emptyView = view.findViewById(R.id.empty_view);
	}

	/**
	 * Retargets device, channel and stream type without reloading; the wheels keep showing the old
	 * data until setData is called.
	 */
	public void setExData(AV_HANDLE device, int channelId, int subType) {
		this.device = device;
		index = ((CDevice) device).getDevInfo().szDevType.contains("NVR") ? 0
				: channelId;
		this.channelId = channelId;
		this.subType = subType;
	}

	public void setData(SimpleEncodeAbility ability, List<Encode> encodes,
			int index) {
		// Only this parameter gets the NVR rule; the index field is left as it was, and the
		// listeners keep using the field.
		index = ((CDevice) device).getDevInfo().szDevType.contains("NVR") ? 0
				: index;
		this.ability = ability;
		this.encodes = encodes;

		// 配置像素列表
		List<String> ratesList = new ArrayList<String>();
		for (int i = 0; i < ability.resolutions.size(); i++) {
			String res = ability.resolutions.get(i);
			// The short names "720" and "1080" are rewritten in place to "720P" and "1080P" in
			// ability.resolutions, so later lookups and the listener see the suffixed names.
			if (res.equals("720")) {
				res = "720P";
				ability.resolutions.remove(i);
				ability.resolutions.add(i, res);
			} else if (res.equals("1080")) {
				res = "1080P";
				ability.resolutions.remove(i);
				ability.resolutions.add(i, res);
			}
			res = ability.resolutions.get(i);
			int[] sizes = ResolutionTransform.GetWidthHeight(res,
					videoStandard);
			// The wheel shows pixel sizes as width*height while ability.resolutions keeps the
			// names, and both lists share indices.
			res = sizes[0] + "*" + sizes[1];

			ratesList.add(res);
		}

		adapter_resolution = new ArrayWheelAdapter<String>(ratesList);
		wv_resolution.setAdapter(adapter_resolution);
		int videoW, videoH;
		if (subType == 0) {
			videoW = encodes.get(index).mainFormat[0].VideoWidth;
			videoH = encodes.get(index).mainFormat[0].VideoHeight;
		} else {
			videoW = encodes.get(index).extraFormat[0].VideoWidth;
			videoH = encodes.get(index).extraFormat[0].VideoHeight;
		}
		// The current encode size is turned back into a name and matched against
		// ability.resolutions; if it is absent, the first item is selected when the list is
		// non-empty.
		String resolution = ResolutionTransform.getImageSizeStr(videoW, videoH);
		boolean bResolutionFind = false;
		for (int i = 0; i < ability.resolutions.size(); ++i) {
			if (resolution.equals(ability.resolutions.get(i))) {
				bResolutionFind = true;
				wv_resolution.setCurrentItem(i);
				break;
			}
		}

		if (!bResolutionFind && ability.resolutions.size() > 0) {
			wv_resolution.setCurrentItem(0);
		}

		// 配置帧率列表
		adapter_freamRate = new ArrayWheelAdapter<String>(ability.freamRate);
		wv_freamRate.setAdapter(adapter_freamRate);
		String freamRate;

		if (subType == 0) {
			// Frame rates are held as strings in ability.freamRate, so the current FPS is compared
			// as text.
			freamRate = String.valueOf(encodes.get(index).mainFormat[0].VideoFPS);
		} else {
			freamRate = String
					.valueOf(encodes.get(index).extraFormat[0].VideoFPS);
		}

		boolean bFreamFind = false;
		for (int i = 0; i < ability.freamRate.size(); ++i) {
			if (freamRate.equals(ability.freamRate.get(i))) {
				bFreamFind = true;
				wv_freamRate.setCurrentItem(i);
				break;
			}
		}

		if (!bFreamFind && ability.freamRate.size() > 0) {
			wv_freamRate.setCurrentItem(0);
		}

		// 配置比特率列表
		bitRateList = getBitRateList(ability.minBitRate, ability.maxBitRate);
		adapter_bitRate = new ArrayWheelAdapter<Integer>(bitRateList);
		wv_bitRate.setAdapter(adapter_bitRate);
		int bitRate;
		if (subType == 0) {
			bitRate = encodes.get(index).mainFormat[0].VideoBitRate;
		} else {
			bitRate = encodes.get(index).extraFormat[0].VideoBitRate;
		}

		boolean bBitRateFind = false;
		for (int i = 0; i < bitRateList.size(); ++i) {
			// The Integer is unboxed here, so values compare by number.
			if (bitRate == bitRateList.get(i)) {
				bBitRateFind = true;
				wv_bitRate.setCurrentItem(i);
				break;
			}
		}

		if (!bBitRateFind && bitRateList.size() > 0) {
			wv_bitRate.setCurrentItem(0);
		}
	}

	public List<Encode> getEncodes() {
		return encodes;
	}

	public void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			// The empty view is raised above the wheels and given a click listener that does
			// nothing, so taps land on it instead of the wheels while loading; only progressBar is
			// null-checked.
			emptyView.bringToFront();
			emptyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// do nothing
				}
			});
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	public void dismissProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	}

	// 比特率列表
	private List<Integer> bitRateList;

	/**
	 * Keeps the entries of EncodeManger.BITRATE that lie within min and max inclusive, in table
	 * order; e.g. entries 512, 1024 and 2048 with min 600 and max 2048 give [1024, 2048]. An empty
	 * result means setData selects no item.
	 */
	private List<Integer> getBitRateList(int min, int max) {
		List<Integer> list = new ArrayList<Integer>();

		int[] bitRates = EncodeManger.BITRATE;
		for (int i = 0; i < bitRates.length; ++i) {
			if (bitRates[i] >= min && bitRates[i] <= max) {
				list.add(bitRates[i]);
			}
		}

		return list;
	}
}
