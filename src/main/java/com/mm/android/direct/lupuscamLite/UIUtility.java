/*
 * Static helpers shared by the app's screens. They read cached values from raw XML config
 * resources, copy, create and delete files and folders, save bitmaps as JPEG to external storage,
 * turn date strings into SDK time values and check free storage space. parseConfigXml fills the
 * OEMConfig singleton through SAX listeners that share the static demos, demo and defaultGroup
 * fields. checkInit runs it before reading those values back for SDK startup. The version and item
 * list are parsed once and kept in static fields, so later calls skip the resource.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnewnetsdk.LogicControler;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.direct.db.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class UIUtility {
	public static String mPathName=null;
	public static int mId=-1;
	public static String mName=null;
	public static String mDesc=null ;
	public static boolean mBEdit=false;
	/**
	 * Cached text of the version tag. It stays null until getVersion parses the resource, and also
	 * when the tag is absent, in which case every call parses again.
	 */
	private static String mVersion=null;
	/**
	 * Cached comma-split text of the items tag. It stays null when the resource has no items
	 * element, so each call then reparses.
	 */
	private static String[] mItems = null;
	
	/**
	 * Returns the text of config/version from the raw version_config resource; the listener writes
	 * the body straight into the cache. Any resource or parse failure is rethrown unchecked, so
	 * callers get a RuntimeException rather than null.
	 */
	public static String getVersion(Context context) {
		if(UIUtility.mVersion!=null)return UIUtility.mVersion;
		RootElement root = new RootElement("config");
		Element version = root.getChild("version");
		version.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				UIUtility.mVersion=body;
			}
		});
		
		try {
			Xml.parse(context.getResources().openRawResource(R.raw.version_config), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return UIUtility.mVersion;
	}
	
	/**
	 * Splits the config/items text on commas, so "a,b,c" gives three entries. Nothing is trimmed,
	 * so "a, b" yields " b" with its leading space.
	 */
	public static String[] getFunctionItems(Context context){
		if(UIUtility.mItems!=null)
			return UIUtility.mItems;
		RootElement root = new RootElement("config");
		Element version = root.getChild("items");
		version.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				if(body!=null)
					UIUtility.mItems = body.split(",");
			}
		});
		
		try {
			Xml.parse(context.getResources().openRawResource(R.raw.version_config), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return UIUtility.mItems;
	}
	
	/**
	 * Maps an alarm type name to a fixed index of the push_type array: VideoMotion gives 0,
	 * VideoBlind 1, AlarmLocal 2, and both NoAnswerCall and CallNoAnswered give 3. Any other name
	 * falls back to the PIR alarm string. The array must hold at least seven entries, and a null
	 * type throws on the first equals.
	 */
	public static final String getAlarmStringByType(Context context, String strType){
		String[] mPushTypes = context.getResources().getStringArray(R.array.push_type);
		return (strType.equals("AlarmLocal"))? mPushTypes[2]
		:(strType.equals("VideoMotion"))? mPushTypes[0]
		:(strType.equals("VideoBlind"))? mPushTypes[1]
		:(strType.equals("StorageNotExist"))? mPushTypes[4]
		:(strType.equals("StorageLowSpace"))? mPushTypes[5]
		:(strType.equals("StorageFailure"))? mPushTypes[6]
		:(strType.equals("NoAnswerCall"))? mPushTypes[3]
		:(strType.equals("CallNoAnswered"))? mPushTypes[3]
		:context.getString(R.string.remote_type_alarm_PIR);
	}
	
	/**
	 * Copies src to dest through file channels in chunks of at most 20 MiB and returns the elapsed
	 * milliseconds. A 45 MiB file moves as 20, 20, then 5 MiB. The position is advanced by hand
	 * because transferTo with an explicit offset leaves the channel position unchanged.
	 */
	public static final long forTransfer(File src,File dest) throws Exception{
		final int EVERY_MAX_SIZE = 1024*1024*20;
		long start = new Date().getTime();
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(dest);		
		FileChannel inChannel = in.getChannel();
		FileChannel outChannel = out.getChannel();	
		int length = EVERY_MAX_SIZE;
		// An empty source never enters the loop, so dest is created empty.
		while(inChannel.position()!=inChannel.size()){
			if((inChannel.size()-inChannel.position())<EVERY_MAX_SIZE)
				length = (int)(inChannel.size()-inChannel.position());
			else
				length = EVERY_MAX_SIZE;		
			inChannel.transferTo(inChannel.position(), length, outChannel);
			inChannel.position(inChannel.position()+length);
		}
		in.close();
		out.close();
		inChannel.close();
		outChannel.close();
		long end = new Date().getTime();
		return end-start;
	}
	
	/**
	 * Creates each directory named before a slash, one level per recursive call, below prepath or
	 * the working directory when prepath is null. The segment after the last slash is not created,
	 * so "a/b/c.jpg" makes a and a/b. A path with no slash returns false, and the result reflects
	 * only the first level.
	 */
	public static boolean createFilePath(File prepath, String filePath){
		int temp = filePath.indexOf("/");
		if(temp==-1)return false;
		// A leading slash is stripped and the walk is rooted at "/" unless a base was given, so
		// "/snapshot/video/" builds under the root.
		if(temp==0){
			filePath = filePath.substring(temp+1,filePath.length());
			temp = filePath.indexOf("/");
			if(prepath==null)prepath = new File("/");
		}
		String path = filePath.substring(0,temp);
		File fpath = prepath==null?new File(path):new File(prepath.getPath()+"/"+path);
		if(!fpath.exists() && !fpath.mkdir())return false;
		// Recurses only when text remains after this slash; a trailing slash ends the walk once
		// the last folder exists.
		if(temp<filePath.length()-1){
			filePath = filePath.substring(temp+1,filePath.length());
			createFilePath(fpath, filePath);
		}
		return true;
	}
	/**
	 * Writes bitmap as a quality-100 JPEG to path after creating its parent folders, and returns
	 * true on success. It returns false at once when external storage is not mounted. On a null
	 * bitmap, a failed compress or any exception, the partly written file is deleted; the finally
	 * block closes the stream on every path.
	 */
	public static boolean saveBitmapToSDCard(Bitmap bitmap, String path){
		boolean bSaved = false;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return bSaved;
		FileOutputStream fOut = null;
		File file = null;
		try{
			// Keeps everything up to and including the last slash so every folder gets built; a
			// path without a slash gives an empty string, which createFilePath rejects.
			String strDir = path.substring(0, path.lastIndexOf('/')+1);
			UIUtility.createFilePath(null, strDir);
			file = new File(path);
			fOut = new FileOutputStream(file);
			if(bitmap==null||!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)){
				if(file!=null)
					file.delete();
				return bSaved;
			}
			bSaved=true;
		} catch (FileNotFoundException e) {
			if(file!=null)
				file.delete();
			bSaved=false;
			e.printStackTrace();
		} catch (Exception e){
			if(file!=null)
				file.delete();
			bSaved=false;
			e.printStackTrace();
		}finally{			
			if (fOut != null) {
				try {
					fOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}				
		}
		return bSaved;
	}
	
	
	/**
	 * Returns true when str contains none of the listed ASCII or full-width punctuation marks. For
	 * example, "cam1" passes while "cam#1" and "cam，1" fail.
	 */
	public static boolean stringFilter(String str){   
        String regEx="[`~!@#$%^&*+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p   =   Pattern.compile(regEx);      
        Matcher m   =   p.matcher(str);     
        return !m.find();
   }   
	/**
	 * Makes sure the snapshot/video folder exists on external storage. When AV_SDKInit returns
	 * false, it parses the raw config, starts the SDK with the package name and passes it a
	 * controller built from OEM values. parseConfigXml has to run before the OEMConfig getters are
	 * read, or they would not yet hold the config values.
	 */
	public static void checkInit(Activity activity){		
		String snapshotPath = Environment.getExternalStorageDirectory().getPath()+"/snapshot/video/";
		UIUtility.createFilePath(null,snapshotPath);
		if(!AVNetSDK.AV_SDKInit()){
			parseConfigXml(activity);
			AVNetSDK.AV_Startup(activity.getPackageName());
			OEMConfig oemConfig = OEMConfig.instance();
			LogicControler logicControler = new LogicControler();
			logicControler.oemString = oemConfig.getOemString();
			logicControler.identifier = oemConfig.getIdentifier();
			logicControler.isIdentifier = oemConfig.getIsIdentifier();
			AVNetSDK.AV_SetLogicControler(logicControler);
		}

	}
	
	/**
	 * Sends an HTTP POST to the given URL with 5-second connect and read timeouts and returns the
	 * response stream only on status 200. Any other status, a malformed URL or an I/O error
	 * returns null. The stream is handed to the caller still open.
	 */
	public static InputStream getinputStream(String result) {
		URL url;
		InputStream inputStream = null;
		try {
			url = new URL(result);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			if(conn.getResponseCode()==200){
				inputStream = conn.getInputStream();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}
	
	/**
	 * Deletes whatever is at sPath, choosing file or recursive directory removal; a missing path
	 * returns false.
	 */
	public static boolean DeleteFolder(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) { // 不存在返回 false
			return flag;
		} else {
			// 判断是否为文件
			if (file.isFile()) { // 为文件时调用删除文件方法
				return deleteFile(sPath);
			} else { // 为目录时调用删除目录方法
				return deleteDirectory(sPath);
			}
		}
	}
	
	/**
	 * Returns true for any existing regular file once delete has been called on it; a directory or
	 * missing path returns false.
	 */
	private static boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * Removes the tree depth-first: each file is deleted, each subdirectory is recursed into, and
	 * then the directory itself is deleted. It stops at the first child that fails and returns
	 * false, leaving later children in place. An empty directory skips the loop and is deleted
	 * directly.
	 */
	private static boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		boolean bFlag = false;
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return bFlag;
		}
		bFlag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				bFlag = deleteFile(files[i].getAbsolutePath());
				if (!bFlag)
					break;
			} // 删除子目录
			else {
				bFlag = deleteDirectory(files[i].getAbsolutePath());
				if (!bFlag)
					break;
			}
		}
		if (!bFlag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Parses strDateTime with the given pattern under US locale and copies the fields into an
	 * AV_Time through a Calendar in the default time zone. Calendar months count from 0, so March
	 * comes back as 2 and is stored as 3. The trailing argument is always 0, and an unparseable
	 * string returns null.
	 */
	public static AV_Time getTimeByString(String strDateTime, String strFormat){
		SimpleDateFormat format = new SimpleDateFormat(strFormat, Locale.US);
		Date date = null;
		try {
			date = format.parse(strDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		Calendar calendar = Calendar.getInstance();  
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		AV_Time alarmTime = new AV_Time(year, month, day, hour,minute,seconds,0);
		return alarmTime;
	}

	/**
	 * Scratch state for the parseConfigXml listeners: demos collects Device entries, demo is the
	 * device being filled and defaultGroup is the Group being built. Each is replaced when its
	 * start tag is seen.
	 */
	private static List<DemoDevice> demos = null;
	private static DemoDevice demo = null;
	private static Group defaultGroup = null;
	
	/**
	 * Reassigned to the singleton at the start of every parseConfigXml so the listeners have a
	 * target.
	 */
	private static OEMConfig oemConfig = null;
	
	/**
	 * Finishes the activity, first waiting for all listed threads when the list is not empty. A
	 * non-cancelable wait dialog stays up while a background thread joins each non-null entry in
	 * list order; an interrupted join is logged and the loop moves to the next thread. After the
	 * loop it dismisses the dialog and finishes.
	 */
	public static void waitUpdateExit(final ArrayList<Thread> updateList, final Activity activity) {
		if(!updateList.isEmpty()) {
			final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.common_msg_wait), activity.getString(R.string.common_msg_wait));
			progressDialog.setCancelable(false);
			new Thread() {
				@Override
				public void run() {
					for(int i=0,len=updateList.size();i<len;i++) {
						Thread t = updateList.get(i);
						if(t != null) {
							try {
								t.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					progressDialog.dismiss();
					activity.finish();
				}
			}.start();
		} else {
			activity.finish();
		}
	}
	
    /**
     * Returns true only when more than 30 MiB is free on external storage, computed as available
     * blocks times block size; exactly 30 MiB returns false.
     */
    public static boolean checkSDCard(){
    	File path = Environment.getExternalStorageDirectory(); 
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long availableSpare = availableBlocks*blockSize;
        if(availableSpare>30L*1024*1024){
        	return true;
        }else{
        	return false;
        }
    }
    
	/**
	 * Parses the raw config resource in one SAX pass and stores each recognised value in
	 * OEMConfig. Each Device element under Demo gets a fresh object, and its child texts are
	 * assigned as they close. The device is appended when Device ends, and the list is handed over
	 * when Demo ends. The Group, pushconfig and OEMRestrict sections are read through child
	 * listeners, while single tags such as oemString are stored as soon as their text ends.
	 */
	public static void parseConfigXml(Context context){
		
		oemConfig = OEMConfig.instance();

		RootElement root = new RootElement("config");
		Element demoDevices = root.getChild("Demo");
		Element demoDevice = demoDevices.getChild("Device");
		
		demoDevices.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes attributes) {
				// Each Demo element starts a new list, so a second Demo section hands over its own
				// list.
				demos = new ArrayList<DemoDevice>();
			}
		});
		
		demoDevices.getChild("Device").setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				// The text listeners below all write into whichever device this created most
				// recently.
				demo = new DemoDevice();
			}			
		});
		
		demoDevice.getChild("name").setEndTextElementListener(new EndTextElementListener(){			
			@Override
			public void end(String value) {
				demo.name = value;
			}
		});
		
		demoDevice.getChild("address").setEndTextElementListener(new EndTextElementListener(){			
			@Override
			public void end(String value) {
				demo.address = value;
			}
		});
		
		demoDevice.getChild("port").setEndTextElementListener(new EndTextElementListener(){			
			@Override
			public void end(String value) {
				demo.port = value;
			}
		});
		
		demoDevice.getChild("username").setEndTextElementListener(new EndTextElementListener(){			
			@Override
			public void end(String value) {
				demo.userName = value;
			}
		});
		
		demoDevice.getChild("password").setEndTextElementListener(new EndTextElementListener(){			
			@Override
			public void end(String value) {
				demo.passWord = value;
			}
		});
		
		demoDevice.getChild("channel").setEndTextElementListener(new EndTextElementListener(){
			
			@Override
			public void end(String value) {
				demo.channel = value;
			}
		});
		
		demoDevice.getChild("devicetype").setEndTextElementListener(new EndTextElementListener(){			
			@Override
			public void end(String value) {
				demo.deviceType = value;
			}
		});
		
		demoDevice.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				// Adds the completed device and clears the current one before the next Device
				// starts.
				demos.add(demo);
				demo = null;
			}
		});
		
		// setDemoDevices is called only when a Demo element closes, so a config without one leaves
		// the demo list untouched.
		demoDevices.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				oemConfig.setDemoDevices(demos);
			}
		});
		
		Element defaultGroup = root.getChild("Group");
		// The group is created on the opening tag so the name listener has an object to fill.
		defaultGroup.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				UIUtility.defaultGroup = new Group();
			}
		});
		
		defaultGroup.getChild("name").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String value) {
				UIUtility.defaultGroup.setGroupName(value);
			}
		});
		
		defaultGroup.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				oemConfig.setDefaultGroup(UIUtility.defaultGroup);
			}
		});
		
		Element oemString = root.getChild("oemString");
		oemString.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				oemConfig.setOemString(body);
			}
		});
		
		Element isSkipCheckPirate = root.getChild("isSkipCheckPirate");
		isSkipCheckPirate.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				oemConfig.setIsSkipCheckPirate(body);
			}
		});
		
		Element pushConfig = root.getChild("pushconfig");
		pushConfig.getChild("sender_id").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String value) {
				oemConfig.setSender_ID(value);
			}
		});
		pushConfig.getChild("apikey").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String value) {
				oemConfig.setApiKey(value);
			}
		});
		
		Element OEMRestrict = root.getChild("OEMRestrict");
		OEMRestrict.getChild("identifier").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String value) {
				oemConfig.setIdentifier(value);
			}
		});
		OEMRestrict.getChild("isIdentifier").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String value) {
				oemConfig.setIsIdentifier(value);
			}
		});
		
		Element enableVTO = root.getChild("EnableVTO");
		enableVTO.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				oemConfig.setEnableVTO(body);
			}
		});
		
		Element isOSVersion = root.getChild("IsOverSeasVerison");
		isOSVersion.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				oemConfig.setIsOSVersion(body);
			}
		
		});
		
		// Runs the pass that fires the listeners above in document order; a missing resource or
		// malformed XML becomes a RuntimeException.
		try {
			Xml.parse(context.getResources().openRawResource(R.raw.config), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {

			throw new RuntimeException(e);

		}
	}
	
	/**
	 * Opens the sliding menu with animation and refreshes the activity, only when the fragment
	 * sits in a MainActivity; a detached fragment's null activity fails the instanceof check and
	 * nothing happens.
	 */
	public static void showLeftMainMenu(Fragment fragment) {
		Activity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).getSlidingMenu().showMenu(true);
			((MainActivity) activity).refresh();
		}
	}
	/**
	 * Builds a 100 ms fade from full to half opacity; fill-after keeps the view at half opacity
	 * once the animation ends.
	 */
	public static Animation changeAlpha() {
		Animation aniAlp = new AlphaAnimation(1.0f, 0.5f);
		aniAlp.setDuration(100);
		aniAlp.setInterpolator(new AccelerateDecelerateInterpolator());
		aniAlp.setFillEnabled(true);
		aniAlp.setFillAfter(true);
		return aniAlp;
	}
	
	/**
	 * True for any index of 256 or more, false for 255 and below.
	 */
	public static boolean checkIndex(int itemIndex){
		return itemIndex>=256;
	}

}
