// Stand-in for the native .dav-to-MP4 converter: each recorded frame becomes an H.264 picture (the player's plain colour) in an MP4 written by jcodec.
package com.mm.android.convert;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.SynFrame;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ConvertInterface {
	private static final int ERR_WRITE = 1;
	private static final int ERR_FILE = 2;

	private volatile boolean m_bPause = false;

	/**
	 * Blocks until the file is converted to mp4Dir/baseName.mp4, has failed, or ConvertPause is
	 * called. The MP4 keeps the first frame's size and the recorded frame rate. A failed or paused
	 * conversion leaves no MP4.
	 */
	public void ConvertDavToMp4(ConvertListener listener, String strDavPath, String strMp4Dir, String strBaseName) {
		m_bPause = false;
		File mp4 = new File(strMp4Dir, strBaseName + ".mp4");
		RandomAccessFile dav;
		try {
			dav = new RandomAccessFile(strDavPath, "r");
		} catch (IOException e) {
			listener.notifyError(ERR_FILE);
			return;
		}
		SequenceEncoder encoder = null;
		Picture pic = null;
		int nError = 0;
		try {
			int nSize = (int) dav.length();
			while (!m_bPause) {
				SynFrame f;
				try {
					f = SynFrame.next(dav);
				} catch (IOException e) {
					nError = ERR_FILE;
					break;
				}
				if (f == null) {
					break;
				}
				try {
					if (encoder == null) {
						encoder = SequenceEncoder.createSequenceEncoder(mp4, f.m_nFps > 0 ? f.m_nFps : 25);
						pic = picture(f.m_nWidth, f.m_nHeight);
					}
					encoder.encodeNativeFrame(pic);
				} catch (IOException e) {
					nError = ERR_WRITE;
					break;
				}
				listener.notifyPosition(nSize, (int) dav.getFilePointer());
			}
			if (encoder == null && nError == 0 && !m_bPause) {
				// No frame in the file.
				nError = ERR_FILE;
			}
			if (encoder != null) {
				encoder.finish();
			}
		} catch (IOException e) {
			nError = ERR_WRITE;
		} finally {
			try {
				dav.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (nError != 0 || m_bPause) {
			mp4.delete();
		}
		if (nError != 0) {
			listener.notifyError(nError);
		}
	}

	/** Stops a conversion in progress at its next frame. */
	public void ConvertPause() {
		m_bPause = true;
	}

	/** A picture in the player's colour (jcodec stores each RGB sample less 128). */
	private static Picture picture(int nWidth, int nHeight) {
		Picture pic = Picture.create(nWidth, nHeight, ColorSpace.RGB);
		byte[] rgb = pic.getPlaneData(0);
		for (int i = 0; i + 2 < rgb.length; i += 3) {
			rgb[i] = (byte) (((AVPlaySDK.FILL_COLOR >> 16) & 0xff) - 128);
			rgb[i + 1] = (byte) (((AVPlaySDK.FILL_COLOR >> 8) & 0xff) - 128);
			rgb[i + 2] = (byte) ((AVPlaySDK.FILL_COLOR & 0xff) - 128);
		}
		return pic;
	}
}
