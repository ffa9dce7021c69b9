// Stand-in for the native cloud-disk library under Robolectric: CloudClient's native methods call CloudDisk.
package com.mm.android.stubs.cloud;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these static methods in place of CloudClient's native ones when this shadow is
 * configured.
 */
@Implements(className = "com.mm.android.clouddisk.CloudClient")
public class ShadowCloudClient {

	/**
	 * Logging, module init and destroy succeed with 0 and do not touch CloudDisk.
	 */
	@Implementation
	protected static int SetLogPrint(boolean print) {
		return 0;
	}

	@Implementation
	protected static int InitCloudClientMdl() {
		return 0;
	}

	@Implementation
	protected static int DestroyCloudClientMdl() {
		return 0;
	}

	@Implementation
	protected static int CreateCloudClient(String account, String password) {
		// The remaining methods forward their arguments unchanged to CloudDisk and return its
		// result.
		return CloudDisk.CreateCloudClient(account, password);
	}

	@Implementation
	protected static int ClientLogin(int token, String rootDir) {
		return CloudDisk.ClientLogin(token, rootDir);
	}

	@Implementation
	protected static int IsTokenValid(int token) {
		return CloudDisk.IsTokenValid(token);
	}

	@Implementation
	protected static int ClientLogout(int token) {
		return CloudDisk.ClientLogout(token);
	}

	@Implementation
	protected static int ReleaseCloudClient(int token) {
		return CloudDisk.ReleaseCloudClient(token);
	}

	@Implementation
	protected static String GetInfo(int token) {
		return CloudDisk.GetInfo(token);
	}

	@Implementation
	protected static String list(int token, byte[] path, int length) throws IOException {
		return CloudDisk.list(token, path, length);
	}

	/** While set, each downloaded chunk is reported only once it counts down, as on a slow network. */
	public static volatile CountDownLatch network;

	@Implementation
	protected static boolean startDownload(int token, String path, String localPath, double first, double last,
			final Object listener) {
		// The latch is read once, so this download uses the same gate even if a test resets
		// network while it runs.
		final CountDownLatch gate = network;
		// With no latch the caller's listener is passed straight through; otherwise a wrapper's
		// NotifyDownInfo waits on the latch for each chunk, then calls the listener's method found
		// by CloudDisk.notifyMethod.
		Object slow = gate == null ? listener : new Object() {
			// Nothing calls this method by name in the code, hence the suppressed warning.
			@SuppressWarnings("unused")
			void NotifyDownInfo(int nLen) throws Exception {
				gate.await();
				CloudDisk.notifyMethod(listener).invoke(listener, nLen);
			}
		};
		return CloudDisk.startDownload(token, path, localPath, first, last, slow);
	}

	@Implementation
	protected static boolean stopDownload(int token, String path) {
		return CloudDisk.stopDownload(token, path);
	}

	@Implementation
	protected static boolean remove(int token, String params) {
		return CloudDisk.remove(token, params);
	}

	@Implementation
	protected static String shareFile(int token, String params) {
		return CloudDisk.shareFile(token, params);
	}

	@Implementation
	protected static boolean getThumbnail(int token, String localPath, String params, int memSize) {
		return CloudDisk.getThumbnail(token, localPath, params, memSize);
	}
}
