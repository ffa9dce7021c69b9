/*
 * Holds one stream's encode limits as filled by EncodeManger.getCapOption.
 */
package com.mm.android.net;

import java.util.List;

/**
 * 简单的设备接口能力信息
 *
 */
public class SimpleEncodeAbility
{
	public List<String> resolutions;
	public List<String> freamRate;
	public int minBitRate;
	public int maxBitRate;
}
