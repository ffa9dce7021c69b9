/*
 * Turns error codes into string resource ids for the app's alert dialogs. A lazily created single
 * instance fills three maps in its constructor: one for plain int codes, one for login enum codes
 * and one for password-change enum codes. The three getMsg overloads pick a map by the argument's
 * type. A code missing from its map yields common_msg_request_timeout, and the login overload also
 * logs it. The maps are only filled in the constructor and are read afterwards.
 */
package com.mm.android.direct.lupuscamLite;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_ModifyPW_ErrorCode;
import com.mm.android.dahua.utility.LogHelper;

import java.util.HashMap;

/**
 * 该类用来管理常用的错误信息 使信息的显示不用用户知道错误码
 * 
 * 信息经过多级抽象 1.底层错误码 2.本工具的错误码 3.错误信息
 * 
 */
public class MsgHelper
{
    
    /**
     * 类的实例
     */
    private static MsgHelper mInstance;
    
    /**
     * 通用的错误信息
     */
    private HashMap<Integer, Integer> mErrorMap;
    
    /**
     * 登陆操作的错误信息
     */
    private HashMap<AV_Login_ErrorCode, Integer> mLoginMap;
    
    /**
     * 修改密码操作的错误信息
     */
    private HashMap<AV_ModifyPW_ErrorCode, Integer> mModifyMap;
    
    /**
     * 私有化构造函数，单例模式
     */
    private MsgHelper()
    {
        // Keys are boxed Integers, and getMsg(int) boxes its argument the same way, so lookups
        // match by numeric value.
        mErrorMap = new HashMap<Integer, Integer>();
        // 网络操作的错误码
        mErrorMap.put(AVNetSDK.AV_NET_WAIT_TIMEOUT, R.string.common_msg_request_timeout);
        mErrorMap.put(AVNetSDK.AV_Unsupport_Error, R.string.common_msg_dev_not_supported);
        mErrorMap.put(AVNetSDK.AV_NO_PERMISSION, R.string.common_msg_no_permission);
        // 视频操作的错误信息
        mErrorMap.put(-5, R.string.player_resolution_not_supportd);
        mErrorMap.put(-7, R.string.pb_create_file_failed);
        mErrorMap.put(AVNetSDK.AV_NO_Record, R.string.pb_no_record);
        // 告警操作的错误信息
        mErrorMap.put(AVNetSDK.AV_ALARM_OUT_NULL, R.string.alarm_get_alarm_failed);
        mErrorMap.put(AVNetSDK.AV_ALARM_NOT_SUPPORT, R.string.alarm_cfg_not_supported);
        // 针对预览抓图的错误信息
        mErrorMap.put(-9, R.string.preview_snapshot_failed_check_sdcard);
        // sdk中的错误码
        mErrorMap.put(AVNetSDK.AV_OUT_OF_MEMORY, R.string.common_msg_low_memory);
        mErrorMap.put(-2, R.string.common_msg_unknow_error);
        // 登陆错误
        mLoginMap = new HashMap<AV_Login_ErrorCode, Integer>();
        // Connect and Timeout both map to login_timeout, so the user sees the same message for
        // both.
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Connect, R.string.login_timeout);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Password, R.string.login_psw_error);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_UserName, R.string.common_msg_user_not_exist);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Timeout, R.string.login_timeout);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_ReLogin, R.string.login_user_logined);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Locked, R.string.login_user_locked);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Blacklist, R.string.login_user_in_black_list);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_DeviceBusy, R.string.login_system_busy);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_ExceedMaxUserNum, R.string.login_out_of_max_con);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Wrong_Version, R.string.login_sys_version_error);
        mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Wrong_NoSupport, R.string.common_msg_dev_not_supported);
        // 修改密码错误码
        mModifyMap = new HashMap<AV_ModifyPW_ErrorCode, Integer>();
        // The success code is mapped too, so a successful change also gets its message from
        // getMsg.
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_OK, R.string.common_msg_pwd_modify_success);
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error, R.string.common_msg_pwd_modify_faild);
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Password, R.string.common_msg_pwd_modify_pwd_error);
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_Password_NotMatched, R.string.common_msg_pwd_modify_dif_pwd);
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_NotAllowed_Modify, R.string.common_msg_pwd_modify_not_allowed);
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Numbers, R.string.common_msg_pwd_modify_exceed_times);
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Intension, R.string.common_msg_pwd_modify_low_safe);
        mModifyMap.put(AV_ModifyPW_ErrorCode.AV_ModifyPW_noPremission, R.string.common_msg_no_permission);
    }
    
    /**
     * 获取MsgHelper的一个实例，单例模式
     * 
     * @return MsgHelper的一个实例
     */
    public static synchronized MsgHelper instance()
    {
        if (mInstance == null)
        {
            mInstance = new MsgHelper();
        }
        return mInstance;
    }
    
    /**
     * 根据错误码获取提示信息
     * 
     * @param errorCode
     *            使用方法操作错误码，底层未归一经过第一次转化
     * @return 获取对应的提示信息资源ID
     */
    public int getMsg(int errorCode)
    {
        // The check comes first because get returns an Integer; a missing key would give null, and
        // unboxing it would throw NullPointerException. For example, AVNetSDK.AV_NO_Record gives
        // pb_no_record, while a code never put in the map gives common_msg_request_timeout.
        if (!mErrorMap.containsKey(errorCode))
        {
            return R.string.common_msg_request_timeout;
        }
        return mErrorMap.get(errorCode);
    }
    
    /**
     * 根据登陆信息的错误码获取提示信息
     * 
     * @param errorCode
     *            登陆操作的错误码，底层未归一经过第一次转化
     * @return 获取对应的提示信息资源ID
     */
    public int getMsg(AV_Login_ErrorCode errorCode)
    {
        if (!mLoginMap.containsKey(errorCode))
        {
            // getStackTrace()[0] is the frame of this method, so the log line shows where the
            // unmapped login code was caught.
            LogHelper.d("login", "----> 获取失败错误码：" + errorCode, new Throwable().getStackTrace()[0]);
            return R.string.common_msg_request_timeout;
        }
        return mLoginMap.get(errorCode);
    }
    
    /**
     * 根据修改密码的错误码获取提示信息
     * 
     * @param errorCode
     *            修改密码操作的错误码，底层未归一经过第一次转化
     * @return 获取对应的提示信息资源ID
     */
    public int getMsg(AV_ModifyPW_ErrorCode errorCode)
    {
        // Same fallback rule as the int overload, applied to password-change results.
        if (!mModifyMap.containsKey(errorCode))
        {
            return R.string.common_msg_request_timeout;
        }
        return mModifyMap.get(errorCode);
    }
}
