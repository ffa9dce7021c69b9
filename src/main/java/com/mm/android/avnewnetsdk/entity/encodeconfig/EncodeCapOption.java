/*
 * Mutable holder for one stream's encode capabilities: codec, resolution and H.264 profile names
 * plus bit-rate and frame-rate limits.
 */
package com.mm.android.avnewnetsdk.entity.encodeconfig;

import java.util.ArrayList;
import java.util.List;

public class EncodeCapOption {
	public List<String> VideoCompressionTypes = new ArrayList<String>();
	public List<String> VideoResolutionTypes = new ArrayList<String>();
	public List<String> H264Profile = new ArrayList<String>();
	public int BitRateMax;
	public int BitRateMin;
	public int FPSMax;
}
