/*
 * Holds the result of a login. Besides the serial type and error code, it reports the device's
 * preview support, model, counts of channels and alarm inputs and outputs, analog and zero-channel
 * preview support with counts, device type, video standard and protocol version.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_Login{
	public AV_Device_SerialType emDeviceSerial;
	public AV_Login_ErrorCode emErrorCode;
	public boolean isSupportPreview;                   //是否支持预览
	public String strDeviceType;                                 //设备型号
	public int nChannelCount;                         //设备通道数
	public int nAlarmInCount;                    		//报警输入路数
	public int nAlarmOutCount;                    		//报警输出路数
	public boolean abAnalogChnNum;                    //是否支持模拟通道预览
	public int nAnalogChnNum;                         //支持模拟通道数
	public boolean abDigitalChnNum;                   //是否支持零通道预览
	public int nDigitalChnNum;                        //支持零通道预览数
	
	public int nDeviceType;                           //设备类型
	public int nVideoStandard;                        //当前视频制式
	public int nProtocolVersion;                            //设备对协议的支持版本
}
