package com.mm.android.direct.lupuscamLite;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.os.Environment;

/**
 * The phone's external storage for the job tests: one folder for the whole run (the screens keep its
 * path in static fields), emptied for each test, mounted, with the free space the phone reports.
 */
public class PhoneStorage {
	private static File s_root;

	/** Empties the storage, mounts it with freeMb free and makes the folders UIUtility.checkInit makes. */
	public static File prepare(long freeMb) throws Exception {
		if (s_root == null) {
			s_root = Files.createTempDirectory("sdcard").toFile();
		}
		ShadowEnvironment.setExternalStorageDirectory(s_root.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(s_root);
		// checkInit makes them relative to the working directory ("/" on a phone), so not here
		new File(s_root, "snapshot/video").mkdirs();
		setFree(freeMb);
		return s_root;
	}

	/** The free space StatFs reports for the storage, in MB. */
	public static void setFree(long mb) {
		ShadowStatFs.registerStats(s_root, (int) (mb * 512), (int) (mb * 256), (int) (mb * 256));
	}

	private static void delete(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
			files[i].delete();
		}
	}
}
