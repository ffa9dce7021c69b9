/*
 * Shows and drives a flash-light control panel for a connected device through AVNetSDK.
 * showPopWindow must run first: it checks alarm capabilities, then the user's alarm-config
 * permission, then reads the "FlashLight" config into mFlashLight and wires up the UI. After that,
 * the enable button and the plus/minus listeners change mFlashLight in place and write the whole
 * object back through setFlashlight, restoring the old value if the write fails. Errors appear in
 * a modal dialog that can also close the panel and notify the DismissListener.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmCaps;
import com.mm.android.avnetsdk.protocolstack.entity.config.FlashLight;

public class FlashPopWindow {
    private Context mContext;
    private AV_HANDLE mDevice;
    private FlashLight mFlashLight;
    /**
     * Holds the enable state from before the last toggle, so a failed write can restore both the
     * button and mFlashLight.enable.
     */
    private Boolean oldEnable;
    /**
     * Holds the brightness from before the last plus/minus click, so it can be put back if the
     * write fails.
     */
    private int oldBrightness;
    private ImageView mEnableBtn;
    private MsgHelper mHelper;
    private AbsoluteLayout mControlParentView;
    private View mControlView;
    private View mRootView;
    private FlashPopWindow.DismissListener mListener;

    public FlashPopWindow(Context context,MsgHelper helper,AV_HANDLE mDevice, View rootView, AbsoluteLayout conteolParentView, View controlView) {
        mContext = context;
        mHelper = helper;
        this.mDevice = mDevice;
        mRootView = rootView;
        mControlParentView = conteolParentView;
        mControlView = controlView;
    }

    public void setOnDismissLinstener(FlashPopWindow.DismissListener listener) {
        this.mListener = listener;
    }

    // 用于显示中间窗口
    public boolean showPopWindow() {
        // Without a context no dialog can be built, so the method fails quietly here.
        if (mContext == null) {
            return false;
        }

        // 判断设备是否支持
        AV_IN_AlarmCaps in = new AV_IN_AlarmCaps();
        AV_OUT_AlarmCaps out = new AV_OUT_AlarmCaps();
        AVNetSDK.AV_GetAlarmCaps(mDevice, in, out);
        AlarmCaps mAlarmCaps = out.alarmCaps;

        // Passes only when the capability query returned caps and their Flash flag is set; a null
        // result counts as unsupported.
        if(null != mAlarmCaps && (mAlarmCaps == null || mAlarmCaps.Flash)) {
        } else {
            showMyDialog(R.string.common_msg_dev_not_supported, true);
            return false;
        }

        // 判断用户是否有权限
        AV_IN_QueryUserInfo inQ = new AV_IN_QueryUserInfo();
        // Asks whether the user has alarm-configuration rights. A failed query is recorded as a
        // wait timeout before the error message is looked up.
        inQ.authTpe = AuthType.ALARMCONF;
        AV_OUT_QueryUserInfo outQ = new AV_OUT_QueryUserInfo();
        boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, inQ, outQ);

        if (!operate) {
            CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
            showMyDialog(mHelper.getMsg(CManager.instance().getLastError()),true);
            return false;
        } else if (!outQ.bHasPermission) {
            showMyDialog(R.string.common_msg_no_permission,true);
            return false;
        }

        AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
        inParam.strCfgName = "FlashLight";
        inParam.nChannelID = -1;
        AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
        boolean nRet = AVNetSDK.AV_GetNewDeviceConfigEx(mDevice, inParam, outParam);
        if (nRet) {
            // mFlashLight is the single shared config object; every later click edits it and sends
            // it back whole.
            mFlashLight  = (FlashLight) outParam.retBuffer;
            if(null != mFlashLight) {
                //设置界面控件
                InitUI(mRootView);
                return true;
            } else {
                showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), true);
                return false;
            }
        } else {
            showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), true);
            return false;
        }
    }

    public void dismiss() {
    	// Only hides the root view. The control view stays in its parent with its tag true, so a
    	// later InitUI does not add it again.
    	mRootView.setVisibility(View.GONE);
        if (null != mListener) {
            mListener.OnDismiss();
        }
    }

    private void InitUI(View rootView) {
        // The button's selected state mirrors mFlashLight.enable, both here and after each click.
        mEnableBtn = (ImageView)rootView.findViewById(R.id.enable_btn);
        if(mFlashLight.enable) {
            mEnableBtn.setSelected(true);
        } else {
            mEnableBtn.setSelected(false);
        }
        mEnableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEnableBtn.isSelected()) {
                    mEnableBtn.setSelected(false);
                    mFlashLight.enable = false;
                    oldEnable = true;
                } else {
                    mEnableBtn.setSelected(true);
                    mFlashLight.enable = true;
                    oldEnable = false;
                }
                // The new state is applied before the write; on failure the branch uses oldEnable
                // to undo both the button and the config field.
                if(!setFlashlight()) {
                    if(oldEnable) {
                        mEnableBtn.setSelected(true);
                        mFlashLight.enable = true;
                    } else {
                        mEnableBtn.setSelected(false);
                        mFlashLight.enable = false;
                    }
                }
            }
        });

        //若控制窗口未加载
        if(!(Boolean)mControlView.getTag()) {
            // Runs only while the control view's tag is false, so the tag must already hold a
            // Boolean or the unboxing in the check throws.
            int mControlViewHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.control_view_height);
            int mControlViewWidrh = mContext.getResources().getDimensionPixelOffset(R.dimen.control_view_width);
            int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.control_view_padding);
            AbsoluteLayout.LayoutParams  params = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,AbsoluteLayout.LayoutParams.WRAP_CONTENT,0,0);
            // Places the control view at the parent's bottom-right corner. For example, with
            // bottom 800, height 100 and padding 10, y is 690 minus
            // Window_widget_module.TEXTHEIGHT.
            params.y = mControlParentView.getBottom() - mControlViewHeight - padding - Window_widget_module.TEXTHEIGHT;
            params.x = mControlParentView.getRight() - mControlViewWidrh - padding;
            mControlParentView.addView(mControlView,params);
            // Marks the view as added so repeated calls do not add it to the parent twice.
            mControlView.setTag(true);
        }

        LinearLayout plus = (LinearLayout)mControlView.findViewById(R.id.cloud_plus);
        LinearLayout minus = (LinearLayout)mControlView.findViewById(R.id.cloud_minus);
        plus.getChildAt(0).setBackgroundResource(R.drawable.filllight_big);
        plus.setOnClickListener(new MyClickListener(true));

        minus.getChildAt(0).setBackgroundResource(R.drawable.filllight_narrow);
        minus.setOnClickListener(new MyClickListener(false));
    }

    class MyClickListener implements View.OnClickListener{
        /**
         * Set to true for the plus listener and false for the minus listener.
         */
        boolean nType = true;
        public MyClickListener(boolean type){
            nType = type;
        }
        @Override
        public void onClick(View v) {
            oldBrightness = mFlashLight.brightness;
            //true表示加10，false表示减10
            mFlashLight.brightness = (nType)?(oldBrightness+10):(oldBrightness-10);
            // Clamps the result to 0..100. For example, 95 plus 10 gives 105, stored as 100; 5
            // minus 10 gives -5, stored as 0.
            mFlashLight.brightness = (mFlashLight.brightness>100)?100:(mFlashLight.brightness);
            mFlashLight.brightness = (mFlashLight.brightness<0)?0:(mFlashLight.brightness);
            if(!setFlashlight()) {
                // Restores the pre-click value so the local config stays in step with the device.
                mFlashLight.brightness = oldBrightness;
            }
        }
    }

    private boolean setFlashlight() {
        AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
        AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
        inParam.strCfgName = "FlashLight";
        inParam.nChannelID = -1;
        // Sends the current state of the shared object under the same name and channel used for
        // the read, so callers must change mFlashLight before calling.
        inParam.setBuffer = mFlashLight;
        boolean nRet = AVNetSDK.AV_SetNewDeviceConfigEx(mDevice, inParam, outParam);
        if (!nRet) {
            // Passes close as false, so a failed write reports the error but leaves the panel
            // open.
            showMyDialog(MsgHelper.instance().getMsg(CManager.instance().getLastError()), false);
        }
        return nRet;
    }

    /**
     * The dialog cannot be cancelled, so the user must press confirm. With close true, that press
     * calls dismiss, which hides the panel and notifies the listener.
     */
    private void showMyDialog(int resId, final boolean close) {
        new AlertDialog.Builder(mContext)
        .setTitle(R.string.common_msg_title)
        .setMessage(resId)
        .setCancelable(false)
        .setPositiveButton(R.string.common_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        if(close){
                            dismiss();
                        }
                    }
                }).show();
    }

    /**
     * Lets the owner react when the panel is hidden, whether through dismiss or a closing error
     * dialog.
     */
    public interface DismissListener {
        void OnDismiss();
    }
}
