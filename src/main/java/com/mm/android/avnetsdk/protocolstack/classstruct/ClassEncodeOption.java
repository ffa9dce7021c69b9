/*
 * Has no logic: every setting appears twice, once unprefixed and once with the main prefix, in the
 * same order, so a change to one group needs the matching change in the other.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

/** Binary encode config of one channel (main stream fields prefixed "main"), for old protocols. */
public class ClassEncodeOption {
	public byte AVEnable;
	public byte AudioCompression;
	public byte AudioEnable;
	public byte BitRateControl;
	public byte EncodeMode;
	public byte Frames;
	public byte ImageSize;
	public byte ImgQlty;
	public byte Profile;
	public byte VideoEnable;
	/**
	 * These two are ints; every other setting is a single byte.
	 */
	public int IFrameInterval;
	public int usBitRate;
	public byte mainAVEnable;
	public byte mainAudioCompression;
	public byte mainAudioEnable;
	public byte mainBitRateControl;
	public byte mainEncodeMode;
	public byte mainFrames;
	public byte mainImageSize;
	public byte mainImgQlty;
	public byte mainProfile;
	public byte mainVideoEnable;
	public int mainIFrameInterval;
	public int mainusBitRate;
}
