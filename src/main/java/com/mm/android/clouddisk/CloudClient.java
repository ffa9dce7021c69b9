/*
 * A static bridge to the native cloud-storage library loaded in the static block. One session
 * handle, Token, is shared by every call. CloudClientLogin creates and logs in that session. Each
 * other wrapper first checks it with IsTokenValid; on failure it shows an offline toast through
 * the caller's Handler and returns its failure value without calling native code. The last login's
 * type, user and password are kept so a repeated login with the same values reuses the session.
 */
package com.mm.android.clouddisk;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mm.android.direct.lupuscamLite.MyApplication;
import com.mm.android.direct.lupuscamLite.R;

import java.io.UnsupportedEncodingException;

public class CloudClient {
	
	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("cloudClient");
	}
	public static String Type_DropBox ="Dropbox";
	public static String Type_Kuaipan = "Kuaipan";
	public static String Type_SkyDrive = "SkyDrive";
	public static String Type_Huawei = "Huawei";
	static	String preType = "";
	static  String preUser="";
	static  String prePassword ="";
	static boolean loginState = false;
	
	/**
	 * The native session handle. 0 means no client has been created yet, which is also the only
	 * time the module gets initialized.
	 */
	public static int Token = 0;

	/**
	 * The native check reports a valid token as 1. The toast is posted to handler because callers
	 * such as the channel list loader run on worker threads, and the toast must be shown on the
	 * handler's thread.
	 */
	private static boolean checkTokenValid(Handler handler){
		boolean bRet = true;
		if(1 != IsTokenValid(Token)){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(MyApplication.getInstance(), R.string.cloud_disk_offline, Toast.LENGTH_SHORT).show();
				}
			});
			
			bRet = false;
		}
		
		return bRet;
	}
	
	public static native int SetLogPrint(boolean pring);
	static native int ClientLogin(int token,String rootDir);
	private native static int CreateCloudClient(String account,String password);
	private native static int IsTokenValid(int token);
	private native static int ClientLogout(int token);
	private native static int ReleaseCloudClient(int token);
	private native static String GetInfo(int token);
	private native static int InitCloudClientMdl();
	private native static int DestroyCloudClientMdl();
	
	private native static String list(int token, byte[] path, int length);
	private native static boolean startDownload(int token, String path, String localPath, double dbFirstPos, double dbLastPos, Object strLogPath);
	private native static boolean stopDownload(int token, String path);	
	private native static boolean remove(int token, String jsonParams);
	private native static String shareFile(int token, String jsonParams);
	private native static boolean getThumbnail(int token, String localFilePath, String strFileName, int nMemSize);
	
	/**
	 * Returns the native GetInfo text for the session, or an empty string when login fails. A new
	 * session is made when not logged in, when any credential differs or when the token is
	 * invalid. The old handle is released before the new one replaces it, and type is passed as
	 * ClientLogin's root directory argument.
	 */
	static String CloudClientLogin(String type, String user, String password) {
		Log.d("disk", "type= " + type + "  user=" + user);
		if(Token == 0)
			InitCloudClientMdl();
		
		// log in again when the account changed or the current token is no longer valid
		if(!loginState ||!preType.equals(type) ||!preUser.equals(user) ||!prePassword.equals(password)
				|| 1 != IsTokenValid(Token)){
			preType = type;
			preUser = user;
			prePassword = password;
			
			if(Token != 0)
				ReleaseCloudClient(Token);
			
			Token = CreateCloudClient(user, password);
			
			if(1 != ClientLogin(Token, type)){
				loginState = false;
				return "";
			}

			loginState = true;
		}
		
		return GetInfo(Token);
	}
	
	static void ClientLogout(Handler hander){
		if(checkTokenValid(hander)){
			ClientLogout(Token);
		}
	}
		
	static String getFileList(Handler hander,String strPath){
		String strRet = null;
		
		if(checkTokenValid(hander)){
			try {

				// The native side gets the UTF-8 bytes and their byte count, which differs from
				// the character count for non-ASCII paths; for example "é" is one char but two
				// bytes.
				strRet = list(Token, strPath.getBytes("UTF-8"), strPath.getBytes("UTF-8").length);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return strRet;
	}

	/**
	 * Returns -1 when the token check fails, 0 when the native call returns true and 1 when it
	 * returns false.
	 */
	static int startDownload(Handler mHandler, String cloudPath,
			String localPath, double firstBytePost, double lastBytePost,
			Object tag) {
		int nRet = -1;
		if (checkTokenValid(mHandler)) {
			boolean bRet = startDownload(Token, cloudPath, localPath,
					firstBytePost, lastBytePost, tag);
			nRet = bRet ? 0 : 1;
		}
		return nRet;
	}

	static boolean stopDownload(Handler mHandler, String strPath){
		boolean bRet=false;

		if(checkTokenValid(mHandler)){
			bRet = stopDownload(Token, strPath);
		}
		return bRet;
	}
	
	static boolean deleteFile(Handler hander,String strParam){
		boolean isSucess=false;
		
		if(checkTokenValid(hander)){
			isSucess = remove(Token, strParam);
		}
		
		return isSucess;
		
	}
	
	static String shareFile(Handler hander,String strParam){
		String strRet = null;
		
		if(checkTokenValid(hander)){
			strRet = shareFile(Token, strParam);				
		}
		
		return strRet;
	}
	
	static boolean getThumbnailFile(Handler hander,String strFilePath,String strDstFile,int isize){
		boolean isSucess=false;
		
		if(checkTokenValid(hander)){
			isSucess = getThumbnail(Token, strFilePath, strDstFile,isize);
		}
		
		return isSucess;
	}
	

}
