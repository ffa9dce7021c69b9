/*
 * Holds one fixed table of named resolutions, each with a PAL and an NTSC size, and looks it up by
 * name, by index or by width and height. The table order matches RSNAME in LocalConfigCapUtil, so
 * an index from a capability bit or from resolutionInttoSize selects the same entry here. Lookups
 * by standard read the PAL or NTSC column, and anything not found falls back to 0 or to the first
 * entry.
 */
package com.mm.android.avnewnetsdk.entity.encodeconfig;

public class ResolutionTransform {
	
	/**
	 * Index i is both the table position and the mask bit; only entries 0-4 and 28 differ between
	 * the PAL and NTSC columns.
	 */
	private static DHResolution[] allDHResolution = {
		new DHResolution("D1",new Resolution(704,576),new Resolution(704,480)),
		new DHResolution("HD1",new Resolution(352,576),new Resolution(352,480)),
		new DHResolution("2CIF",new Resolution(704,288),new Resolution(704,240)),
		new DHResolution("CIF",new Resolution(352,288),new Resolution(352,240)),
		new DHResolution("QCIF",new Resolution(176,144),new Resolution(176,120)),
		new DHResolution("VGA",new Resolution(640,480),new Resolution(640,480)),
		new DHResolution("QVGA",new Resolution(320,240),new Resolution(320,240)),
		new DHResolution("SVCD",new Resolution(480,480),new Resolution(480,480)),
		new DHResolution("QQVGA",new Resolution(160,128),new Resolution(160,128)),
		new DHResolution("SVGA",new Resolution(800,592),new Resolution(800,592)),
		new DHResolution("XVGA",new Resolution(1024,768),new Resolution(1024,768)),
		new DHResolution("WXGA",new Resolution(1280,800),new Resolution(1280,800)),
		new DHResolution("SXGA",new Resolution(1280,1024),new Resolution(1280,1024)),
		new DHResolution("WSXGA",new Resolution(1600,1024),new Resolution(1600,1024)),
		new DHResolution("UXGA",new Resolution(1600,1200),new Resolution(1600,1200)),
		new DHResolution("WUXGA",new Resolution(1920,1200),new Resolution(1920,1200)),
		new DHResolution("LFT",new Resolution(240,192),new Resolution(240,192)),
		new DHResolution("720P",new Resolution(1280,720),new Resolution(1280,720)),
		new DHResolution("1080P",new Resolution(1920,1080),new Resolution(1920,1080)),
		new DHResolution("1_3M",new Resolution(1280,960),new Resolution(1280,960)),
		new DHResolution("2M",new Resolution(1872,1408),new Resolution(1872,1408)),
		new DHResolution("5M",new Resolution(3744,1408),new Resolution(3744,1408)),
		new DHResolution("3M",new Resolution(2048,1536),new Resolution(2048,1536)),
		new DHResolution("5_0M",new Resolution(2432,2050),new Resolution(2432,2050)),
		new DHResolution("1_2M",new Resolution(1216,1024),new Resolution(1216,1024)),
		new DHResolution("1408*1024",new Resolution(1408,1024),new Resolution(1408,1024)),
		new DHResolution("8M",new Resolution(3296,2472),new Resolution(3296,2472)),
		new DHResolution("5_1M(2560*1920)",new Resolution(2560,1920),new Resolution(2560,1920)),
		new DHResolution("960H",new Resolution(960,576),new Resolution(960,480)),
		new DHResolution("960*720",new Resolution(960,720),new Resolution(960,720)),
	};
	
	/**
	 * A linear search by exact name; an unknown name returns 0, and a null name throws on equals.
	 */
	public static int GetFenbianLv(String resName,int m_nVideoStandard){
		for (int i = 0; i < allDHResolution.length; i++) {
			if (resName.equals(allDHResolution[i].getName())) {
				return GetFenbianLv(i, m_nVideoStandard);
			}
		}
		return 0;
	}
	
	/**
	 * The index must be 0 to 29 or the array access throws; any standard other than PAL or NTSC
	 * returns 0.
	 */
	public static int GetFenbianLv(int wImageSize,int m_nVideoStandard){
		if (m_nVideoStandard == VideoStandar.PAL) {
			return allDHResolution[wImageSize].getResolutionPAL().getSize();
		} else if (m_nVideoStandard == VideoStandar.NTSC) {
			return allDHResolution[wImageSize].getResolutionNTSC().getSize();
		}
		return 0;
	}
	
	/**
	 * An unknown name, or a standard other than PAL or NTSC, leaves the result as {0, 0}; element
	 * 0 is width and element 1 height.
	 */
	public static int[] GetWidthHeight(String resName,int videoStandard){
		int[] ret = new int[2];
		for (int i = 0; i < allDHResolution.length; i++) {
			if (resName.equals(allDHResolution[i].getName())){
				if (videoStandard == VideoStandar.PAL) 
				{
					ret[0] = allDHResolution[i].getResolutionPAL().getWidth();
					ret[1] = allDHResolution[i].getResolutionPAL().getHeight();
				}else if (videoStandard == VideoStandar.NTSC) 
				{
					ret[0] = allDHResolution[i].getResolutionNTSC().getWidth();
					ret[1] = allDHResolution[i].getResolutionNTSC().getHeight();
				}
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Same column choice as the name-based overload, but the index is used directly and must be in
	 * range.
	 */
	public static int[] GetWidthHeight(int wImageSize,int m_nVideoStandard){
		int[] ret = new int[2];
		if (m_nVideoStandard == VideoStandar.PAL) {
			ret[0] = allDHResolution[wImageSize].getResolutionPAL().getWidth();
			ret[1] = allDHResolution[wImageSize].getResolutionPAL().getHeight();
		} else if (m_nVideoStandard == VideoStandar.NTSC) {
			ret[0] = allDHResolution[wImageSize].getResolutionNTSC().getWidth();
			ret[1] = allDHResolution[wImageSize].getResolutionNTSC().getHeight();
		}
		return ret;
	}
	
	/**
	 * 根据宽度与高度,得到对应的分辨率在数组中的下标,用于代表此分辨率
	 * @param width
	 * @param height
	 * @return
	 */
	public static int getImageSize(int width,int height){
		// The first entry matching either column wins, so the result does not say which standard
		// matched; e.g. 960x480 gives 28.
		int i = 0;
		for (i = 0; i < allDHResolution.length; i++) {
			if (allDHResolution[i].getResolutionPAL().equals(width, height)) 
			{
				break;
			}else if (allDHResolution[i].getResolutionNTSC().equals(width, height)) 
			{
				break;
			}
		}
		// An unmatched size falls back to index 0, so it cannot be told apart from a real D1
		// match.
		if (i >= allDHResolution.length) {
			i = 0;
		}
		return i;
	}
	
	/**
	 * 根据宽度与高度,得到对应的分辨率的名字
	 * @param width
	 * @param height
	 * @return
	 */
	public static String getImageSizeStr(int width,int height){
		// Because unmatched sizes map to index 0, this returns "D1" for any size not in the table.
		int index = getImageSize(width, height);
		return allDHResolution[index].getName();
	}
}
