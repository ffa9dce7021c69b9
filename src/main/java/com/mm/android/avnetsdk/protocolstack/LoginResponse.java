/*
 * Parses the device's binary login reply into a device-info record, plus a few flags that are read
 * through getters. Deserialize first decides success from bytes 8 and 9. It then maps the
 * device-type code in byte 12 to a type name and a type number, and fills the channel, session,
 * video and alarm fields from fixed header offsets; the alarm, transfer and talk capabilities come
 * from DvrCap using that type number. Last, it scans the UTF-8 text after the 32-byte header for
 * key:value lines. Serialize returns null.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.param.DvrCap;
import com.mm.android.dahua.utility.LogHelper;

import java.io.UnsupportedEncodingException;

public class LoginResponse implements IPDU {

	/**
	 * Starts as true, and Deserialize only ever clears it.
	 */
	private boolean				m_bLoginSuccess = true; 
	private final static  int MD5ERRORCODE = 13;
	private int					m_resultCode;
	private int m_card_Query_Info; 
	private int m_multiPlayEnable;
	private int m_isQuickConfig;
	public String mRealmStr;
    public String mRandomStr;
	public boolean isLoginSuccess() {
		return m_bLoginSuccess;
	}

	public void setLoginSuccess(boolean m_bLoginSuccess) {
		this.m_bLoginSuccess = m_bLoginSuccess;
	}
	public Afk_dvrdevice_info getM_stuDevInfo() {
		return m_stuDevInfo;
	}
	public int getM_resultCode() {
		return m_resultCode;
	}

	private Afk_dvrdevice_info	m_stuDevInfo;
	public LoginResponse(){
		super();
		m_stuDevInfo = new Afk_dvrdevice_info();
	}

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		// Byte 9 is the result code. Login fails only when byte 8 is non-zero and the code is not
		// 13: byte 8 = 1 with code 1 fails, but byte 8 = 1 with code 13 does not.
		int nResult = serialize[9];
		m_resultCode = nResult;
		if (serialize[8]==0 || nResult==MD5ERRORCODE) {
			
		} else {
			m_bLoginSuccess = false;
		}
		
		// nType defaults to 25, and the default case keeps that value for unlisted codes.
		int nType = 25;
		int type = (int)(serialize[12] & 0xff);
		switch (type) {
		case 70: {
			m_stuDevInfo.szDevType = "DH_ITC_HWS";
			nType = 35;
			break;
		}
		case 254:
			nType =25;
			LogHelper.d("deviceType", "设备类型返回码: "+type, null);
			break;
		case 255:
			nType = 25; 
			// For code 255, the type name is read from the text after the header, using byte 4 as
			// its length.
			m_stuDevInfo.szDevType = new String(serialize,32, serialize[4]);
			break;
		case 4:
			m_stuDevInfo.szDevType = "DHDVR_ATM";
			nType = 15 ;
			break;
		case 5:
			m_stuDevInfo.szDevType = "DHNVS_NVS_S";
			nType = 23 ;
			break;
		case 6:
			m_stuDevInfo.szDevType = "DHNVS_NVS_E";
			nType = 24 ;
			break;
		case 10:
			m_stuDevInfo.szDevType = "DHDVR_NVS_B";
			nType = 21 ;
			break;
		case 11:
			m_stuDevInfo.szDevType = "DHNVS_NVS_H";
			nType = 22 ;
			break;
		case 60:
			m_stuDevInfo.szDevType = "DH_IPC_A6";
			nType = 20 ;
			break;
		case 0:
			m_stuDevInfo.szDevType = "DHDVR_HB";
			nType = 10 ;
			break;
		case 1:
			m_stuDevInfo.szDevType = "DHDVR_GB";
			nType = 9 ;
			break;
		case 2:
			m_stuDevInfo.szDevType = "DHDVR_LB";
			nType = 8 ;
			break;
		case 3:
			m_stuDevInfo.szDevType = "DHDVR_NONREALTIME";
			nType = 2 ;
			break;
		case 7:
			m_stuDevInfo.szDevType = "DHDVR_NB";
			nType = 16 ;
			break;
		case 8:
			m_stuDevInfo.szDevType = "DHDVR_LN";
			nType = 17 ;
			break;
		case 9:
			m_stuDevInfo.szDevType = "DHDVR_BAV";
			nType = 18 ;
			break;
		case 50:
			m_stuDevInfo.szDevType = "DHSDIP";
			nType = 19 ;
			break;
			
		case 51:
			m_stuDevInfo.szDevType = "DHIPC";
			nType = 20 ;
			break;
		case 55:
			m_stuDevInfo.szDevType = "DH_IPC_400";
			nType = 20 ;
			break;
		case 61:
			m_stuDevInfo.szDevType = "DH_DVR_N5";
			nType = 27 ;
			break;
		case 62:
			m_stuDevInfo.szDevType = "DH_DVR_MIX_DVR";
			nType = 28 ;
			break;
		case 63:
			// Code 63 is split by byte 13: a value of 1 gives type 30, and any other value gives
			// type 29.
			if (1 == (serialize[13]))
			{
				m_stuDevInfo.szDevType = "DH_SVR_BS";
				nType = 30 ;
			}
			else
			{
				m_stuDevInfo.szDevType = "DH_SVR_SERIAL";
				nType = 29 ;
			}
			break;
		case 65:
			m_stuDevInfo.szDevType = "DH_NVR_SERIAL";
			nType = 31 ;
			break;
		case 66: 
			m_stuDevInfo.szDevType = "DH_DVR_N51";
			nType = 32;
			break;
		case 67:
			m_stuDevInfo.szDevType = "DH_ITSE_SERIAL";
			nType = 33;
			break;
		case 68:
			m_stuDevInfo.szDevType = "DH_ITC_SERIAL"; 
			nType = 34;
			break;
		case 12:
			m_stuDevInfo.szDevType = "DH_NVD_SERIAL";
			// Code 12 forces result code 11 and failure, then returns at once, so no further
			// device fields are filled.
			m_resultCode = 11;
			m_bLoginSuccess = false;
		
			return false;
		default:
			m_stuDevInfo.szDevType = "Unknown device type.";
			break;
		}
		Log.d("aa", "deviceType: "+m_stuDevInfo.szDevType);
		//设置协议版本
		m_stuDevInfo.protocol_version = serialize[3] >> 4;
		
		// The four session bytes at offset 16 are copied into a new array, so later writes to the
		// reply buffer do not change sessionId.
		byte[] temp = new byte[4];
		System.arraycopy(serialize, 16, temp, 0, 4);
		m_stuDevInfo.sessionId = temp;
				
		m_stuDevInfo.type = nType;
		// Byte 2 is the high byte of the channel count and byte 10 the low byte, so the values 1
		// and 4 give 260.
		m_stuDevInfo.channelcount = (serialize[2] & 0xff) * 256 + (serialize[10] & 0xff);

		// A non-zero byte 1 sets ispreview, and the same byte is stored raw as m_multiPlayEnable
		// below. A zero in byte 28 means PAL.
		m_stuDevInfo.ispreview = (0 == serialize[1] ? false : true);
		m_stuDevInfo.ispal = (0 == serialize[28] ? true : false);
		m_stuDevInfo.version = 0;

		m_stuDevInfo.enctype = serialize[11];
		m_stuDevInfo.alarminputcount = DvrCap.alarminputCount(nType, serialize);
		m_stuDevInfo.alarmoutputcount = DvrCap.alarmoutputCount(nType, serialize);
		m_stuDevInfo.istrans = DvrCap.transability(nType);
		//语音呼叫
		m_stuDevInfo.istalk = DvrCap.talkability(nType);
		
		// The card-query flag is 1 when bit 3 (mask 0x08) of byte 31 is set.
		m_card_Query_Info = ((serialize[31] & 0x08) == 0)?0:1;
		
		m_multiPlayEnable = (int) serialize[1];
		
		m_isQuickConfig = (int)serialize[20];
		m_stuDevInfo.IsQuickConfig = m_isQuickConfig;
		m_stuDevInfo.AnalogChnNum = (int)serialize[29];
		
		// 获取登录响应返回的扩展数据
		String strReservedData_Login = null;
		
		try {
			// Everything after the 32-byte header is decoded as UTF-8 text holding lines such as
			// "Realm:value\r\n".
			strReservedData_Login = new String(serialize,32,serialize.length-32,"utf-8");
			LogHelper.d("login", "登录扩展数据："+strReservedData_Login, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(null != strReservedData_Login && !strReservedData_Login.trim().equals(""))
		{
			String field = "Authorization:";
			if(strReservedData_Login.contains(field))
			{
				// Each key is found at its last occurrence, and its value runs up to the next CRLF
				// with no trimming, so "Mac:00AA\r\n" gives "00AA".
				int authorizationStart = strReservedData_Login.lastIndexOf(field)+field.length();
				int authorizationEnd = strReservedData_Login.indexOf("\r\n", authorizationStart);
				// The Authorization value is stored as strBackRandom, while the Random value goes
				// to mRandomStr.
				m_stuDevInfo.strBackRandom = strReservedData_Login.substring(authorizationStart,authorizationEnd );
			}
			
			String mac = "Mac:";
			if(strReservedData_Login.contains(mac))
			{
				int startMac = strReservedData_Login.lastIndexOf(mac)+ mac.length();
				int endMac = strReservedData_Login.indexOf("\r\n", startMac);
				m_stuDevInfo.strMac = strReservedData_Login.substring(startMac,endMac);
			}

            String realm = "Realm:";
            if (strReservedData_Login.contains(realm)) {
                int realmStart = strReservedData_Login.lastIndexOf(realm) + realm.length();
                int realmEnd = strReservedData_Login.indexOf("\r\n", realmStart);
                mRealmStr = strReservedData_Login.substring(realmStart, realmEnd);
            }

            String random = "Random:";
            if (strReservedData_Login.contains(random)) {
                int randStart = strReservedData_Login.lastIndexOf(random) + random.length();
                int randEnd = strReservedData_Login.indexOf("\r\n", randStart);
                mRandomStr = strReservedData_Login.substring(randStart, randEnd);
            }

            // 扩展数据中的 DeviceClass 覆盖上面得到的设备类型
            String deviceTypeStr = "DeviceClass:";
            if (strReservedData_Login.contains(deviceTypeStr)) {
            	int devTypeStart = strReservedData_Login.lastIndexOf(deviceTypeStr ) + deviceTypeStr.length();
            	int devTypeEnd = strReservedData_Login.indexOf("\r\n", devTypeStart);
            	m_stuDevInfo.szDevType = strReservedData_Login.substring(devTypeStart, devTypeEnd);
			}
            LogHelper.d("deviceType", "deviceType: "+m_stuDevInfo.szDevType, null);
		}
		
		return m_bLoginSuccess;
	}

	public int getM_card_Query_Info() {
		return m_card_Query_Info;
	}

	public int getM_multiPlayEnable() {
		return m_multiPlayEnable;
	}
	
	public int getM_isQuickConfig() {
		return m_isQuickConfig;
	}
	
}
