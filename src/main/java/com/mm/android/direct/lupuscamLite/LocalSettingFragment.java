/*
 * Local settings screen that reads saved choices from the SharedPreferences files "dss_config" and
 * "dss_password", shows each as text, and lets the user change them. Capture mode, push time,
 * pre-playback time and display type are picked in single-choice dialogs that save the index at
 * once and update the label. PTZ and password protection are edited in other activities, so
 * onResume reads them again. The white-list row fetches a stream on a background thread behind a
 * progress dialog. mActivity must be set in onCreate before any of this runs.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

public class LocalSettingFragment extends Fragment {
    /**
     * Default 5 matches the fallback used when "ptz" is read from preferences.
     */
    private int mConfig = 5;
    /**
     * 0 shows the closed label; any other value shows the open label.
     */
    private int mIsOpen = 0;
    /**
     * The next four fields are indexes into the label arrays below and must stay within their
     * bounds, or setting a label throws ArrayIndexOutOfBoundsException.
     */
    private int mCaptureMode = 0;
    private int mPushViewTime = 1;
    private int mPrePlaybackViewTime = 2;
    private int mCanvasIndex = 0;
    private String[] mCaptureModes;
    private String[] mPushViewTimes;
    private String[] mPrePlaybackViewTimes;

    private String[] mCanvasType;

    private LinearLayout mPTZLayout;
    private TextView mPTZText;

    private LinearLayout mWhiteListLayout;
    private LinearLayout mCaptureLayout;
    private TextView mCaptureText;

    private LinearLayout mPushVideoLayout;
    private TextView mPushVideoText;
    private LinearLayout mPrePlaybackLayout;
    private TextView mPrePlaybackText;

    private LinearLayout mPasswordLayout;
    private TextView mPasswordText;

    private LinearLayout mVideoTypeLayout;
    private TextView mCanvasText;

    /**
     * Captured in onCreate; every preference access, dialog and toast goes through it.
     */
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private Toast mToast;

    /**
     * Called from the worker thread and from onDestroy; clearing the field makes a second call do
     * nothing.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Posts to the UI thread so the worker thread can call it, and skips posting once the activity
     * is finishing.
     */
    private void showToast(final int messageID) {
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // One Toast is created and reused, so a new message replaces the text of the
                    // current one; it is always shown with the short duration.
                    if (mToast == null) {
                        mToast = Toast.makeText(mActivity, messageID, Toast.LENGTH_LONG);
                    }
                    mToast.setText(messageID);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_layout, container, false);
        // Must run before initUI, which indexes the label arrays and reads the values loaded here.
        initData();
        initUI(view);
        return view;
    }

    private void initData() {
        // "dss_config" holds ptz, captureMode, pushTime, prePlaybackTime and canvas; the password
        // flag lives in the separate "dss_password" file.
        SharedPreferences settings = mActivity.getSharedPreferences("dss_config", Context.MODE_PRIVATE);
        mConfig = settings.getInt("ptz", 5);
        mCaptureMode = settings.getInt("captureMode", 0);
        mPushViewTime = settings.getInt("pushTime", 1);
        mPrePlaybackViewTime = settings.getInt("prePlaybackTime", 2);
        mCanvasIndex = settings.getInt("canvas", 0);

        settings = mActivity.getSharedPreferences("dss_password",
                Context.MODE_PRIVATE);
        mIsOpen = settings.getInt("isOpen", 0);

        mCaptureModes = getResources().getStringArray(R.array.local_cfg_capture_mode);
        mPushViewTimes = getResources().getStringArray(R.array.local_cfg_push_time);
        mPrePlaybackViewTimes = getResources().getStringArray(R.array.local_cfg_preplayback_time);
        // Only two display-type labels exist, so a stored canvas index must be 0 or 1.
        mCanvasType = new String[2];
        mCanvasType[0] = getString(R.string.local_cfg_display_type_capability);
        mCanvasType[1] = getString(R.string.local_cfg_display_type_compatible);
    }

    private void initUI(View view) {
        ImageView left = (ImageView) view.findViewById(R.id.title_left_image);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.showLeftMainMenu(LocalSettingFragment.this);
            }
        });
        TextView titleCenter = (TextView) view
                .findViewById(R.id.title_center);
        titleCenter.setText(R.string.fun_local_config);
        mPTZLayout = (LinearLayout) view.findViewById(R.id.setting_ptz);
        mPTZText = (TextView) view.findViewById(R.id.setting_ptz_value);
        mPTZText.setText(String.valueOf(mConfig));
        mPTZLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPTZActivity();
            }
        });

        mWhiteListLayout = (LinearLayout) view.findViewById(R.id.setting_white);
        mWhiteListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWhiteList();
            }
        });

        mCaptureLayout = (LinearLayout) view.findViewById(R.id.setting_capture_mode);
        mCaptureText = (TextView) view.findViewById(R.id.setting_capture_mode_value);
        // For example, a stored captureMode of 0 shows the first string of local_cfg_capture_mode.
        mCaptureText.setText(mCaptureModes[mCaptureMode]);
        mCaptureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCaptureMode();
            }
        });

        // Compared by exact string, so any version name other than "plus" hides the push-time row.
        String vserionName = UIUtility.getVersion(mActivity.getApplicationContext());
        mPushVideoLayout = (LinearLayout) view.findViewById(R.id.setting_push_time);
        mPushVideoText = (TextView) view.findViewById(R.id.setting_push_time_value);
        mPushVideoText.setText(mPushViewTimes[mPushViewTime]);
        mPushVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPushVideo();
            }
        });

        // Push video setting is only available in the "plus" version
        if (!vserionName.equals("plus")) {
            mPushVideoLayout.setVisibility(View.GONE);
        }

        mPrePlaybackLayout = (LinearLayout) view.findViewById(R.id.setting_preplayback_time);
        mPrePlaybackText = (TextView) view.findViewById(R.id.setting_preplayback_time_value);
        mPrePlaybackText.setText(mPrePlaybackViewTimes[mPrePlaybackViewTime]);
        mPrePlaybackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrePlayback();
            }
        });

        mPasswordLayout = (LinearLayout) view
                .findViewById(R.id.setting_password_protect);
        mPasswordText = (TextView) view
                .findViewById(R.id.setting_password_protect_value);

        // The same label choice is repeated in onResume after the password screen returns.
        if (mIsOpen == 0) {
            mPasswordText.setText(R.string.local_cfg_close);
        } else {
            mPasswordText.setText(R.string.local_cfg_open);
        }
        mPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPassword();
            }
        });

        mCanvasText = (TextView) view.findViewById(R.id.setting_canvas_value);
        mCanvasText.setText(mCanvasType[mCanvasIndex]);
        mVideoTypeLayout = (LinearLayout) view.findViewById(R.id.setting_canvas);
        mVideoTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCanvasType();
            }
        });
    }

    private void goPTZActivity() {
        Intent i = new Intent();
        i.setClass(mActivity, PTZSettingActivity.class);
        // Request code 0; the new PTZ value is picked up by onResume, not from a result.
        startActivityForResult(i, 0);
        mActivity.overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
    }

    private void updateWhiteList() {
        // The dialog cannot be cancelled, so it stays up until the worker thread calls
        // dismissDialog.
        mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.common_msg_title),
                getString(R.string.common_msg_wait));
        mProgressDialog.setCancelable(false);

        new Thread() {
            public void run() {
                // The network request runs off the main thread; a null stream shows the timeout
                // toast, and either way the progress dialog is dismissed.
                InputStream stream = UIUtility.getinputStream(URL);
                if (stream == null) {
                    showToast(R.string.common_msg_connect_timeout);
                    dismissDialog();
                } else {
                    dismissDialog();
                }
            }
        }.start();
    }

    /**
     * The dialog opens with the current index checked; a tap saves, updates the label and closes
     * it.
     */
    private void openCaptureMode() {
        new AlertDialog.Builder(mActivity)
                .setIcon(R.drawable.pop_capture)
                .setTitle(R.string.local_cfg_snapshot_mode)
                .setSingleChoiceItems(R.array.local_cfg_capture_mode, mCaptureMode,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mCaptureMode = whichButton;
                                SharedPreferences settings = mActivity.getSharedPreferences("dss_config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("captureMode", mCaptureMode);
                                // commit writes synchronously, so the value is on disk before the
                                // label changes.
                                editor.commit();

                                mCaptureText.setText(mCaptureModes[whichButton]);
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Same save-and-relabel flow as the capture dialog, using the two-entry canvas label array and
     * the "canvas" key.
     */
    private void openCanvasType() {
        new AlertDialog.Builder(mActivity)
                .setIcon(R.drawable.pop_push_back)
                .setTitle(R.string.local_cfg_display_type)
                .setSingleChoiceItems(mCanvasType, mCanvasIndex, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        mCanvasIndex = whichButton;
                        SharedPreferences settings = mActivity.getSharedPreferences("dss_config", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("canvas", mCanvasIndex);
                        editor.commit();

                        mCanvasText.setText(mCanvasType[whichButton]);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Saves the chosen index under "pushTime"; the row is only visible in the "plus" version.
     */
    private void openPushVideo() {
        new AlertDialog.Builder(mActivity)
                .setIcon(R.drawable.pop_push_back)
                .setTitle(R.string.local_cfg_push_time)
                .setSingleChoiceItems(mPushViewTimes, mPushViewTime,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                mPushViewTime = whichButton;
                                SharedPreferences settings = mActivity.getSharedPreferences(
                                        "dss_config",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings
                                        .edit();
                                editor.putInt("pushTime", mPushViewTime);
                                editor.commit();
                                mPushVideoText.setText(
                                        mPushViewTimes[whichButton]);
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Saves the chosen index under "prePlaybackTime" and shows the matching label.
     */
    private void openPrePlayback() {
        new AlertDialog.Builder(mActivity)
                .setIcon(R.drawable.pop_push_back)
                .setTitle(R.string.local_cfg_preplayback_time)
                .setSingleChoiceItems(mPrePlaybackViewTimes, mPrePlaybackViewTime,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                mPrePlaybackViewTime = whichButton;
                                SharedPreferences settings = mActivity.getSharedPreferences(
                                        "dss_config",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings
                                        .edit();
                                editor.putInt("prePlaybackTime", mPrePlaybackViewTime);
                                editor.commit();
                                mPrePlaybackText.setText(
                                        mPrePlaybackViewTimes[whichButton]);
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Password protection is edited in PassWordSettingActivity; its state comes back through the
     * isOpen value that onResume reads.
     */
    private void openPassword() {
        Intent i = new Intent();
        i.setClass(mActivity, PassWordSettingActivity.class);
        startActivityForResult(i, 0);
        mActivity.overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
    }

    /**
     * Endpoint that updateWhiteList requests on its worker thread.
     */
    private static final String URL = "http://download.example:8080/file/fileDownload.action";

    /**
     * Re-reads only ptz and isOpen, because those two are changed in other activities; the
     * dialog-based settings are already current in memory.
     */
    @Override
    public void onResume() {
        SharedPreferences settings = mActivity.getSharedPreferences("dss_config", Context.MODE_PRIVATE);
        mConfig = settings.getInt("ptz", 5);
        settings = mActivity.getSharedPreferences("dss_password", Context.MODE_PRIVATE);
        mIsOpen = settings.getInt("isOpen", 0);
        mPTZText.setText(String.valueOf(mConfig));
        if (mIsOpen == 0) {
            mPasswordText.setText(R.string.local_cfg_close);
        } else {
            mPasswordText.setText(R.string.local_cfg_open);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Closes a progress dialog that is still showing so it does not outlive the fragment.
        dismissDialog();
        super.onDestroy();
    }
}
