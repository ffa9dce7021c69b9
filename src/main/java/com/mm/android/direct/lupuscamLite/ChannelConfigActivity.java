/*
 * Lets the user view and edit the name and video encode settings of one channel on a remote
 * device, talking to it through AVNewNetSDK. onCreate builds the widgets, then a worker thread
 * logs in, sets up the channel list and loads channel 0. getEncodeInfoByChannel keeps the fetched
 * settings (mEncodes, mEncodeCaps) apart from a deep-copied working set (mTmpEncodes,
 * mTmpEncodeCaps). insertView fills the spinners from one of the two sets, and the spinner
 * listeners write the user's choices into the working set, recompute its capabilities and redraw.
 * Save validates the form, copies it into the working set and sends the title and then the encode
 * config on a worker thread. Disconnect notices from the SDK callback or a broadcast are
 * coordinated under mStateFlg with the pause/resume state.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.company.NetSDK.AV_CFG_ChannelName;
import com.company.NetSDK.CFG_AUDIO_ENCODE_FORMAT;
import com.company.NetSDK.CFG_COLOR_INFO;
import com.company.NetSDK.CFG_COVER_INFO;
import com.company.NetSDK.CFG_ENCODE_INFO;
import com.company.NetSDK.CFG_OSD_INFO;
import com.company.NetSDK.CFG_RECT;
import com.company.NetSDK.CFG_RGBA;
import com.company.NetSDK.CFG_VIDEOENC_OPT;
import com.company.NetSDK.CFG_VIDEO_COVER;
import com.company.NetSDK.CFG_VIDEO_FORMAT;
import com.company.NetSDK.FinalVar;
import com.mm.android.avnewnetsdk.entity.encodeconfig.ResolutionTransform;
import com.mm.android.avnewnetsdk.AVNewNetSDK;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapOption;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapabilities;
import com.mm.android.avnewnetsdk.entity.encodeconfig.VideoStandar;
import com.mm.android.avnewnetsdk.param.AV_IN_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_GetNewDevConfig;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnewnetsdk.param.AV_IN_SetNewDevConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetNewDevConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnewnetsdk.param.AV_OUT_SetNewDevConfig;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.net.EncodeManger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Worker threads and SDK callbacks share these fields with the UI thread; widget updates from a
 * worker are posted through mHandler, while plain data fields such as mEncodes are assigned
 * directly from the threads.
 */
public class ChannelConfigActivity extends MyActivity {

	/**
	 * Handle returned by AV_Login and passed to every SDK call; 0 means login failed or was
	 * dropped by onDiscont while paused, and onDestroy logs out only when it is non-zero.
	 */
	private long							mLoginHandle;
	/**
	 * Backs mChannelAdapter; starts with one "01" label from getViewElement and is rebuilt on the
	 * UI thread by initData when there is more than one channel.
	 */
	private ArrayList<String>				mChannelList		= new ArrayList<String>();
	private ArrayList<String>				mResolutionList		= new ArrayList<String>();
	/**
	 * One name per loaded channel, sized to the capped channel count in initData; entries are
	 * replaced by the device title on load and by every keystroke in mNameText.
	 */
	private String[]						mChannelNames;
	private EditText						mNameText;
	private TextView						mVideSubView;
	private Spinner							mSpinnerEncodeMode;
	/**
	 * Backs the frame-rate spinner; position p holds rate p + 1, so channgeFrame and saveConfig
	 * turn a position back into a rate with a plain list lookup.
	 */
	private ArrayList<Integer>				mFrameList			= new ArrayList<Integer>();
	/**
	 * Encode-mode spinner entries: first the compression types in capability order, then H.264
	 * profile labels; getCompressionType depends on this order.
	 */
	private ArrayList<String>				mEncodeList			= new ArrayList<String>();
	private ArrayAdapter<?>					mEncodeModeAdapter;
	private ImageView						mVideo;
	private ImageView						mAudio;
	private Spinner							mSpinnerChannel;
	private ArrayAdapter<?>					mChannelAdapter;
	private Spinner							mSpinnerResolution;
	private ArrayAdapter<?>					mResolutionAdapter;
	private EditText						mBitRateText;
	private Spinner							mSpinnerFrameRate;
	private ArrayAdapter<?>					mFrameRateAdapter;
	private Spinner							mSpinnerImgQuality;
	private Spinner							mSpinnerBitRateType;
	private TextView						mVideoMainView;

	/**
	 * True while the sub stream (stuExtraStream[0]) is being edited, false for the main stream
	 * (stuMainStream[0]); every read and write of stream fields branches on it.
	 */
	private boolean							mIsVideSub			= true;
	private Activity						mActivity;
	/**
	 * Set by the save button so a second press is ignored while a save runs; dismissDialog clears
	 * it.
	 */
	private boolean							mIsDialogShow		= false;

	/**
	 * mEncodes and mEncodeCaps hold the settings as fetched (or as last saved successfully); the
	 * mTmp pair is the working copy that edits go into and that save sends. mDSPCaps is the raw
	 * capability object from the device, passed back on each capability recompute.
	 */
	private EncodeCapabilities				mEncodeCaps;
	private CFG_ENCODE_INFO					mEncodes;
	private Object							mDSPCaps;
	private EncodeCapabilities				mTmpEncodeCaps;
	private CFG_ENCODE_INFO					mTmpEncodes;

	private ProgressDialog					mProgressDialog;
	private TableRow						mTableRow;
	private Device							mLocalDevice;

	private Broadcast						mBroadcast;
	private View							mImgQualityRow;
	/**
	 * True when the displayed stream uses MJPEG; the bit-rate type is then pinned to its first
	 * entry and its row will not open.
	 */
	private boolean							mIsMjpg				= false;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted here run
	 * on the UI thread.
	 */
	private Handler							mHandler			= new Handler();

	/**
	 * mCurPosition is the channel index handed to insertView and the change handlers; mCurChannel
	 * is the index used for the name list and for saving. Both start at channel 0, which initData
	 * loads first.
	 */
	private int								mCurPosition		= 0;
	private int								mCurChannel			= 0;
	/**
	 * Passed into each VideoStandar and read back after every capability call, because the SDK may
	 * rewrite it; resolution conversions use this value.
	 */
	private int								mVideoStandard		= 0;
	/**
	 * Bit-rate limits of the current capability option, set by insertView; used to clamp the shown
	 * bit rate and to validate input.
	 */
	private int								mMinBitRate			= 0;
	private int								mMaxBitRate			= 0;
	/**
	 * Set when a disconnect arrives while the activity is paused; onResume then shows the
	 * disconnect dialog.
	 */
	private boolean							mDisconnect			= false;

	private enum ActivityState {
		Pause, Resume
	};

	private ActivityState	mState;
	/**
	 * Lock object for mState and mDisconnect, which lifecycle callbacks, the SDK disconnect
	 * callback and the broadcast receiver all touch.
	 */
	private byte[]			mStateFlg	= new byte[1];

	/**
	 * Sets up the screen, registers for "disconnect" broadcasts, shows a blocking progress dialog
	 * and starts the load on a worker thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_config);
		mActivity = this;
		// The id extra defaults to -1 when absent; getLocalDevice must run before getViewElement,
		// which reads the device name for the title.
		int id = getIntent().getIntExtra("id", -1);
		getLocalDevice(id);
		getViewElement();
		IntentFilter filter = new IntentFilter();
		filter.addAction("disconnect");
		mBroadcast = new Broadcast();
		registerReceiver(mBroadcast, filter);

		// Not cancelable so the form cannot be used before data arrives; getEncodeInfoByChannel or
		// initData dismisses it.
		mProgressDialog = ProgressDialog.show(
				ChannelConfigActivity.this,
				getString(R.string.common_msg_wait),
				getString(R.string.common_msg_get_cfg));
		mProgressDialog.setCancelable(false);

		// Login and config reads are blocking network calls, so they run off the main thread.
		new Thread() {
			public void run() {
				initData();
			}
		}.start();
	}

	protected void onPause() {
		// Recorded under the lock so onDiscont and the receiver see a consistent pause state.
		synchronized (mStateFlg) {
			mState = ActivityState.Pause;
		}
		super.onPause();
	}

	protected void onResume() {
		synchronized (mStateFlg) {
			mState = ActivityState.Resume;
			// Shows a disconnect that arrived while paused; confirming that dialog finishes the
			// activity.
			if (mDisconnect) {
				showMyDialog(R.string.dev_state_disconnected);
			}
		}
		super.onResume();
	}

	/**
	 * find the local device by ID
	 * 
	 * @param id
	 */
	private void getLocalDevice(int id) {
		// Looks the device up in DeviceManager by the id extra.
		mLocalDevice = DeviceManager.instance().getDeviceByID(id);
	}

