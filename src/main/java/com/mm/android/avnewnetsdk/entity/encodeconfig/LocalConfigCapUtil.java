/*
 * Turns device capability bit masks into lists of resolution and codec names, maps a frame width
 * and height to a resolution index plus a video standard, and estimates the lowest and highest bit
 * rate for a video format. RSNAME and ECNAME are indexed by bit position, so bit i of a mask
 * selects the i-th name. The bit-rate estimate scales per-frame size limits by pixel count
 * relative to 352*288 and rounds the result with Round_x and log2i. All members are static and the
 * class keeps no state beyond its constant tables.
 */
package com.mm.android.avnewnetsdk.entity.encodeconfig;

import com.company.NetSDK.CFG_VIDEO_FORMAT;

import java.util.ArrayList;
import java.util.List;

public class LocalConfigCapUtil {

	/**
	 * Position i is the name for bit i of a resolution mask; the order matches the table in
	 * ResolutionTransform, so an index means the same size in both classes.
	 */
	private static final String[] RSNAME = {
		"D1","HD1","2CIF","CIF","QCIF","VGA","QVGA","SVCD","QQVGA","SVGA","XVGA",
		"WXGA","SXGA","WSXGA","UXGA","WUXGA","LFT","720P","1080P","1_3M","2M","5M",
		"3M","5_0M","1_2M","1408*1024", "8M", "5_1M(2560*1920)","960H","960*720"};

	/**
	 * Position j is the codec name for bit j of an encode mask; index 7 is the one
	 * getEncodeModeStr expands by H.264 profile.
	 */
	private static final String[] ECNAME = {
		"MPEG4","MS-MPEG4","MPEG2","MPEG1","H.263","MJPG","FCC-MPEG4","H.264"};

	/**
	 * Added to the GOP length in both bit-rate formulas, so a GOP of 50 counts as 52 frame units.
	 */
	private static final int IFRAME_PFRAME_QUOTIENT = 3;

	private static final int MAX_CIF_PFRAME_SIZE = 40;
	private static final int MIN_CIF_PFRAME_SIZE = 7;


	/**
	 * 处理分辨率能力集
	 * @param dwImageSizeMask 传入分辨率能力集
	 * @return 返回对应分辨率列表
	 */
	public static List<String> getResolutionType(int dwImageSizeMask){
		// Bits are read from low to high, so the list keeps RSNAME order; bits at positions 30 and
		// 31 are never checked. Example: mask 9 (binary 1001) gives ["D1", "CIF"], and mask 0
		// gives an empty list.
		List<String> resolutionType = new ArrayList<String>();
		for (int i = 0; i < RSNAME.length; i++) {
			if (((1<<i) & dwImageSizeMask) != 0) {
				resolutionType.add(RSNAME[i]);
			}
		}
		return resolutionType;
	}

