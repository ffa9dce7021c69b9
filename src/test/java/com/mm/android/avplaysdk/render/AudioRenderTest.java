package com.mm.android.avplaysdk.render;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRenderTest {
	/** A sample rate that no track can play is refused, not thrown. */
	@Test
	public void anUnplayableRateIsRefused() {
		assertFalse(new AudioRender().playSound(1, 16, 1));
	}
}