	/**
	 * Called from both worker threads and the UI thread; nulling the field lets a later check see
	 * that no dialog is up, and clearing mIsDialogShow re-enables the save button.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mIsDialogShow = false;
	}

	/**
	 * Callable from any thread: it posts to the UI thread, skips the dialog once the activity is
	 * finishing, and its confirm button closes the progress dialog and leaves through exit.
	 */
	private void showMyDialog(final int stringId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					try {
						new AlertDialog.Builder(mActivity)
								.setTitle(R.string.common_msg_title)
								.setMessage(stringId)
								.setCancelable(false)
								.setPositiveButton(
										R.string.common_confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dismissDialog();
												exit();
											}

										}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	};

	/**
	 * Runs on the worker thread started in onCreate: logs in, works out how many channels to show,
	 * fills the channel spinner and loads channel 0.
	 */
	private void initData() {
		login(mLocalDevice);

		String[] channelNameAll = TeleConfigListActivity.mChannelNames;
		// Channel count is the analogChnNum extra, defaulting to and capped at the length of
		// TeleConfigListActivity.mChannelNames; for example an extra of 8 with 4 names gives 4
		// channels.
		int analogChannel = getIntent().getIntExtra("analogChnNum",
				channelNameAll.length);
		analogChannel = Math.min(analogChannel, channelNameAll.length);
		// With no channels the dialog is closed and the form keeps its placeholder content;
		// nothing is fetched.
		if (analogChannel == 0) {
			dismissDialog();
			return;
		}
		mChannelNames = new String[analogChannel];
		for (int i = 0; i < analogChannel; i++) {
			mChannelNames[i] = TeleConfigListActivity.mChannelNames[i];
		}

		// A single channel hides the channel row; otherwise the labels are rebuilt on the UI
		// thread because the adapter belongs to it.
		if (mChannelNames.length == 1) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mTableRow.setVisibility(View.GONE);
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int len = mChannelNames.length;
					mChannelList.clear();
					for (int i = 0; i < len; i++) {
						// Locale.US keeps the digits ASCII; %02d turns index 0 into " 01" and
						// index 11 into " 12".
						String chn = String.format(Locale.US, " %02d", i + 1);
						mChannelList.add(i, (getString(R.string.remote_chn_num)
								+ chn));
					}
					mChannelAdapter.notifyDataSetChanged();
				}
			});
		}

		// Channel 0 matches the channel spinner's initial selection, so the first load agrees with
		// the spinner.
		int channel = 0;
		getEncodeInfoByChannel(channel);
	}

	/**
	 * Logs in with the stored address and credentials and keeps the handle in mLoginHandle.
	 */
	private void login(Device disp) {
		// With no device record the timeout dialog is shown and mLoginHandle stays 0.
		if (disp == null) {
			showMyDialog(R.string.common_msg_connect_timeout);
			return;
		}
		AV_IN_Login in = new AV_IN_Login();

		in.deviceType = disp.getDeviceType();
		in.strDevIP = disp.getIp();
		// The port is stored as text; Integer.valueOf throws NumberFormatException if it is not a
		// number.
		in.nDevPort = Integer.valueOf(disp.getPort());
		in.strUsername = disp.getUserName();
		in.strPassword = disp.getPassWord();
		AV_OUT_Login out = new AV_OUT_Login();
		mLoginHandle = AVNewNetSDK.AV_Login(in, out);

		// A zero handle means the login failed; on success the device type reported by the device
		// is written back to the stored record.
		if (mLoginHandle == 0) {
			showMyDialog(R.string.common_msg_connect_timeout);
		} else {
			DeviceManager.instance().upDateDeviceType(in.deviceType,
					out.nDeviceType, disp.getId());
		}

		return;
	}
	
	/**
	 * Runs on a worker thread and makes two SDK reads, the channel title and then the channel
	 * config; if either fails it posts clesrView and returns, leaving the encode fields null.
	 */
	private void getEncodeInfoByChannel(final int channel) {
		// get channel name
		AV_IN_GetNewDevConfig inChannel = new AV_IN_GetNewDevConfig();
		// Reads the channel title command for the given channel into an AV_CFG_ChannelName.
		inChannel.nChannelID = channel;
		inChannel.nStrCommand = FinalVar.CFG_CMD_CHANNELTITLE;
		AV_OUT_GetNewDevConfig outChannel = new AV_OUT_GetNewDevConfig();
		outChannel.outData = new AV_CFG_ChannelName();
		boolean retChannel = AVNewNetSDK.AV_GetNewDevConfig(mLoginHandle, inChannel, outChannel);
		if (!retChannel) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					clesrView();
					dismissDialog();
				}
			});
			return;
		} else {
			// szName is a byte buffer decoded as UTF-8; trim also strips trailing NUL padding,
			// since it removes characters up to U+0020.
			byte[] me = ((AV_CFG_ChannelName)outChannel.outData).szName;
			String chnName = null;
			try {
				chnName = new String(me, "utf-8").trim();
				mChannelNames[channel] = chnName;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// get encodes
		AV_IN_GetChannelConfig in = new AV_IN_GetChannelConfig();
		AV_OUT_GetChannelConfig out = new AV_OUT_GetChannelConfig();
		in.nChannelID = channel;
		boolean ret = AVNewNetSDK.AV_GetChannelConfig(mLoginHandle, in, out);
		if (!ret) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					clesrView();
					dismissDialog();
				}
			});
			return;
		} else {
			// The fetched config is kept as is and a deep copy becomes the working set, so edits
			// never reach mEncodes until a save succeeds.
			mVideoStandard = out.nVideoStandard;
			mEncodes = out.nEncode;
			mTmpEncodes = copyEncode(mEncodes);
			mDSPCaps = out.nEncodeCaps;
			VideoStandar videoStandar = new VideoStandar(mVideoStandard);
			// The capabilities are computed twice so the fetched and working sets get separate
			// capability objects.
			mEncodeCaps = AVNewNetSDK.AV_GetEncodeCapabilities(mTmpEncodes, mDSPCaps,
					videoStandar);
			mTmpEncodeCaps = AVNewNetSDK.AV_GetEncodeCapabilities(mTmpEncodes, mDSPCaps,
							videoStandar);
			// The SDK may adjust the standard while computing capabilities, so the adjusted value
			// is kept.
			mVideoStandard = videoStandar.videoStandar;
			// isIgnoreFresh false makes insertView read the fetched set for a fresh channel.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					insertView(channel, false);
				}
			});

			// dismissDialog runs here on the worker thread, not through the handler.
			dismissDialog();
		}
	}

	/**
	 * Deep copy: new objects are built for each stream option, the cover, both OSD titles and the
	 * color, so changes to the copy do not affect the source. Scalar fields and szChnName are
	 * assigned directly.
	 */
	private CFG_ENCODE_INFO copyEncode(CFG_ENCODE_INFO encodes) {
		CFG_ENCODE_INFO encodes_temp = new CFG_ENCODE_INFO();
		encodes_temp.nChannelID = encodes.nChannelID;
		encodes_temp.szChnName = encodes.szChnName;
		encodes_temp.dwCoverAbilityMask = encodes.dwCoverAbilityMask;
		encodes_temp.dwCoverEnableMask = encodes.dwCoverEnableMask;
		encodes_temp.emAudioFormat = encodes.emAudioFormat;
		encodes_temp.nProtocolVer = encodes.nProtocolVer;
		// Copies indexes 0 to 2 of each stream array, so the source arrays need at least three
		// entries.
		for (int i = 0; i < 3; i++) {
			encodes_temp.stuExtraStream[i] = copyEncodeOPT(encodes.stuExtraStream[i]);
		}
		for (int i = 0; i < 3; i++) {
			encodes_temp.stuMainStream[i] = copyEncodeOPT(encodes.stuMainStream[i]);
		}
		for (int i = 0; i < 3; i++) {
			encodes_temp.stuSnapFormat[i] = copyEncodeOPT(encodes.stuSnapFormat[i]);

			encodes_temp.stuVideoCover = copyVideoCover(encodes.stuVideoCover);

			encodes_temp.stuChnTitle = copyOSD(encodes.stuChnTitle);
			encodes_temp.stuTimeTitle = copyOSD(encodes.stuTimeTitle);

			encodes_temp.stuVideoColor = copyColor(encodes.stuVideoColor);
		}

		return encodes_temp;
	}

	/**
	 * Copies the six color and gain fields into a new CFG_COLOR_INFO.
	 */
	private CFG_COLOR_INFO copyColor(CFG_COLOR_INFO stuVideoColor) {
		CFG_COLOR_INFO stuVideoColor_temp = new CFG_COLOR_INFO();
		stuVideoColor_temp.nBrightness = stuVideoColor.nBrightness;
		stuVideoColor_temp.nContrast = stuVideoColor.nContrast;
		stuVideoColor_temp.nSaturation = stuVideoColor.nSaturation;
		stuVideoColor_temp.nHue = stuVideoColor.nHue;
		stuVideoColor_temp.nGain = stuVideoColor.nGain;
		stuVideoColor_temp.bGainEn = stuVideoColor.bGainEn;
		return stuVideoColor_temp;
	}

	/**
	 * Copies the OSD flags and builds new color and rectangle objects through copyRGBA and
	 * copyRECT.
	 */
	private CFG_OSD_INFO copyOSD(CFG_OSD_INFO stuTimeTitle) {
		CFG_OSD_INFO stuTimeTitle_temp = new CFG_OSD_INFO();
		stuTimeTitle_temp.abShowEnable = stuTimeTitle.abShowEnable;
		stuTimeTitle_temp.bShowEnable = stuTimeTitle.bShowEnable;
		stuTimeTitle_temp.stuFrontColor = copyRGBA(stuTimeTitle.stuFrontColor);
		stuTimeTitle_temp.stuBackColor = copyRGBA(stuTimeTitle.stuBackColor);
		stuTimeTitle_temp.stuRect = copyRECT(stuTimeTitle.stuRect);
		return stuTimeTitle_temp;
	}

	/**
	 * Copies the block counts and all 16 cover block slots, so the source array needs at least 16
	 * entries.
	 */
	private CFG_VIDEO_COVER copyVideoCover(CFG_VIDEO_COVER stuVideoCover) {
		CFG_VIDEO_COVER stuVideoCover_temp = new CFG_VIDEO_COVER();
		stuVideoCover_temp.nTotalBlocks = stuVideoCover.nTotalBlocks;
		stuVideoCover_temp.nCurBlocks = stuVideoCover.nCurBlocks;
		for (int i = 0; i < 16; i++) {
			stuVideoCover_temp.stuCoverBlock[i] = copyCoverInfo(stuVideoCover.stuCoverBlock[i]);
		}
		return stuVideoCover_temp;
	}

	/**
	 * Copies the flags and values and builds a new rectangle and color for the block.
	 */
	private CFG_COVER_INFO copyCoverInfo(CFG_COVER_INFO cFG_COVER_INFO) {
		CFG_COVER_INFO cFG_COVER_INFO_temp = new CFG_COVER_INFO();
		cFG_COVER_INFO_temp.abBlockType = cFG_COVER_INFO.abBlockType;
		cFG_COVER_INFO_temp.abEncodeBlend = cFG_COVER_INFO.abEncodeBlend;
		cFG_COVER_INFO_temp.abPreviewBlend = cFG_COVER_INFO.abPreviewBlend;
		cFG_COVER_INFO_temp.nBlockType = cFG_COVER_INFO.nBlockType;
		cFG_COVER_INFO_temp.nEncodeBlend = cFG_COVER_INFO.nEncodeBlend;
		cFG_COVER_INFO_temp.nPreviewBlend = cFG_COVER_INFO.nPreviewBlend;
		cFG_COVER_INFO_temp.stuRect = copyRECT(cFG_COVER_INFO.stuRect);
		cFG_COVER_INFO_temp.stuColor = copyRGBA(cFG_COVER_INFO.stuColor);
		return cFG_COVER_INFO_temp;
	}

	/**
	 * Copies the four edges into a new CFG_RECT.
	 */
	private CFG_RECT copyRECT(CFG_RECT stuRect) {
		CFG_RECT stuRect_temp = new CFG_RECT();
		stuRect_temp.nLeft = stuRect.nLeft;
		stuRect_temp.nTop = stuRect.nTop;
		stuRect_temp.nRight = stuRect.nRight;
		stuRect_temp.nBottom = stuRect.nBottom;
		return stuRect_temp;
	}

	/**
	 * Copies the four color channels into a new CFG_RGBA.
	 */
	private CFG_RGBA copyRGBA(CFG_RGBA stuColor) {
		CFG_RGBA stuColor_temp = new CFG_RGBA();
		stuColor_temp.nRed = stuColor.nRed;
		stuColor_temp.nGreen = stuColor.nGreen;
		stuColor_temp.nBlue = stuColor.nBlue;
		stuColor_temp.nAlpha = stuColor.nAlpha;
		return stuColor_temp;
	}

	/**
	 * Copies the enable flags, then builds a new video format and a new audio format instead of
	 * sharing the source's nested objects.
	 */
	private CFG_VIDEOENC_OPT copyEncodeOPT(CFG_VIDEOENC_OPT cFG_VIDEOENC_OPT) {
		CFG_VIDEOENC_OPT cFG_VIDEOENC_OPT_new = new CFG_VIDEOENC_OPT();

		cFG_VIDEOENC_OPT_new.abVideoEnable = cFG_VIDEOENC_OPT.abVideoEnable;
		cFG_VIDEOENC_OPT_new.abAudioEnable = cFG_VIDEOENC_OPT.abAudioEnable;
		cFG_VIDEOENC_OPT_new.abSnapEnable = cFG_VIDEOENC_OPT.abSnapEnable;
		cFG_VIDEOENC_OPT_new.abAudioAdd = cFG_VIDEOENC_OPT.abAudioAdd;
		cFG_VIDEOENC_OPT_new.abAudioFormat = cFG_VIDEOENC_OPT.abAudioFormat;
		cFG_VIDEOENC_OPT_new.bVideoEnable = cFG_VIDEOENC_OPT.bVideoEnable;
		cFG_VIDEOENC_OPT_new.bAudioEnable = cFG_VIDEOENC_OPT.bAudioEnable;
		cFG_VIDEOENC_OPT_new.bSnapEnable = cFG_VIDEOENC_OPT.bSnapEnable;
		cFG_VIDEOENC_OPT_new.bAudioAddEnable = cFG_VIDEOENC_OPT.bAudioAddEnable;

		// Each ab* flag is copied beside its value field so the copy keeps the same set of present
		// fields.
		CFG_VIDEO_FORMAT stuVideoFormat_new = new CFG_VIDEO_FORMAT();
		stuVideoFormat_new.abCompression = cFG_VIDEOENC_OPT.stuVideoFormat.abCompression;
		stuVideoFormat_new.abWidth = cFG_VIDEOENC_OPT.stuVideoFormat.abWidth;
		stuVideoFormat_new.abHeight = cFG_VIDEOENC_OPT.stuVideoFormat.abHeight;
		stuVideoFormat_new.abBitRateControl = cFG_VIDEOENC_OPT.stuVideoFormat.abBitRateControl;
		stuVideoFormat_new.abBitRate = cFG_VIDEOENC_OPT.stuVideoFormat.abBitRate;
		stuVideoFormat_new.abFrameRate = cFG_VIDEOENC_OPT.stuVideoFormat.abFrameRate;
		stuVideoFormat_new.abIFrameInterval = cFG_VIDEOENC_OPT.stuVideoFormat.abIFrameInterval;
		stuVideoFormat_new.abImageQuality = cFG_VIDEOENC_OPT.stuVideoFormat.abImageQuality;
		stuVideoFormat_new.abFrameType = cFG_VIDEOENC_OPT.stuVideoFormat.abFrameType;
		stuVideoFormat_new.abProfile = cFG_VIDEOENC_OPT.stuVideoFormat.abProfile;
		stuVideoFormat_new.emCompression = cFG_VIDEOENC_OPT.stuVideoFormat.emCompression;
		stuVideoFormat_new.nWidth = cFG_VIDEOENC_OPT.stuVideoFormat.nWidth;
		stuVideoFormat_new.nHeight = cFG_VIDEOENC_OPT.stuVideoFormat.nHeight;
		stuVideoFormat_new.emBitRateControl = cFG_VIDEOENC_OPT.stuVideoFormat.emBitRateControl;
		stuVideoFormat_new.nBitRate = cFG_VIDEOENC_OPT.stuVideoFormat.nBitRate;
		stuVideoFormat_new.nFrameRate = cFG_VIDEOENC_OPT.stuVideoFormat.nFrameRate;
		stuVideoFormat_new.nIFrameInterval = cFG_VIDEOENC_OPT.stuVideoFormat.nIFrameInterval;
		stuVideoFormat_new.emImageQuality = cFG_VIDEOENC_OPT.stuVideoFormat.emImageQuality;
		stuVideoFormat_new.nFrameType = cFG_VIDEOENC_OPT.stuVideoFormat.nFrameType;
		stuVideoFormat_new.emProfile = cFG_VIDEOENC_OPT.stuVideoFormat.emProfile;
		cFG_VIDEOENC_OPT_new.stuVideoFormat = stuVideoFormat_new;

		CFG_AUDIO_ENCODE_FORMAT stuAudioFormat_new = new CFG_AUDIO_ENCODE_FORMAT();
		stuAudioFormat_new.abCompression = cFG_VIDEOENC_OPT.stuAudioFormat.abCompression;
		stuAudioFormat_new.abDepth = cFG_VIDEOENC_OPT.stuAudioFormat.abDepth;
		stuAudioFormat_new.abFrequency = cFG_VIDEOENC_OPT.stuAudioFormat.abFrequency;
		stuAudioFormat_new.abMode = cFG_VIDEOENC_OPT.stuAudioFormat.abMode;
		stuAudioFormat_new.abFrameType = cFG_VIDEOENC_OPT.stuAudioFormat.abFrameType;
		stuAudioFormat_new.abPacketPeriod = cFG_VIDEOENC_OPT.stuAudioFormat.abPacketPeriod;
		stuAudioFormat_new.emCompression = cFG_VIDEOENC_OPT.stuAudioFormat.emCompression;
		stuAudioFormat_new.nDepth = cFG_VIDEOENC_OPT.stuAudioFormat.nDepth;
		stuAudioFormat_new.nFrequency = cFG_VIDEOENC_OPT.stuAudioFormat.nFrequency;
		stuAudioFormat_new.nMode = cFG_VIDEOENC_OPT.stuAudioFormat.nMode;
		stuAudioFormat_new.nFrameType = cFG_VIDEOENC_OPT.stuAudioFormat.nFrameType;
		stuAudioFormat_new.nPacketPeriod = cFG_VIDEOENC_OPT.stuAudioFormat.nPacketPeriod;
		cFG_VIDEOENC_OPT_new.stuAudioFormat = stuAudioFormat_new;
		return cFG_VIDEOENC_OPT_new;
	}

	/**
	 * Strips any profile suffix (for example "H.264H" becomes "H.264"), stores its compression
	 * index in the working stream, recomputes capabilities because they depend on the codec, and
	 * redraws from the working set.
	 */
	private void channgeEncodeMode(int position, String encodeMode) {

		String[] s = getEncodeAndProfile(encodeMode);
		String encode = s[0];

		if (mIsVideSub) {
			mTmpEncodes.stuExtraStream[0].stuVideoFormat.emCompression = EncodeManger
					.getEncodeModeIndex(encode);
		} else {
			mTmpEncodes.stuMainStream[0].stuVideoFormat.emCompression = EncodeManger
					.getEncodeModeIndex(encode);
		}

		VideoStandar videoStandar = new VideoStandar(mVideoStandard);
		mTmpEncodeCaps = AVNewNetSDK.AV_GetEncodeCapabilities(mTmpEncodes, mDSPCaps,
				videoStandar);
		mVideoStandard = videoStandar.videoStandar;

		insertView(position, true);
	}

	/**
	 * Converts the picked resolution label to width and height for the working stream, recomputes
	 * capabilities and redraws from the working set.
	 */
	private void channgeResolution(int position, int imageSizeIndex) {

		String resolution = mResolutionList.get(imageSizeIndex);
		// sortResolution shortened the full "5_1M(2560*1920)" label to "5_1M" for display, so the
		// full label is restored before conversion.
		if (resolution.contains("5_1M")) {
			resolution = "5_1M(2560*1920)";
		}
		int[] wh = ResolutionTransform.GetWidthHeight(resolution,
				mVideoStandard);
		int videoWidth = wh[0];
		int videoHeight = wh[1];

		if (mIsVideSub) {
			mTmpEncodes.stuExtraStream[0].stuVideoFormat.nWidth = videoWidth;
			mTmpEncodes.stuExtraStream[0].stuVideoFormat.nHeight = videoHeight;
		} else {
			mTmpEncodes.stuMainStream[0].stuVideoFormat.nWidth = videoWidth;
			mTmpEncodes.stuMainStream[0].stuVideoFormat.nHeight = videoHeight;
		}

		VideoStandar videoStandar = new VideoStandar(mVideoStandard);
		mTmpEncodeCaps = AVNewNetSDK.AV_GetEncodeCapabilities(mTmpEncodes, mDSPCaps,
				videoStandar);
		mVideoStandard = videoStandar.videoStandar;
		insertView(position, true);
	}

	/**
	 * The list value at the picked index is the rate itself, for example index 14 gives 15, which
	 * goes into the working stream before recomputing and redrawing.
	 */
	private void channgeFrame(int position, int frameIndex) {

		int Frame = mFrameList.get(frameIndex);
		if (mIsVideSub) {
			mTmpEncodes.stuExtraStream[0].stuVideoFormat.nFrameRate = Frame;
		} else {
			mTmpEncodes.stuMainStream[0].stuVideoFormat.nFrameRate = Frame;
		}

		VideoStandar videoStandar = new VideoStandar(mVideoStandard);
		mTmpEncodeCaps = AVNewNetSDK.AV_GetEncodeCapabilities(mTmpEncodes, mDSPCaps,
				videoStandar);
		mVideoStandard = videoStandar.videoStandar;
		insertView(position, true);
	}

	/**
	 * Runs on the UI thread after a failed read: empties the lists and fields and nulls both
	 * encode sets. A null mTmpEncodes makes save and the video/audio toggles return early, and a
	 * null mEncodes makes changeSubAndMain return.
	 */
	private void clesrView() {
		mNameText.setText(mChannelNames[mCurChannel].toString());
		mEncodeList.clear();
		mEncodeModeAdapter.notifyDataSetChanged();
		mVideo.setSelected(false);
		mAudio.setSelected(false);
		mResolutionList.clear();
		mResolutionAdapter.notifyDataSetChanged();
		mFrameList.clear();
		mFrameRateAdapter.notifyDataSetChanged();
		mBitRateText.setText("");
		mEncodes = null;
		mTmpEncodes = null;
		Toast.makeText(this, getString(R.string.common_msg_get_cfg_failed),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * isIgnoreFresh true reads the working set, false reads the fetched set, for the stream chosen
	 * by mIsVideSub; every widget is then refilled and the spinners are selected to match.
	 */
	private void insertView(int channelNum, boolean isIgnoreFresh) {
		mCurPosition = channelNum;
		List<String> videoType;
		List<String> protileList;
		String encodeMode;
		boolean isVideoEnable;
		boolean isAudioEnable = false;
		List<String> resolutionArray;
		String currentResolution;
		int maxFrame;
		int curFrame;
		int bitRateControl;
		int currentQuality;
		int currBitRate;

		EncodeCapOption encodeCapOption;
		CFG_VIDEOENC_OPT encodeOption;

		if (mIsVideSub) {
			if (isIgnoreFresh) {
				encodeCapOption = mTmpEncodeCaps.extraFormat[0];
				encodeOption = mTmpEncodes.stuExtraStream[0];
			} else {
				encodeCapOption = mEncodeCaps.extraFormat[0];
				encodeOption = mEncodes.stuExtraStream[0];
			}
		} else {
			if (isIgnoreFresh) {
				encodeCapOption = mTmpEncodeCaps.mainFormat[0];
				encodeOption = mTmpEncodes.stuMainStream[0];
			} else {
				encodeCapOption = mEncodeCaps.mainFormat[0];
				encodeOption = mEncodes.stuMainStream[0];
			}
		}
		videoType = encodeCapOption.VideoCompressionTypes;
		protileList = encodeCapOption.H264Profile;
		encodeMode = EncodeManger
				.getEncodeMode(encodeOption.stuVideoFormat.emCompression);
		// Audio is shown as enabled only when video is enabled, whatever bAudioEnable holds.
		isVideoEnable = encodeOption.bVideoEnable;
		if (isVideoEnable) {
			isAudioEnable = encodeOption.bAudioEnable;
		}
		resolutionArray = encodeCapOption.VideoResolutionTypes;
		int videoWidth = encodeOption.stuVideoFormat.nWidth;
		int videoHeight = encodeOption.stuVideoFormat.nHeight;
		// Width and height become a label so they can be matched against the resolution list
		// below.
		currentResolution = ResolutionTransform.getImageSizeStr(videoWidth,
				videoHeight);

		maxFrame = encodeCapOption.FPSMax;
		curFrame = (int) encodeOption.stuVideoFormat.nFrameRate;

		bitRateControl = encodeOption.stuVideoFormat.emBitRateControl;
		// emImageQuality counts from 1 while the spinner counts from 0, so 3 selects position 2;
		// values above 6 are capped further down.
		currentQuality = encodeOption.stuVideoFormat.emImageQuality - 1;
		currBitRate = encodeOption.stuVideoFormat.nBitRate;

		// 最大最小码流
		mMinBitRate = encodeCapOption.BitRateMin;
		// These limits also drive the range check in checkForInput.
		mMaxBitRate = encodeCapOption.BitRateMax;

		// channel name
		mNameText.setText(mChannelNames[channelNum].toString());

		// Compression types are added first in capability order, with "MJPG" renamed "MJPEG", and
		// the profile labels follow; getCompressionType maps spinner positions back through this
		// order.
		mEncodeList.clear();
		// 编码模式
		for (int i = 0; i < videoType.size(); i++) {
			String currendMode = videoType.get(i);
			if (currendMode.equals("MJPG")) {
				currendMode = "MJPEG";
			}
			mEncodeList.add(currendMode);
		}

		// getEncodeModeEx turns "High" into "H.264H" and so on; "Main" is skipped because it maps
		// to the plain "H.264" label.
		for (int i = 0; i < protileList.size(); i++) {
			String list = protileList.get(i);
			if (!list.equals("Main")) {
				mEncodeList.add(getEncodeModeEx(list, protileList));
			}
		}

		mEncodeModeAdapter.notifyDataSetChanged();
		// MJPEG pins the bit-rate type to position 0 and locks it; other codecs select the stored
		// emBitRateControl value.
		if (encodeMode.equals("MJPG") || encodeMode.equals("MJPEG")) {
			encodeMode = "MJPEG";
			mSpinnerBitRateType.setSelection(0);
			mSpinnerBitRateType.setEnabled(false);
			mIsMjpg = true;
		} else {
			mSpinnerBitRateType.setEnabled(true);
			mSpinnerBitRateType.setSelection(bitRateControl);
			mIsMjpg = false;
		}
		int len = mEncodeList.size();
		for (int i = 0; i < len; i++) {
			// The selection is changed in code only when it differs, and the tag then tells the
			// listener to ignore the callback this causes. Selecting the current position again
			// fires no callback, so setting the tag then would swallow the user's next real
			// choice.
			if (encodeMode
					.equals(mEncodeList.get(i))) {
				int index = mSpinnerEncodeMode.getSelectedItemPosition();
				if (index != i) {
					mSpinnerEncodeMode.setSelection(i);
					mSpinnerEncodeMode.setTag(true);
				}
				break;
			}
		}

		// 音视频
		mVideo.setSelected(isVideoEnable);
		// Audio is always given a value here, reset to false when video is off.
		mAudio.setSelected(isAudioEnable);

		// 分辨率
		mResolutionList.clear();
		// Bare "720" and "1080" get a P suffix, for example "1080" becomes "1080P".
		for (String currendResolution : resolutionArray) {
			if (currendResolution.equals("720")) {
				currendResolution = "720P";
			} else if (currendResolution.equals("1080")) {
				currendResolution = "1080P";
			}
			mResolutionList.add(currendResolution);
		}
		sortResolution(mResolutionList);
		mResolutionAdapter.notifyDataSetChanged();
		// The current size is shortened the same way sortResolution shortens list entries, so the
		// two can match.
		if (currentResolution.contains("5_1M(2560*1920)")) {
			currentResolution = "5_1M";
		}
		for (int i = 0; i < mResolutionList.size(); i++) {
			if (currentResolution.equals(mResolutionList.get(i))) {
				int index = mSpinnerResolution.getSelectedItemPosition();
				if (index != i) {
					mSpinnerResolution.setSelection(i);
					mSpinnerResolution.setTag(true);
				}
				break;
			}

		}
		// 帧速
		mFrameList.clear();
		// One entry per rate from 1 to FPSMax, for example 25 entries for a maximum of 25.
		for (int i = 1; i <= maxFrame; i++) {
			mFrameList.add(i);
		}
		mFrameRateAdapter.notifyDataSetChanged();
		// A stored rate above the maximum is clamped, for example 30 with a maximum of 25 selects
		// position 24.
		if (curFrame >= maxFrame) {
			curFrame = maxFrame;
		}
		int index = mSpinnerFrameRate.getSelectedItemPosition();
		if (index != curFrame - 1
				) {
			mSpinnerFrameRate.setSelection(curFrame - 1);
			mSpinnerFrameRate.setTag(true);
		}

		// The quality position is capped at 5, the sixth spinner entry.
		if (currentQuality > 5) {
			currentQuality = 5;
		}
		mSpinnerImgQuality.setSelection(currentQuality);

		// The shown bit rate is clamped into the capability range, for example 8192 with a maximum
		// of 6144 shows 6144.
		if (currBitRate < mMinBitRate) {
			currBitRate = mMinBitRate;
		}

		if (currBitRate > mMaxBitRate) {
			currBitRate = mMaxBitRate;
		}

		mBitRateText.setText(String.valueOf(currBitRate));
	}

	/**
	 * Every way out, including after a successful save, reports RESULT_CANCELED and plays the back
	 * animation.
	 */
	private void exit() {

		setResult(RESULT_CANCELED);
		mActivity.finish();
		overridePendingTransition(R.anim.activity_right_back,
				R.anim.activity_left_back);
	}

	/**
	 * Bubble sort from highest to lowest by GetFenbianLv under the current video standard; the
	 * full "5_1M(2560*1920)" label is shortened only after sorting so the sort still sees the full
	 * label.
	 */
	private void sortResolution(ArrayList<String> list) {
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < list.size() - i - 1; j++) {
				String first = list.get(j);
				String next = list.get(j + 1);
				int firstInt = ResolutionTransform.GetFenbianLv(first,
						mVideoStandard);
				int nextInt = ResolutionTransform.GetFenbianLv(next,
						mVideoStandard);
				if (firstInt < nextInt) {
					list.set(j, next);
					list.set(j + 1, first);
				}
			}
		}

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).contains("5_1M(2560*1920)")) {
				list.set(i, "5_1M");
			}
		}
	}

	/**** 事件处理**** */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exit so the result and animation match the title back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**** 界面元素获取****/
	private void getViewElement() {

		// Placeholder content (one channel label, "CIF", rates 1 to 25) so the spinners are not
		// empty before data arrives.
		mChannelList.add(0, getString(R.string.remote_chn_num) + " 01");

		mResolutionList.add(0, "CIF");

		mFrameList.clear();
		for (int i = 0; i < 25; i++) {
			mFrameList.add(i + 1);
		}

		mImgQualityRow = findViewById(R.id.channel_img_quality_row);

		ImageView title_left = (ImageView) findViewById(R.id.title_left_image);
		title_left.setBackgroundResource(R.drawable.title_btn_back);
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView title_center = (TextView) findViewById(R.id.title_center);
		// mLocalDevice must already be set; getDeviceName is called on it directly.
		title_center.setText(mLocalDevice.getDeviceName());

		final ImageView title_right = (ImageView) findViewById(R.id.title_right_image);
		title_right.setBackgroundResource(R.drawable.title_save_btn);
		title_right.setVisibility(View.VISIBLE);
		title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkForInput shows its own field errors and returns -1; mIsDialogShow blocks a
				// second save while one runs; a null mTmpEncodes means no config is loaded.
				if (checkForInput() == -1 || mIsDialogShow || mTmpEncodes == null) {
					return;
				}
				mIsDialogShow = true;
				// saveConfig runs on the UI thread so the widget values are copied into
				// mTmpEncodes before the worker thread sends them.
				saveConfig();
				mProgressDialog = ProgressDialog.show(
						ChannelConfigActivity.this, mActivity
								.getString(R.string.common_msg_wait),
						mActivity.getString(R.string.common_msg_save_cfg));
				mProgressDialog.setCancelable(false);

				Thread thread = new Thread() {
					public void run() {
						// channel name
						boolean bTitleSaved = false;
						// The title is sent first, under the current channel and the channel title
						// command.
						AV_IN_SetNewDevConfig inChannel = new AV_IN_SetNewDevConfig();
						inChannel.nChannelID = mCurChannel;
						inChannel.nCommand = FinalVar.CFG_CMD_CHANNELTITLE;
						AV_CFG_ChannelName channeltitile = new AV_CFG_ChannelName();
						byte[] me = null;
						try {
							// The trimmed name's UTF-8 bytes go into a zero-filled 64-byte buffer;
							// checkForInput has already limited them to 64 bytes.
							me = mNameText.getText().toString().trim()
									.getBytes("utf-8");
							byte[] title = new byte[64];
							System.arraycopy(me, 0, title, 0, me.length);
							channeltitile.szName = title;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						inChannel.nCommandObject = channeltitile;
						AV_OUT_SetNewDevConfig outChannel = new AV_OUT_SetNewDevConfig();
						bTitleSaved = AVNewNetSDK.AV_SetNewDevConfig(mLoginHandle, inChannel, outChannel);
						
						// video
						boolean bEncodeSaved = false;
						// The encode config is sent whether or not the title save succeeded.
						AV_IN_SetNewDevConfig in = new AV_IN_SetNewDevConfig();
						in.nChannelID = mCurChannel;
						in.nCommand = FinalVar.CFG_CMD_ENCODE;
						in.nCommandObject = mTmpEncodes;
						AV_OUT_SetNewDevConfig out = new AV_OUT_SetNewDevConfig();
						bEncodeSaved = AVNewNetSDK.AV_SetNewDevConfig(mLoginHandle, in, out);

						// The save counts as a success only when both requests succeed.
						final boolean isSuccess = bTitleSaved && bEncodeSaved;
						dismissDialog();

						if (isSuccess) {
							// On success the fetched set becomes a copy of what was sent, so a
							// later redraw from it shows the saved values.
							mEncodes = copyEncode(mTmpEncodes);
						}
						// The result dialog needs the UI thread, so it is posted and skipped once
						// the activity is finishing.
						mHandler.post(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									if (isSuccess) {// 保存成功
										new AlertDialog.Builder(mActivity)
												.setTitle(
														R.string.common_msg_title)
												.setMessage(
														R.string.common_msg_save_cfg_success)
												.setCancelable(false)
												.setPositiveButton(
														R.string.common_confirm,
														null).show();
									} else {
										new AlertDialog.Builder(mActivity)
												.setTitle(
														R.string.common_msg_title)
												.setMessage(
														R.string.common_msg_save_cfg_failed)
												.setCancelable(false)
												.setPositiveButton(
														R.string.common_confirm,
														null).show();
									}
								}
							}
						});
					}
				};
				thread.start();
			}
		});

		mNameText = (EditText) findViewById(R.id.channel_config_name);
		mNameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit is stored in mChannelNames so insertView and clesrView show the typed
				// name again.
				mChannelNames[mCurChannel] = s.toString();
			}
		});

		mVideSubView = (TextView) findViewById(R.id.video_sub);
		mVideSubView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						changeSubAndMain(true);
					}
				});

		mVideoMainView = (TextView) findViewById(R.id.video_main);
		mVideoMainView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						changeSubAndMain(false);
					}
				});
		// The sub stream starts highlighted, matching the initial mIsVideSub value.
		mVideSubView.setSelected(true);
		mVideoMainView.setSelected(false);

		// spinner
		mSpinnerEncodeMode = (Spinner) findViewById(R.id.spinner_encode_type);
		// The adapter wraps mEncodeList, so insertView only has to refill that list and notify.
		mEncodeModeAdapter = new ArrayAdapter<String>(mActivity,
				R.layout.spinner_item, mEncodeList);
		mEncodeModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerEncodeMode.setAdapter(mEncodeModeAdapter);
		mSpinnerEncodeMode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View img_view, final int position,
							long id_row) {
						mBitRateText.setError(null);
						// A null tag marks the callback fired after setAdapter; it is swallowed
						// and the tag armed to false. A true tag marks a selection made by
						// insertView and is consumed the same way.
						if (mSpinnerEncodeMode.getTag() == null){
							mSpinnerEncodeMode.setTag(false);
							return;
						} else {
							boolean isIgnoreFresh = (Boolean) mSpinnerEncodeMode
									.getTag();
							if (isIgnoreFresh) {
								mSpinnerEncodeMode.setTag(false);
								return;
							}
						}
						EncodeCapOption encodeCapOption;
						if (mIsVideSub) {
							encodeCapOption = mTmpEncodeCaps.extraFormat[0];
						} else {
							encodeCapOption = mTmpEncodeCaps.mainFormat[0];
						}

						// Leading spinner positions index VideoCompressionTypes directly, so the
						// leading entries of mEncodeList must stay in the same order as that
						// capability list. Appended profile entries map back to their type.
						channgeEncodeMode(mCurPosition,
								getCompressionType(encodeCapOption, position));
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// Tapping anywhere on the row opens the spinner.
		findViewById(R.id.spinner_encode_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSpinnerEncodeMode.performClick();
					}
				});

		// 视频启用
		mVideo = (ImageView) findViewById(R.id.video_enable_btn);
		// 音频启用
		mAudio = (ImageView) findViewById(R.id.audio_enable_btn);

		// Each toggle writes straight into the working stream; saveConfig later writes these flags
		// again from the buttons.
		mVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mTmpEncodes == null) {
					return;
				}
				// Turning video off also clears and disables audio in the working stream; turning
				// it on re-enables audio and restores its stored flag.
				mVideo.setSelected(!mVideo.isSelected());
				boolean videoChecked = mVideo.isSelected();
				if (!videoChecked) {
					mAudio.setSelected(false);
					mAudio.setEnabled(false);
					findViewById(R.id.audio_enable_row).setEnabled(false);
					if (mIsVideSub) {
						mTmpEncodes.stuExtraStream[0].bAudioEnable = false;
					} else {
						mTmpEncodes.stuMainStream[0].bAudioEnable = false;
					}
				} else {
					mAudio.setEnabled(true);
					findViewById(R.id.audio_enable_row).setEnabled(true);
					boolean audioChecked = false;
					if (mIsVideSub) {
						audioChecked = mTmpEncodes.stuExtraStream[0].bAudioEnable;
					} else {
						audioChecked = mTmpEncodes.stuMainStream[0].bAudioEnable;
					}
					mAudio.setSelected(audioChecked);
				}

				if (mIsVideSub) {
					mTmpEncodes.stuExtraStream[0].bVideoEnable = videoChecked;
				} else {
					mTmpEncodes.stuMainStream[0].bVideoEnable = videoChecked;
				}
			}
		});

		mAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mTmpEncodes == null) {
					return;
				}
				// Flips audio and stores the new state in the working stream chosen by mIsVideSub.
				mAudio.setSelected(!mAudio.isSelected());
				if (mIsVideSub) {
					mTmpEncodes.stuExtraStream[0].bAudioEnable = mAudio
							.isSelected();
				} else {
					mTmpEncodes.stuMainStream[0].bAudioEnable = mAudio
							.isSelected();
				}
			}
		});

		findViewById(R.id.video_enable_row).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mVideo.performClick();
					}
				});

		findViewById(R.id.audio_enable_row).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAudio.performClick();
					}
				});

		// 通道号
		mSpinnerChannel = (Spinner) findViewById(R.id.spinner_channel);
		// The channel adapter wraps mChannelList, which initData refills on the UI thread.
		mChannelAdapter = new ArrayAdapter<String>(mActivity,
				R.layout.spinner_item, mChannelList);
		mChannelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerChannel.setAdapter(mChannelAdapter);
		mSpinnerChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					final int position, long arg3) {

				// The same tag scheme as the encode spinner; a real user choice sets both channel
				// indexes, shows the progress dialog and reloads that channel on a worker thread,
				// and the reload redraws from the fetched set.
				if (mSpinnerChannel.getTag() == null){
					mSpinnerChannel.setTag(false);
				} else {
					boolean isIgnoreFresh =  (Boolean) mSpinnerChannel
							.getTag();
					if (isIgnoreFresh) {
						mSpinnerChannel.setTag(false);
					} else {
						mCurChannel = position;
						mCurPosition = position;
						mProgressDialog = ProgressDialog.show(ChannelConfigActivity.this,
								getString(R.string.common_msg_wait),
								getString(R.string.common_msg_get_cfg));
						mProgressDialog.setCancelable(false);
						Thread thread = new Thread() {
							@Override
							public void run() {
								getEncodeInfoByChannel(position);
							}
						};
						thread.start();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		mTableRow = (TableRow) findViewById(R.id.channel_config_num);
		mTableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSpinnerChannel.performClick();
			}
		});

		// 图像尺寸
		mSpinnerResolution = (Spinner) findViewById(R.id.spinner_resolution);
		// The resolution adapter wraps mResolutionList, which insertView refills and sorts.
		mResolutionAdapter = new ArrayAdapter<String>(mActivity,
				R.layout.spinner_item, mResolutionList);
		mResolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerResolution.setAdapter(mResolutionAdapter);
		mSpinnerResolution
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View arg1,
							final int position, long arg3) {

						// A real user choice goes to channgeResolution; null and true tags mark
						// the setAdapter callback and code-made selections, which are ignored.
						if (mSpinnerResolution.getTag() == null) {
							mSpinnerResolution.setTag(false);
						} else {
							boolean isIgnoreFresh = (Boolean) mSpinnerResolution
									.getTag();
							if (isIgnoreFresh) {
								mSpinnerResolution.setTag(false);
							} else {
								channgeResolution(mCurPosition, position);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		findViewById(R.id.spinner_resolution_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSpinnerResolution.performClick();
					}
				});

		// 帧率
		mSpinnerFrameRate = (Spinner) findViewById(R.id.spinner_frame_rate);
		// The frame-rate adapter wraps mFrameList, whose position p holds rate p + 1.
		mFrameRateAdapter = new ArrayAdapter<Integer>(mActivity,
				R.layout.spinner_item, mFrameList);
		mFrameRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerFrameRate.setAdapter(mFrameRateAdapter);
		mSpinnerFrameRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					final int position, long arg3) {

				// Clears any bit-rate error, then ignores setAdapter and code-made callbacks by
				// the same tag scheme before applying a real choice.
				mBitRateText.setError(null);
				if (mSpinnerFrameRate.getTag() == null) {
					mSpinnerFrameRate.setTag(false);
				} else {
					mBitRateText.setError(null);
					boolean isIgnoreFresh = (Boolean) mSpinnerFrameRate
							.getTag();
					if (isIgnoreFresh) {
						mSpinnerFrameRate.setTag(false);
					} else {
						channgeFrame(mCurPosition, position);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		findViewById(R.id.spinner_frame_rate_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSpinnerFrameRate.performClick();
					}
				});

		// 位码率
		mBitRateText = (EditText) findViewById(R.id.channel_bit_rate);

		// 位码率类型
		mSpinnerBitRateType = (Spinner) findViewById(R.id.spinner_bit_rate_type);
		// The bit-rate type entries come from a resource array, and their positions are stored as
		// emBitRateControl.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(mActivity, R.array.remote_chn_bit_rate_type,
						R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerBitRateType.setAdapter(adapter);
		mSpinnerBitRateType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg2) {
						// Position 0 hides the image-quality row; other positions show it.
						if (position == 0) {
							mImgQualityRow.setVisibility(View.GONE);
						} else {
							mImgQualityRow.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		findViewById(R.id.spinner_bit_rate_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While MJPEG is shown the bit-rate type cannot be opened from its row.
						if (!mIsMjpg) {
							mSpinnerBitRateType.performClick();
						}
					}
				});

		// 图像质量
		mSpinnerImgQuality = (Spinner) findViewById(R.id.spinner_ime_quality);
		// Quality entries come from a resource array; position p is stored as quality p + 1.
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
				.createFromResource(mActivity, R.array.remote_img_quality,
						R.layout.spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerImgQuality.setAdapter(adapter2);
		mImgQualityRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSpinnerImgQuality.performClick();
			}
		});
	}

	/**
	 * Copies every widget value into the working stream chosen by mIsVideSub. checkForInput has
	 * already confirmed that the bit-rate text is an integer within range.
	 */
	private void saveConfig() {
		try {
			int currBitRate = Integer.parseInt(mBitRateText.getText()
					.toString());
			String resolution = mResolutionList
					.get(mSpinnerResolution.getSelectedItemPosition());
			if (resolution.contains("5_1M")) {
				resolution = "5_1M(2560*1920)";
			}
			int[] wh = ResolutionTransform.GetWidthHeight(resolution,
					mVideoStandard);
			int Frame = mFrameList
					.get(mSpinnerFrameRate.getSelectedItemPosition());
			// Spinner positions count from 0 and stored qualities from 1, so position 2 is stored
			// as 3.
			int currentQuality = mSpinnerImgQuality.getSelectedItemPosition() + 1;
			EncodeCapOption encodeCapOption;
			if (mIsVideSub) {
				encodeCapOption = mTmpEncodeCaps.extraFormat[0];
			} else {
				encodeCapOption = mTmpEncodeCaps.mainFormat[0];
			}
			if (mIsVideSub) {
				mTmpEncodes.stuExtraStream[0].stuVideoFormat.emCompression = EncodeManger
						.getEncodeModeIndex(getCompressionType(encodeCapOption, mSpinnerEncodeMode.getSelectedItemPosition()));
				mTmpEncodes.stuExtraStream[0].bVideoEnable = mVideo
						.isSelected();
				mTmpEncodes.stuExtraStream[0].bAudioEnable = mAudio
						.isSelected();
				mTmpEncodes.stuExtraStream[0].stuVideoFormat.nWidth = wh[0];
				mTmpEncodes.stuExtraStream[0].stuVideoFormat.nHeight = wh[1];
				mTmpEncodes.stuExtraStream[0].stuVideoFormat.nFrameRate = Frame;
				// The bit-rate type position is stored directly as emBitRateControl, the inverse
				// of insertView's setSelection.
				mTmpEncodes.stuExtraStream[0].stuVideoFormat.emBitRateControl = mSpinnerBitRateType
						.getSelectedItemPosition();
				mTmpEncodes.stuExtraStream[0].stuVideoFormat.emImageQuality = currentQuality;
				mTmpEncodes.stuExtraStream[0].stuVideoFormat.nBitRate = currBitRate;
			} else {
				mTmpEncodes.stuMainStream[0].stuVideoFormat.emCompression = EncodeManger
						.getEncodeModeIndex(getCompressionType(encodeCapOption, mSpinnerEncodeMode.getSelectedItemPosition()));
				mTmpEncodes.stuMainStream[0].bVideoEnable = mVideo
						.isSelected();
				mTmpEncodes.stuMainStream[0].bAudioEnable = mAudio
						.isSelected();
				mTmpEncodes.stuMainStream[0].stuVideoFormat.nWidth = wh[0];
				mTmpEncodes.stuMainStream[0].stuVideoFormat.nHeight = wh[1];
				mTmpEncodes.stuMainStream[0].stuVideoFormat.nFrameRate = Frame;
				mTmpEncodes.stuMainStream[0].stuVideoFormat.emBitRateControl = mSpinnerBitRateType
						.getSelectedItemPosition();
				mTmpEncodes.stuMainStream[0].stuVideoFormat.emImageQuality = currentQuality;
				mTmpEncodes.stuMainStream[0].stuVideoFormat.nBitRate = currBitRate;
			}
		} catch (ArrayIndexOutOfBoundsException e) {

		}
	}

	/**
	 * Switches between the sub and main stream; with no fetched config it does nothing.
	 */
	private void changeSubAndMain(boolean isSub) {
		if (mEncodes == null) {
			return;
		}

		if (isSub) {
			mIsVideSub = true;
			mVideSubView.setSelected(true);
			mVideoMainView.setSelected(false);
		} else {
			mIsVideSub = false;
			mVideSubView.setSelected(false);
			mVideoMainView.setSelected(true);
		}
		// Redraws from the working set, so unsaved edits to either stream are still shown.
		insertView(mSpinnerChannel.getSelectedItemPosition(), true);
	}

	/**
	 * Leading positions index VideoCompressionTypes directly and later positions decode their
	 * label. With types [H.264, MJPG] and profiles [Main, High] the list is [H.264, MJPEG,
	 * H.264H]; position 1 returns the raw "MJPG" and position 2 returns "H.264".
	 */
	private String getCompressionType(EncodeCapOption encodeCapOption, int position) {
		if (position < encodeCapOption.VideoCompressionTypes.size()) {
			return encodeCapOption.VideoCompressionTypes.get(position);
		}
		return getEncodeAndProfile(mEncodeList.get(position))[0];
	}

	/**
	 * Only "H.264" gets a profile-specific label; every other mode is returned unchanged.
	 */
	private String getEncodeModeStr(String encodeMode, String profile,
			List<String> profileList) {
		if (encodeMode.equals("H.264")) {
			return getEncodeModeEx(profile, profileList);
		}
		return encodeMode;
	}

	/**
	 * Maps a profile name to its display label, such as "Baseline" to "H.264B". A name with no
	 * match stays null, and any profile missing from a non-null profileList falls back to "H.264";
	 * for example "High" with a list of [Main] gives "H.264".
	 */
	private String getEncodeModeEx(String profile, List<String> profileList) {
		String h264profile = null;
		if (profile == null || profile.equals("")) {
			h264profile = "H.264";
		} else if (profile.equals("Baseline")) {
			h264profile = "H.264B";
		} else if (profile.equals("Main")) {
			h264profile = "H.264";
		} else if (profile.equals("Extended")) {
			h264profile = "H.264E";
		} else if (profile.equals("High")) {
			h264profile = "H.264H";
		}

		if (profileList != null && !profileList.contains(profile)) {
			h264profile = "H.264";
		}
		return h264profile;
	}

	/**
	 * The inverse of getEncodeModeEx: "H.264H" gives ["H.264", "High"], and any other label is
	 * returned unchanged with a null profile, for example "MJPEG" gives ["MJPEG", null].
	 */
	private String[] getEncodeAndProfile(String encodeMode) {
		String[] str = new String[2];
		String profile = null;
		if (encodeMode.equals("H.264")) {
			profile = "Main";
			encodeMode = "H.264";
		} else if (encodeMode.equals("H.264B")) {
			profile = "Baseline";
			encodeMode = "H.264";
		} else if (encodeMode.equals("H.264E")) {
			profile = "Extended";
			encodeMode = "H.264";
		} else if (encodeMode.equals("H.264H")) {
			profile = "High";
			encodeMode = "H.264";
		}
		str[0] = encodeMode;
		str[1] = profile;
		return str;
	}

	/**
	 * Validates the input; returns the bit rate, or -1 if the input is invalid.
	 */
	private int checkForInput() {
		// The name must be non-empty after trimming, pass UIUtility.stringFilter and be at most 64
		// UTF-8 bytes, matching the title buffer in the save thread; the checks stop at the first
		// error, which is shown on its field.
		int result = -1;
		if (mNameText.getText().toString() == null
				|| mNameText.getText().toString().trim().length() <= 0) {
			mNameText.setError(mActivity.getString(R.string.remote_chn_chn_name_null));
			mNameText.requestFocus();
			return result;
		} else {
			try {
				if(!UIUtility.stringFilter(mNameText.getText().toString())){
					mNameText.setError(mActivity.getString(R.string.common_name_invalid));
					return result;
				}
				byte[] me = mNameText.getText().toString().trim()
						.getBytes("utf-8");
				if (me.length > 64) {
					mNameText.setError(mActivity.getString(R.string.remote_chn_chn_name_too_long));
					mNameText.requestFocus();
					return result;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (mBitRateText.getText().toString() == null
				|| mBitRateText.getText().toString().trim().length() <= 0) {
			mBitRateText.setError(mActivity.getString(R.string.remote_chn_bit_rate_not_null));
			mBitRateText.requestFocus();
			return result;
		} else {
			int min;
			// The lower bound is at least 1: with mMinBitRate 0 and mMaxBitRate 4096 the allowed
			// range is 1 to 4096.
			if (mMinBitRate > 0) {
				min = mMinBitRate;
			} else {
				min = 1;
			}
			int max = mMaxBitRate;

			String errorStr = mActivity.getString(R.string.remote_chn_bit_rate_range) + " "
					+ min + "~" + max;
			try {
				int bitRate = Integer.parseInt(mBitRateText.getText()
						.toString());

				if (bitRate < min || bitRate > max) {
					mBitRateText.setError(errorStr);
					mBitRateText.requestFocus();
					return result;
				}
				result = bitRate;
			} catch (Exception e) {
				mBitRateText.setError(errorStr);
				mBitRateText.requestFocus();
				return result;
			}
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// Logs out only with a live handle; onDiscont may already have set it to 0.
		if (mLoginHandle != 0) {
			AVNewNetSDK.AV_Logout(mLoginHandle);
		}
		dismissDialog();
		unRegister();
		super.onDestroy();
	}

	@Override
	protected void onDiscont(long lLoginID, String pchDVRIP, int nDVRPort) {
		// SDK disconnect callback: a repeat is ignored once mDisconnect is set. While paused it
		// drops the handle and defers the notice to onResume; otherwise it shows the notice now.
		super.onDiscont(lLoginID, pchDVRIP, nDVRPort);
		synchronized (mStateFlg) {
			if (mDisconnect) {
				return;
			}
			if (mState == ActivityState.Pause) {
				mLoginHandle = 0;
				mDisconnect = true;
			} else {
				showMyDialog(R.string.dev_state_disconnected);
			}
		}
	}

	/**
	 * Handles the "disconnect" action like onDiscont but keeps the login handle, then unregisters
	 * itself so later broadcasts are not handled.
	 */
	private class Broadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("disconnect")) {
				synchronized (mStateFlg) {
					if (mDisconnect) {
						return;
					}
					if (mState == ActivityState.Pause) {
						mDisconnect = true;
					} else {
						showMyDialog(R.string.dev_state_disconnected);
					}
				}
				unRegister();
			}
		}
	}

	/**
	 * Nulling the field makes later calls no-ops, for example onDestroy after the receiver has
	 * already unregistered itself.
	 */
	private void unRegister() {
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}

}
