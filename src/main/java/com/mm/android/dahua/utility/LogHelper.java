package com.mm.android.dahua.utility;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log of the app. setLogMode switches the three outputs: logcat, a daily file under the
 * path given by setLogSavePath, and the tag filter; with the filter on, only tags named in
 * setFilterTagList are written. All are off until setLogMode turns them on.
 */
public class LogHelper {

	private static boolean mPrintLog = false;
	private static boolean mSaveLog = false;
	private static boolean mFilterTag = false;
	private static String mLogSavePath;
	private static ArrayList<String> mFilterTagList = new ArrayList<String>();

	public static synchronized void setLogMode(boolean printLog, boolean saveLog, boolean filterTag) {
		mPrintLog = printLog;
		mSaveLog = saveLog;
		mFilterTag = filterTag;
	}

	public static synchronized void setLogSavePath(String path) {
		mLogSavePath = path;
	}

	public static synchronized void setFilterTagList(ArrayList<String> filterTagList) {
		mFilterTagList = filterTagList != null ? filterTagList : new ArrayList<String>();
	}

	/**
	 * Logs msg under tag; where, when given, is the caller's position and is added to the text.
	 */
	public static synchronized void d(String tag, String msg, StackTraceElement where) {
		if (!mPrintLog && !mSaveLog) {
			return;
		}
		if (mFilterTag && !mFilterTagList.contains(tag)) {
			return;
		}
		String text = msg;
		if (where != null) {
			text = "[" + where.getFileName() + ":" + where.getLineNumber() + " "
					+ where.getMethodName() + "] " + msg;
		}
		if (mPrintLog) {
			Log.d(tag, text);
		}
		if (mSaveLog && mLogSavePath != null) {
			writeFile(tag, text);
		}
	}

	private static void writeFile(String tag, String text) {
		Date now = new Date();
		File dir = new File(mLogSavePath);
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		String name = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log";
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(dir, name), true);
			writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + tag
					+ ": " + text + "\n");
		} catch (Exception e) {
			Log.e("LogHelper", "write log failed", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// nothing more to do
				}
			}
		}
	}
}
