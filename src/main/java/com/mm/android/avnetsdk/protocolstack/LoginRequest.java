/*
 * Builds the login packet: a 32-byte header, then the username, two '&' bytes, the password, a
 * zero byte and a "Random:" line. The username, password and random value must be set, through the
 * setters or the public fields, before Serialize is called. m_strOEM picks how the credentials are
 * treated: left plain, shifted byte by byte for the watchnet value, or DES-encrypted through
 * NativeProtocolHelper for the sank value. mBCloudLogin changes one header byte. Deserialize
 * returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class LoginRequest implements IPDU{
	public static final String OEM_WATCHNET = "watchnet";
	public static final String OEM_SANK = "sank";
	public static final String OEM_SANK_DES_KEY = "OemSANKHDCVI";
	public String m_strUsername;
	public String m_strPassword;
	public String m_strOEM = "none";
	public String m_strRandom;
	public boolean mBCloudLogin = false;

	public byte[] Serialize()
	{
		/*User name*/
		byte[] byUsername = null;
		byte[] byPassword = null;
		int nUsernameLen = 0;
		int nPasswordLen = 0;

		try {
			byUsername = this.m_strUsername.getBytes("utf-8");
			byPassword = this.m_strPassword.getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		if (byUsername != null) {
			nUsernameLen = byUsername.length;
		}

		if (byPassword != null) {
			nPasswordLen = byPassword.length;
		}

		// For watchnet, each username byte is raised by 3, so "ab" becomes "de". A name longer
		// than 8 bytes has only its first byte shifted.
		if (m_strOEM.equals(OEM_WATCHNET)){
			if (nUsernameLen > 8) {
				byUsername[0] += 3;
			} else {
				for (int i = 0; i < nUsernameLen; i++) {
					byUsername[i] += 3;
				}
			}
		}else if(m_strOEM.equals(OEM_SANK)){
			byte[] des = null;
			byte[] enc = null;

			//用户名des处理
			des = new byte[((byUsername.length + 7) / 8) * 8 + 1];
			// The key and the input are copied into buffers one byte longer than their content,
			// which leaves a trailing zero byte.
			byte[] desKey = new byte[OEM_SANK_DES_KEY.getBytes().length + 1];
			System.arraycopy(OEM_SANK_DES_KEY.getBytes(), 0, desKey, 0, OEM_SANK_DES_KEY.getBytes().length);
			enc = new byte[byUsername.length + 1];
			System.arraycopy(byUsername, 0, enc, 0, byUsername.length);
			if(NativeProtocolHelper.desEncrypt(des, enc, 0, byUsername.length, desKey, OEM_SANK_DES_KEY.getBytes().length)){
				// On success the length becomes the padded size, des.length - 1. A 5-byte name
				// gives ((5+7)/8)*8 = 8 bytes. If encryption fails, the plain bytes and length are
				// kept.
				nUsernameLen = des.length - 1;
				byUsername = des;
			}

			//密码des处理
			des = new byte[((byPassword.length + 7) / 8) * 8 + 1];
			enc = new byte[byPassword.length + 1];
			System.arraycopy(byPassword, 0, enc, 0, byPassword.length);
			if(NativeProtocolHelper.desEncrypt(des, enc, 0, byPassword.length, desKey, OEM_SANK_DES_KEY.getBytes().length)){
				nPasswordLen = des.length - 1;
				byPassword = des;
			}
		}

		/* Random */
		String szRandom = String.format(Locale.US, "Random:%s\r\n\r\n", this.m_strRandom);

		byte[] byRandom = null;
		try {
			byRandom = szRandom.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// For user "admin", password "pw" and random "r", the extension is 5 + 2 + 2 + 12
		// ("Random:r\r\n\r\n") + 1 = 22 bytes, so the packet is 54 bytes.
		int nExtlen = nUsernameLen + nPasswordLen + 2/*&&*/ + byRandom.length + 1/*结尾的0*/;
		byte[] byRet = new byte[32 + nExtlen];

		byRet[0] = (byte)0xa0;
		byRet[3] = (byte)0x60;

		ExtByte.DWORD(byRet, 4, nExtlen);
		byRet[24] = (byte)0x04;
		byRet[25] = (byte)0x01;
		byRet[26] = (byte)0x03;

		byRet[27] = (byte)0x0;
		// Cloud login sets byte 27 to 6 instead of 0.
		if (this.mBCloudLogin) {
			byRet[27] = (byte)0x06;
		}

		byRet[30] = (byte)0xa1;
		byRet[31] = (byte)0xaa;

		//用户名
		System.arraycopy(byUsername, 0, byRet, 32, (nUsernameLen));

		byRet[32+(nUsernameLen)] = 0x26;
		byRet[32+(nUsernameLen)+1] = 0x26;

		System.arraycopy(byPassword, 0, byRet, 32 + (nUsernameLen) + 2, (nPasswordLen));
		byRet[32 + (nUsernameLen) + 2 + (nPasswordLen)] = 0x0;

		System.arraycopy(byRandom, 0, byRet, 32 + (nUsernameLen) + 2 + (nPasswordLen) + 1, byRandom.length);
		// Credentials of 8 bytes or fewer each are also copied into the header at offsets 8 and
		// 16. This step is skipped for sank, or when either credential is longer than 8 bytes.
		if(this.m_strOEM.equals(OEM_SANK) || (nUsernameLen > 8) || (nPasswordLen > 8)) {

		} else {
			//用户名
			if(byUsername != null)
				System.arraycopy(byUsername, 0, byRet, 8, (nUsernameLen));

			//密码
			if(byPassword != null)
				System.arraycopy(byPassword, 0, byRet, 16, (nPasswordLen));
		}
		//sank登陆加密
		if (this.m_strOEM.equals(OEM_SANK)) {
			// For sank, the 24 header bytes starting at offset 8 are DES-encrypted, and they are
			// written back in place only when encryption succeeds.
			byte[] des = new byte[16+8];
			if(NativeProtocolHelper.desEncrypt(des, byRet, 8, 8+16, OEM_SANK_DES_KEY.getBytes(), OEM_SANK_DES_KEY.getBytes().length)){
				System.arraycopy(des, 0, byRet, 8, 8+16);
			}
		}
		return byRet;
	}

	public boolean Deserialize(byte[] serialize)
	{
		return false;
	}

	public void setUsername(String strUsername){
		m_strUsername = strUsername;
	}

	public void setPassword(String strPassword){
		m_strPassword = strPassword;
	}

	public void setRandom(String strRandom){
		m_strRandom = strRandom;
	}
}