	/**
	 *  计算分辨格式ID
	 * @param nWidth 帧宽度
	 * @param nHeight 帧高度
	 * @return
	 */
	public static int resolutionInttoSize(int nWidth, int nHeight, VideoStandar videoStandard) {
		// The caller's standard is the default; it is kept when the size is not one of the five
		// standard-specific sizes below.
		int nResolution = 0;
		int standar = videoStandard.videoStandar;

		// The five sizes whose height differs between PAL and NTSC fix both the index and the
		// standard, e.g. 704x480 gives index 0 with NTSC and 704x576 gives index 0 with PAL.
		if (nWidth==704&&nHeight==576) {
			nResolution = 0;
			standar = VideoStandar.PAL;
		}else if (nWidth==352&&nHeight==576) {
			nResolution = 1;
			standar = VideoStandar.PAL;
		}else if (nWidth==704&&nHeight==288) {
			nResolution = 2;
			standar = VideoStandar.PAL;
		}else if (nWidth==352&&nHeight==288) {
			nResolution = 3;
			standar = VideoStandar.PAL;
		}else if (nWidth==176&&nHeight==144) {
			nResolution = 4;
			standar = VideoStandar.PAL;
		}else if (nWidth==704&&nHeight==480) {
			nResolution = 0;
			standar = VideoStandar.NTSC;
		}else if (nWidth==352&&nHeight==480) {
			nResolution = 1;
			standar = VideoStandar.NTSC;
		}else if (nWidth==704&&nHeight==240) {
			nResolution = 2;
			standar = VideoStandar.NTSC;
		}else if (nWidth==352&&nHeight==240) {
			nResolution = 3;
			standar = VideoStandar.NTSC;
		}else if (nWidth==176&&nHeight==120) {
			nResolution = 4;
			standar = VideoStandar.NTSC;
		}

		// Sizes shared by both standards are matched here; the two ladders differ only at index
		// 28, which is 960x576 for PAL and 960x480 for any other standard. A size matched by
		// neither ladder returns 0.
		if (standar == VideoStandar.PAL) {
			if (nWidth==640&&nHeight==480) {
				nResolution = 5;
			}else if (nWidth==320&&nHeight==240) {
				nResolution = 6;
			}else if (nWidth==480&&nHeight==480) {
				nResolution = 7;
			}else if (nWidth==160&&nHeight==128) {
				nResolution = 8;
			}else if (nWidth==800&&nHeight==592) {
				nResolution = 9;
			}else if (nWidth==1024&&nHeight==768) {
				nResolution = 10;
			}else if (nWidth==1280&&nHeight==800) {
				nResolution = 11;
			}else if (nWidth==1280&&nHeight==1024) {
				nResolution = 12;
			}else if (nWidth==1600&&nHeight==1024) {
				nResolution = 13;
			}else if (nWidth==1600&&nHeight==1200) {
				nResolution = 14;
			}else if (nWidth==1920&&nHeight==1200) {
				nResolution = 15;
			}else if (nWidth==240&&nHeight==192) {
				nResolution = 16;
			}else if (nWidth==1280&&nHeight==720) {
				nResolution = 17;
			}else if (nWidth==1920&&nHeight==1080) {
				nResolution = 18;
			}else if (nWidth==1280&&nHeight==960) {
				nResolution = 19;
			}else if (nWidth==1872&&nHeight==1408) {
				nResolution = 20;
			}else if (nWidth==3744&&nHeight==1408) {
				nResolution = 21;
			}else if (nWidth==2048&&nHeight==1536) {
				nResolution = 22;
			}else if (nWidth==2432&&nHeight==2050) {
				nResolution = 23;
			}else if (nWidth==1216&&nHeight==1024) {
				nResolution = 24;
			}else if (nWidth==1408&&nHeight==1024) {
				nResolution = 25;
			}else if (nWidth==3296&&nHeight==2472) {
				nResolution = 26;
			}else if (nWidth==2560&&nHeight==1920) {
				nResolution = 27;
			}else if (nWidth==960&&nHeight==576) {
				nResolution = 28;
			}else if (nWidth==960&&nHeight==720) {
				nResolution = 29;
			}else if (nWidth==640&&nHeight==360) {
				nResolution = 30;
			}else if (nWidth==320&&nHeight==180) {
				nResolution = 31;
			}else if (nWidth==160&&nHeight==90) {
				nResolution = 32;
			}
		}
		else {
			if (nWidth==640&&nHeight==480) {
				nResolution = 5;
			}else if (nWidth==320&&nHeight==240) {
				nResolution = 6;
			}else if (nWidth==480&&nHeight==480) {
				nResolution = 7;
			}else if (nWidth==160&&nHeight==128) {
				nResolution = 8;
			}else if (nWidth==800&&nHeight==592) {
				nResolution = 9;
			}else if (nWidth==1024&&nHeight==768) {
				nResolution = 10;
			}else if (nWidth==1280&&nHeight==800) {
				nResolution = 11;
			}else if (nWidth==1280&&nHeight==1024) {
				nResolution = 12;
			}else if (nWidth==1600&&nHeight==1024) {
				nResolution = 13;
			}else if (nWidth==1600&&nHeight==1200) {
				nResolution = 14;
			}else if (nWidth==1920&&nHeight==1200) {
				nResolution = 15;
			}else if (nWidth==240&&nHeight==192) {
				nResolution = 16;
			}else if (nWidth==1280&&nHeight==720) {
				nResolution = 17;
			}else if (nWidth==1920&&nHeight==1080) {
				nResolution = 18;
			}else if (nWidth==1280&&nHeight==960) {
				nResolution = 19;
			}else if (nWidth==1872&&nHeight==1408) {
				nResolution = 20;
			}else if (nWidth==3744&&nHeight==1408) {
				nResolution = 21;
			}else if (nWidth==2048&&nHeight==1536) {
				nResolution = 22;
			}else if (nWidth==2432&&nHeight==2050) {
				nResolution = 23;
			}else if (nWidth==1216&&nHeight==1024) {
				nResolution = 24;
			}else if (nWidth==1408&&nHeight==1024) {
				nResolution = 25;
			}else if (nWidth==3296&&nHeight==2472) {
				nResolution = 26;
			}else if (nWidth==2560&&nHeight==1920) {
				nResolution = 27;
			}else if (nWidth==960&&nHeight==480) {
				nResolution = 28;
			}else if (nWidth==960&&nHeight==720) {
				nResolution = 29;
			}else if (nWidth==640&&nHeight==360) {
				nResolution = 30;
			}else if (nWidth==320&&nHeight==180) {
				nResolution = 31;
			}else if (nWidth==160&&nHeight==90) {
				nResolution = 32;
			}
		}
		// The standard is written back into the caller's object as a second result, so the passed
		// VideoStandar is changed even when only the index is wanted.
		videoStandard.videoStandar = standar;
		return nResolution;
	}

