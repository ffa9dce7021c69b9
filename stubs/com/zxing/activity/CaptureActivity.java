// Stand-in for the barcode scanner activity: the camera frame is an image file named by a setting, decoded with zxing.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans the image whose path is the system property "capture.image" (the camera stand-in). A
 * decoded code finishes with RESULT_OK and the text in the extra "result"; no image or no code
 * finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

	public static final String IMAGE_SETTING = "capture.image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = System.getProperty(IMAGE_SETTING);
		Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
		Result result = frame == null ? null : decode(frame);
		if (result != null) {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", result.getText());
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static Result decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			return null;
		}
	}
}
