/*
 * Process-wide holder for the current device handle, its id, its channel and alarm-channel names,
 * and an untyped config object, so one part of the app can store them and another can read them.
 * Values are stored and returned by reference without checks, and read as null or 0 until set.
 */
package com.mm.android.direct.lupuscamLite;

import com.mm.android.avnetsdk.param.AV_HANDLE;

public class ConfigInstance {

	private static ConfigInstance m_conConfigInstance;
	private AV_HANDLE m_devide;
	private String[] m_ChannelNames;
	private String[] m_AlarmChannelNames;
	private Object m_ConfigInfo;
	private int    m_deviceId;
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static ConfigInstance getInstance(){
		if (m_conConfigInstance == null) {
			m_conConfigInstance = new ConfigInstance();
		}
		return m_conConfigInstance;
	}
	
	public AV_HANDLE getM_devide() {
		return m_devide;
	}

	public void setM_devide(AV_HANDLE m_devide) {
		this.m_devide = m_devide;
	}

	public String[] getM_ChannelNames() {
		return m_ChannelNames;
	}

	public void setM_ChannelNames(String[] m_ChannelNames) {
		this.m_ChannelNames = m_ChannelNames;
	}

	public Object getM_ConfigInfo() {
		return m_ConfigInfo;
	}

	public void setM_ConfigInfo(Object m_ConfigInfo) {
		this.m_ConfigInfo = m_ConfigInfo;
	}

	public int getM_deviceId() {
		return m_deviceId;
	}

	public void setM_deviceId(int m_deviceId) {
		this.m_deviceId = m_deviceId;
	}

	public String[] getM_AlarmChannelNames() {
		return m_AlarmChannelNames;
	}

	public void setM_AlarmChannelNames(String[] m_alarmChannelNames) {
		this.m_AlarmChannelNames = m_alarmChannelNames;
	}
}