	/**
	 * 处理编码格式能力集
	 * @param encodeModeMask 编码格式能力集
	 * @return 对应编码格式列表
	 */
	public static List<String> getBaseEncode(int encodeModeMask){
		List<String> baseEncode = new ArrayList<String>();
		int len = ECNAME.length;
		for (int j = 0; j < len; j++) {
			// Same bit-to-name scan as getResolutionType, limited to the eight codec names; higher
			// bits are ignored.
			if (((1<<j) & encodeModeMask) != 0) {
				baseEncode.add(ECNAME[j]);
			}
		}
		return baseEncode;
	}

	/**
	 * 获取编码格式名称, H.264 时按 profile 区分
	 * @param encodeMode 编码格式下标
	 * @param profile H.264 profile
	 * @return 编码格式名称
	 */
	public static String getEncodeModeStr(int encodeMode, String profile){
		// An encodeMode outside 0 to 7 throws ArrayIndexOutOfBoundsException here, before the
		// H.264 check.
		String mode = ECNAME[encodeMode];
		if (encodeMode == 7) {
			mode = getEncodeModeEx(profile);
		}
		return mode;
	}

	private static String getEncodeModeEx(String profile){
		String mode = null;
		// Null and "Main" both give plain "H.264"; any other profile string yields null.
		if (profile == null) {
			mode = "H.264";
		}else if (profile.equals("Baseline")) {
			mode = "H.264B";
		}else if (profile.equals("Main")) {
			mode = "H.264";
		}else if (profile.equals("Extended")) {
			mode = "H.264E";
		}else if (profile.equals("High")) {
			mode = "H.264H";
		}
		return mode;
	}

