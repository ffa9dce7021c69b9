/*
 * Stores login settings (auto-login flag, account, password, cloud type) and one serialized
 * FileInfo in a private SharedPreferences file. Every getter and setter goes through getConfig(),
 * which opens the file on first use and caches it. Setters write each value with a synchronous
 * commit. FileInfo objects are Java-serialized, Base64-encoded and kept as a string under the key
 * fileInfo.
 */
package com.mm.android.clouddisk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.apache.commons.codec.binary.Base64;

public class PreferencesHelper {

	private static final String PRENAME = "gdmss_config";
	private static final String AUTOLOGIN = "isAutoLogin";
	private static final String ACCOUNT = "account";
	private static final String PASSWORD = "password";
	private static final String CLOUDTYPE = "cloudtype";

	private Context mContext = null;
	private SharedPreferences mConfig = null;

	/**
	 * The context is kept and used only when the preferences are first opened.
	 */
	public PreferencesHelper(Context context) {
		mContext = context;
	}

	public boolean isRemembern() {
		boolean remember = getConfig().getBoolean(AUTOLOGIN, false);
		return remember;
	}

	public void setRemember(boolean remember) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean(AUTOLOGIN, remember);
		editor.commit();
	}

	public void setAccount(String userName) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putString(ACCOUNT, userName);
		editor.commit();
	}

	public String getAccount() {
		// Returns null when no account has been saved.
		String username = getConfig().getString(ACCOUNT, null);
		return username;
	}

	public String getPassWord() {
		String password = getConfig().getString(PASSWORD, null);
		return password;
	}

	public void setPassowrd(String password) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putString(PASSWORD, password);
		editor.commit();
	}

	public String getCloudType() {
		String password = getConfig().getString(CLOUDTYPE, null);
		return password;
	}

	public void setCloudType(String password) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putString(CLOUDTYPE, password);
		editor.commit();
	}

	/**
	 * Opened lazily so construction does no I/O; later calls reuse the same SharedPreferences
	 * instance.
	 */
	private SharedPreferences getConfig() {
		if (mConfig == null) {
			mConfig = mContext.getSharedPreferences(PRENAME,
					Context.MODE_PRIVATE);
		}
		return mConfig;
	}
	
	public void SaveObjectToShared(FileInfo fileInfo) {
		SharedPreferences config = getConfig();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			// FileInfo must be Serializable; otherwise writeObject throws an IOException, which is
			// printed and nothing is stored.
			oos = new ObjectOutputStream(baos);
			// 将对象放到OutputStream中
			oos.writeObject(fileInfo);
			// 将对象转换成byte数组，并将其进行base64编码
			String fileInfo_base64 = new String(
					Base64.encodeBase64(baos.toByteArray()));
			// 将base64编码后的字符串写入SharedPreference中
			config.edit().putString("fileInfo", fileInfo_base64).commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public FileInfo getObjectFromShared() {
		FileInfo file = null;
		// An absent key falls back to an empty string, so no bytes are decoded.
		String list_base64 = getConfig().getString("fileInfo", "");
		byte[] base64 = Base64.decodeBase64(list_base64.getBytes());
		// 将字符串转换成ByteArrayInputStream
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		ObjectInputStream bis;

		// 将ByteArrayInputStream转换成ObjectInputStream，读取对象
		try {
			// Any failure here, from an empty or corrupt stream or an unknown class, is printed
			// and leaves file null.
			bis = new ObjectInputStream(bais);
			try {
				file = (FileInfo) bis.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
}
