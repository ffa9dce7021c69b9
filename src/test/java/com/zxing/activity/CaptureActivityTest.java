/*
 * Draws a 300 by 300 QR code, saves it as a PNG and names the file in the
 * CaptureActivity.IMAGE_SETTING system property before starting the activity. When the image holds
 * a code, the activity finishes with RESULT_OK and the code text under the extra result. With a
 * blank image it finishes with RESULT_CANCELED. Native graphics mode makes Robolectric really
 * decode the bitmaps.
 */
package com.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// Clears the property so the image path does not carry over into later tests in the same
		// JVM.
		System.clearProperty(CaptureActivity.IMAGE_SETTING);
	}

	@Test
	public void returnsTheCodeOfTheQrImage() throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode("3A02F5BPAZ00123", BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// Set modules are drawn black and all others white, one pixel per matrix cell.
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		File file = tmp.newFile("frame.png");
		ImageIO.write(image, "png", file);
		System.setProperty(CaptureActivity.IMAGE_SETTING, file.getPath());

		Activity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("3A02F5BPAZ00123", shadowOf(activity).getResultIntent().getExtras().getString("result"));
	}

	@Test
	public void cancelsWithoutACode() throws Exception {
		// A new image is all black, so the scan finds no code.
		BufferedImage blank = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		File file = tmp.newFile("blank.png");
		ImageIO.write(blank, "png", file);
		System.setProperty(CaptureActivity.IMAGE_SETTING, file.getPath());

		Activity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
