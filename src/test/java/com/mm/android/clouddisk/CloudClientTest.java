package com.mm.android.clouddisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] mVideo = new byte[200 * 1024];

	@Before
	public void setUp() throws Exception {
		File home = new File(tmp.getRoot(), "cloud/Dropbox/me@example");
		new File(home, "cam1/ch1/2026-12-15/REC").mkdirs();
		write(new File(home, ".password"), "secret".getBytes("UTF-8"));
		for (int i = 0; i < mVideo.length; i++) {
			mVideo[i] = (byte) i;
		}
		write(new File(home, "cam1/ch1/2026-12-15/REC/10.00.00.dav"), mVideo);
		System.setProperty("clouddisk.root", new File(tmp.getRoot(), "cloud").getPath());
	}

	@Test
	public void logsInListsAndDownloadsAFile() throws Exception {
		Handler handler = new Handler(Looper.getMainLooper());
		assertEquals("", CloudClient.CloudClientLogin(CloudClient.Type_DropBox, "me@example", "wrong"));
		assertFalse(CloudClient.CloudClientLogin(CloudClient.Type_DropBox, "me@example", "secret").isEmpty());

		List<CommonFileInfo> devices = CommonFileInfo.praseJson(CloudClient.getFileList(handler, "/"));
		assertEquals(1, devices.size());
		assertEquals("/cam1", devices.get(0).path);
		assertTrue(devices.get(0).isDir);
		List<CommonFileInfo> files = CommonFileInfo.praseJson(
				CloudClient.getFileList(handler, "/cam1/ch1/2026-12-15/REC"));
		assertEquals(mVideo.length, files.get(0).length);

		// a first part is on disk already: the download resumes after it
		File local = new File(tmp.getRoot(), "video/10.00.00.dav.davcache");
		local.getParentFile().mkdirs();
		write(local, java.util.Arrays.copyOf(mVideo, 1000));
		final long[] notified = { 0 };
		DownInfo progress = new DownInfo(1000) {
			@Override
			void NotifyDownInfo(int nlen) {
				notified[0] += nlen;
			}
		};
		assertEquals(0, CloudClient.startDownload(handler, local.getPath(), files.get(0).path, local.length(),
				files.get(0).length, progress));
		assertArrayEquals(mVideo, Files.readAllBytes(local.toPath()));
		assertEquals(mVideo.length - 1000, notified[0]);
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}
}
