package com.mm.android.clouddisk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * File helpers of the cloud disk thumbnails.
 */
public class Utils {

	/**
	 * Opens the local file; null when it is missing or cannot be read.
	 */
	public static InputStream getInputStream(String localPath) {
		try {
			File file = new File(localPath);
			if (file.isFile()) {
				return new FileInputStream(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the bitmap as JPEG to the file named by key, creating its folder.
	 */
	public static void saveBitmapToSDCard(Bitmap bmp, String key) {
		if (bmp == null || key == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			File file = new File(key);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
