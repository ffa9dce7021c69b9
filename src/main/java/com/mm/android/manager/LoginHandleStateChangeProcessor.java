/*
 * Refreshes a device's stored channel names and preview-support flag after each successful login.
 * onDeviceRealLogin wraps the LoginHandle in a task and posts it to TaskProcessorCenter with this
 * object as receiver. onTask then dispatches that task type to updateDeviceInfo, which queries the
 * SDK session and writes the results through ChannelManager and DeviceManager.
 */
package com.mm.android.manager;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;

public class LoginHandleStateChangeProcessor implements LoginHandleStateChangeListener, ITaskReceiver{
	private final static int TASK_UPDATE_DEVICE_INFO = 0;
	private static LoginHandleStateChangeProcessor This = null;
	public static synchronized LoginHandleStateChangeProcessor instance(){
		if (null == This)
			This = new LoginHandleStateChangeProcessor();
		return This;
	}

	@Override
	public void onDeviceRealLogin(LoginHandle loginHandle) {
		Task taskUpdateDevInfo = new Task(TASK_UPDATE_DEVICE_INFO, loginHandle);
		TaskProcessorCenter.instance().postTask(taskUpdateDevInfo, this);
	}
	
	private void updateDeviceInfo(Object param){
		LoginHandle loginHandle = (LoginHandle) param;
		int devID = loginHandle.getDeviceID();
		//更新名称
		AV_IN_Config inParam = new AV_IN_Config();  
		AV_OUT_Config outParam = new AV_OUT_Config(); 
		
		inParam.type =  E_ConfigType.CHANNEL_NAME;
		// Reads the channel names over the logged-in session; outParam.value is then used as a
		// String array, and names are saved only if the query succeeded.
		boolean bRet = AVNetSDK.AV_GetDeviceConfig(loginHandle.getHandle(), inParam, outParam);
		if (bRet){
			ChannelManager.instance().updateChannelNames(devID, (String[])outParam.value);//更新通道名称	
		}		

		// For devices whose type string does not contain "NVR", the preview flag from the login
		// output is compared with the stored device.
		if (!((CDevice)loginHandle.getHandle()).getDevInfo().szDevType.contains("NVR")) {
			//查询设备是否支持预览
			boolean isSupportLivew = loginHandle.getLoginResult().isSupportPreview;
			Device dev = DeviceManager.instance().getDeviceByID(devID);
			// Nothing is written when the flag already matches. Otherwise the flag, the channel
			// count (the number of names, if the query returned any) and the device are saved, and
			// insertZeroChannel is called for it.
			if (dev.isSupportPreview() != isSupportLivew){
				dev.setSupportPreview(isSupportLivew);
				if (bRet && outParam.value != null)
					dev.setChannelCount(((String[])outParam.value).length);
				DeviceManager.instance().updateDevice(dev);
				ChannelManager.instance().insertZeroChannel(dev);
			}
		}
	}

	@Override
	public void onTask(Task task) {
		switch (task.getType()) {
		case TASK_UPDATE_DEVICE_INFO:
			this.updateDeviceInfo(task.getParameter());
			break;

		default:
			break;
		}
		
	}

}
