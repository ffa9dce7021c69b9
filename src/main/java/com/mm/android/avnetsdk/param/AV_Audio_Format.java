/*
 * Holds an audio format as encoding code, sample rate and bit depth, with constants for known
 * values; equals compares all three fields and toString prints them.
 */
package com.mm.android.avnetsdk.param;

import java.util.Locale;

public class AV_Audio_Format {
	public static final int AT_ENCODE_FORMAT_PCM = 1; // pcm
	public static final int AT_ENCODE_FORMAT_G711A = 2; // g711a
	public static final int AT_ENCODE_FORMAT_G711U = 3; // g711u

	public static final int AT_BITRATE_8000 = 8000; // 8000
	public static final int AT_BITRATE_16000 = 16000; // 16000
	public static final int AT_BITRATE_48000 = 48000; // 48000
	public static final int AT_BITRATE_8192 = 8192;

	public static final int AT_DEPTH_16 = 16; // 16
	public static final int AT_DEPTH_8 = 8; // 8

	public int nEncodeType;
	public int nSamplesPerSecond; /* sample rate */
	public int nBitsPerSample; /* bits per sample */
	
	public AV_Audio_Format() {
		super();
	}
	
	public AV_Audio_Format(int encodeType, int sampleRate, int depth) {
		super();
		this.nEncodeType = encodeType;
		this.nSamplesPerSecond = sampleRate;
		this.nBitsPerSample = depth;
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections keep identity comparison;
	 * a null argument throws NullPointerException.
	 */
	public boolean equals(AV_Audio_Format audioFormat) {
		return audioFormat.nEncodeType == nEncodeType
				&& audioFormat.nSamplesPerSecond == nSamplesPerSecond
				&& audioFormat.nBitsPerSample == nBitsPerSample;
	}

	@Override
	public String toString() {
		// The "bitrate" label prints nSamplesPerSecond.
		return String.format(Locale.US,"type:%d, bitrate:%d, bit:%d",nEncodeType,nSamplesPerSecond,nBitsPerSample );
	}
}