	/**
	 * 计算码流最大最小值
	 * @param m_stVideoChn 视频配置
	 * @return 返回最小码流与最大码流的数组
	 */
	public static int[] getImageBitRate(CFG_VIDEO_FORMAT m_stVideoChn){
		int Iframes = m_stVideoChn.nIFrameInterval;
		int frames = (int)m_stVideoChn.nFrameRate;
		int videoWidth = m_stVideoChn.nWidth;
		int videoHeight = m_stVideoChn.nHeight;
		int encodeMode = m_stVideoChn.emCompression;
		int profile = m_stVideoChn.emProfile;

		// These three steps run in order and each sees the last result: any interval below 150,
		// including one raised from below 1, is replaced by twice the frame rate, and a result
		// above 149 becomes 50. Example: 25 fps gives a GOP of 50.
		if (Iframes<1)
		{
			Iframes = 1;
		}

		if (Iframes < 150)
		{
			Iframes = 2*frames;
		}

		if (Iframes > 149)
		{
			Iframes = 50;
		}

		int GOP = 0;
		int FPS = 1;
		int[] minMax = new int[2];

		GOP = Iframes;
		FPS = frames;
		int llUP = 0;
		int llDown = 0;
		double llMax = 0;
		double llMin = 0;

		//计算最小码流
		{
			// Lowest rate: (GOP + 2) * FPS * 7 per 352x288 frame, tripled for compression value 5
			// and scaled by 5/7 for compression 7 with profile 4.
			llUP = (GOP+IFRAME_PFRAME_QUOTIENT-1)*FPS*MIN_CIF_PFRAME_SIZE;
			if (encodeMode == 5)
			{
				llUP = (GOP+IFRAME_PFRAME_QUOTIENT-1)*FPS*MIN_CIF_PFRAME_SIZE*3;
			}
			else if (encodeMode == 7){
				if (profile == 4) {
					llUP = llUP*5/7;
				}
			}
			llDown = GOP;
			// 101376 is 352*288, so the rate scales with pixel count relative to that size.
			// Example: 352x288, 25 fps, GOP 50 gives 52*25*7/50 = 182.
			llMin = 1.0*videoWidth*videoHeight*llUP/llDown/101376.0;

			minMax[0] = (int)(llMin);
			// Values of 4 and up are rounded to a quarter of their top power of two. Example: 182
			// has top bit 128, scale 32, and rounds to 192.
			if (llMin>=4)
			{
				minMax[0] = Round_x((int)(llMin), (1<<log2i((int)llMin))/4);
			}
		}

		//计算最大码流
		{
			// Highest rate uses 40 per frame with no codec adjustment. For the same 352x288, 25
			// fps, GOP 50 case: 52*25*40/50 = 1040, rounded with scale 256 to 1024.
			llUP = (GOP+IFRAME_PFRAME_QUOTIENT-1)*FPS*MAX_CIF_PFRAME_SIZE;
			llDown = GOP;
			llMax = 1.0*videoWidth*videoHeight*llUP/llDown/101376.0;
			minMax[1] = (int)(llMax);
			if (llMax>=4)
			{
				minMax[1] = Round_x((int)(llMax), (1<<log2i((int)llMax))/4);
			}

		}

		// Element 0 is the lowest rate and element 1 the highest.
		return minMax;
	}

	private static int GetFramePerSec(int wFramePerSec,int nProtocolVersion,int videoStandard)
	{
		int dwRet = 1;
		if (nProtocolVersion >= 5)
		{	
			dwRet = wFramePerSec;
		}
		else
		{
			if (videoStandard == VideoStandar.PAL)
			{
				switch(wFramePerSec)
				{
				case 0:
				case 1:
				case 2:
					dwRet = wFramePerSec + 1;
					break;
				case 3:
					dwRet = 6;
					break;
				case 4:
					dwRet = 12;
					break;					
				case 5:
					dwRet = 25;
					break;
				default:
					break;
				}
			}
			else if (VideoStandar.NTSC == videoStandard)
			{
				switch(wFramePerSec)
				{
				case 0:
				case 1:
					dwRet = wFramePerSec + 1;
					break;
				case 2:
					dwRet = 4;
					break;
				case 3:
					dwRet = 7;
					break;						
				case 4:
					dwRet = 15;
					break;
				case 5:
					dwRet = 20;
					break;
				case 6:
					dwRet = 30;
					break;
				default:
					break;
				}
			}
		}


		return dwRet;
	}

	/**
	 * Rounds wValue to the nearest multiple of wScale, with halves going up. Example: 1000 with
	 * scale 128 has remainder 104, which is at least 64, so it becomes 1024. A zero scale would
	 * divide by zero; the callers only pass 1 or more.
	 */
	private static int Round_x(int wValue, int wScale) {
		int wRetValue = 0;
		int wLoss = 0;

		wLoss = (wValue%wScale);
		if (wLoss<(wScale/2))
		{
			wRetValue = wValue - wLoss;
		}
		else
		{
			wRetValue = wValue + wScale - wLoss;
		}

		return wRetValue;
	}
	
	/**
     * 一个整形数下最高位1所在的位数
     * 
     * @param x
     * @return
     */
    private static int log2i(int x)
    {
        // Binary search on the top set bit: each step shifts the value left when the upper part is
        // empty and lowers r by that width. Example: 182 returns 7, and 0 or 1 returns 0.
        int r = 31;

        if ((x & 0xFFFF0000) == 0)
        {
            r -= 16;
            x <<= 16;
        }
        if ((x & 0xFF000000) == 0)
        {
            r -= 8;
            x <<= 8;
        }
        if ((x & 0xF0000000) == 0)
        {
            r -= 4;
            x <<= 4;
        }
        if ((x & 0xC0000000) == 0)
        {
            r -= 2;
            x <<= 2;
        }
        if ((x & 0x80000000) == 0)
        {
            r -= 1;
            x <<= 1;
        }
        return r;
    }
}
