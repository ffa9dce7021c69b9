// Stand-in for the native cloud-disk library behind CloudClient: a folder on this machine plays the cloud account.
package com.mm.android.stubs.cloud;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Accounts live under the folder named by the system property "clouddisk.root" (default
 * java.io.tmpdir/clouddisk) as {@code <type>/<account>/}; the account's password is the content of
 * its file ".password". Cloud paths ("/dev/chn/...") are relative to the account folder. Each
 * method matches one native method of CloudClient; tokens are handed out by CreateCloudClient.
 */
public class CloudDisk {

	private static class Client {
		String account;
		String password;
		File home;
	}

	private static final Map<Integer, Client> sClients = new HashMap<Integer, Client>();

	private static final Set<String> sStopped = new HashSet<String>();

	private static int sNextToken = 1;

	public static File root() {
		return new File(System.getProperty("clouddisk.root",
				new File(System.getProperty("java.io.tmpdir"), "clouddisk").getPath()));
	}

	public static synchronized int CreateCloudClient(String account, String password) {
		Client c = new Client();
		c.account = account;
		c.password = password;
		sClients.put(sNextToken, c);
		return sNextToken++;
	}

	/** 1 when the account folder of this type exists and its password matches. */
	public static synchronized int ClientLogin(int token, String type) {
		Client c = sClients.get(token);
		if (c == null) {
			return 0;
		}
		File home = new File(new File(root(), type), c.account);
		try {
			if (home.isDirectory() && c.password.equals(read(new File(home, ".password")).trim())) {
				c.home = home;
				return 1;
			}
		} catch (IOException e) {
			// no password file: no account
		}
		return 0;
	}

	public static synchronized int IsTokenValid(int token) {
		Client c = sClients.get(token);
		return c != null && c.home != null ? 1 : 0;
	}

	public static synchronized int ClientLogout(int token) {
		Client c = sClients.get(token);
		if (c != null) {
			c.home = null;
		}
		return 0;
	}

	public static synchronized int ReleaseCloudClient(int token) {
		sClients.remove(token);
		return 0;
	}

	/** The account and the space its files take, or "" when not logged in. */
	public static synchronized String GetInfo(int token) {
		Client c = sClients.get(token);
		if (c == null || c.home == null) {
			return "";
		}
		return "{\"Account\":" + quote(c.account) + ",\"Used\":" + size(c.home) + "}";
	}

	/** {"list":[{"CreateTime","ID","IsDir","Length","Path"}...]} of a folder, or null. */
	public static String list(int token, byte[] path, int length) throws IOException {
		String cloudPath = new String(path, 0, length, "UTF-8");
		File dir = file(token, cloudPath);
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return null;
		}
		java.util.Arrays.sort(files);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		StringBuilder buf = new StringBuilder("{\"list\":[");
		String prefix = cloudPath.endsWith("/") ? cloudPath : cloudPath + "/";
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (buf.charAt(buf.length() - 1) == '}') {
				buf.append(',');
			}
			String p = prefix + f.getName();
			buf.append("{\"CreateTime\":").append(quote(format.format(new Date(f.lastModified()))))
					.append(",\"ID\":").append(quote(Integer.toHexString(p.hashCode())))
					.append(",\"IsDir\":").append(f.isDirectory()).append(",\"Length\":").append(f.length())
					.append(",\"Path\":").append(quote(p)).append('}');
		}
		return buf.append("]}").toString();
	}

	/**
	 * Copies the cloud file to localPath, from byte first up to byte last (0, 0 = the whole file,
	 * written anew), appending to what is there, and reports each chunk to the listener's
	 * NotifyDownInfo(int). Blocks until done; false on failure or when stopDownload was called.
	 */
	public static boolean startDownload(int token, String localPath, String cloudPath, double first,
			double last, Object listener) {
		File src = file(token, cloudPath);
		if (src == null || !src.isFile()) {
			return false;
		}
		synchronized (sStopped) {
			sStopped.remove(cloudPath);
		}
		long from = (long) first;
		long to = last > 0 ? (long) last : src.length();
		try {
			Method notify = notifyMethod(listener);
			File dst = new File(localPath);
			if (dst.getParentFile() != null) {
				dst.getParentFile().mkdirs();
			}
			RandomAccessFile in = new RandomAccessFile(src, "r");
			FileOutputStream out = new FileOutputStream(dst, from > 0);
			try {
				in.seek(from);
				byte[] buf = new byte[64 * 1024];
				while (from < to) {
					synchronized (sStopped) {
						if (sStopped.remove(cloudPath)) {
							return false;
						}
					}
					int n = in.read(buf, 0, (int) Math.min(buf.length, to - from));
					if (n <= 0) {
						return false;
					}
					out.write(buf, 0, n);
					from += n;
					if (notify != null) {
						notify.invoke(listener, n);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The listener's NotifyDownInfo(int), wherever in its classes it is declared; null when none. */
	static Method notifyMethod(Object listener) {
		for (Class<?> k = listener == null ? null : listener.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Method notify = k.getDeclaredMethod("NotifyDownInfo", int.class);
				notify.setAccessible(true);
				return notify;
			} catch (NoSuchMethodException e) {
				// declared higher up
			}
		}
		return null;
	}

	public static boolean stopDownload(int token, String cloudPath) {
		synchronized (sStopped) {
			sStopped.add(cloudPath);
		}
		return true;
	}

	/** Removes the file or folder at the given cloud path. */
	public static boolean remove(int token, String cloudPath) {
		File f = file(token, cloudPath);
		return f != null && f.exists() && delete(f);
	}

	/** {"Url":...}: a link to the file named by the request's "Path", or null. */
	public static String shareFile(int token, String json) {
		File f = file(token, field(json, "Path"));
		return f == null || !f.isFile() ? null : "{\"Url\":" + quote(f.toURI().toString()) + "}";
	}

	/** Writes a JPEG of the request's "Path" scaled to fit "Width" x "Height" to localPath. */
	public static boolean getThumbnail(int token, String localPath, String json, int memSize) {
		File f = file(token, field(json, "Path"));
		try {
			BufferedImage img = f == null ? null : ImageIO.read(f);
			if (img == null) {
				return false;
			}
			double scale = Math.min(1.0, Math.min(Double.parseDouble(field(json, "Width")) / img.getWidth(),
					Double.parseDouble(field(json, "Height")) / img.getHeight()));
			int w = Math.max(1, (int) (img.getWidth() * scale));
			int h = Math.max(1, (int) (img.getHeight() * scale));
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			thumb.getGraphics().drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
			return ImageIO.write(thumb, "jpg", new File(localPath));
		} catch (Exception e) {
			return false;
		}
	}

	/** The file at a cloud path of a logged-in token; null when not logged in or outside the account. */
	private static synchronized File file(int token, String cloudPath) {
		Client c = sClients.get(token);
		if (c == null || c.home == null || cloudPath == null || cloudPath.contains("..")) {
			return null;
		}
		return new File(c.home, cloudPath);
	}

	private static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return f.delete();
	}

	private static long size(File f) {
		long n = f.length();
		File[] children = f.listFiles();
		if (children != null) {
			n = 0;
			for (File child : children) {
				n += size(child);
			}
		}
		return n;
	}

	private static String read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			byte[] b = new byte[(int) f.length()];
			int n = in.read(b);
			return new String(b, 0, Math.max(n, 0), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json == null ? "" : json);
		return m.find() ? m.group(1).replace("\\/", "/") : null;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
