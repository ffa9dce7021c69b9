/*
 * Decodes a drawable resource only to read its width or height in pixels, recycles the bitmap
 * right after, and returns 0 when decoding yields null.
 */
package com.mm.android.ui.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utility {

	public static int getBtimapWidth(int bmpId, Resources res) {
		Bitmap bmp = BitmapFactory.decodeResource(res, bmpId);
		int w;
		if (bmp != null) {
			w = bmp.getWidth();
			bmp.recycle();
		}else{
			w = 0;
		}

		return w;
	}

	public static int getBtimapHeight(int bmpId, Resources res) {
		Bitmap bmp = BitmapFactory.decodeResource(res, bmpId);
		int h;
		if (bmp != null) {
			h = bmp.getHeight();
			bmp.recycle();
		}else{
			h = 0;
		}
		return h;
	}
}
