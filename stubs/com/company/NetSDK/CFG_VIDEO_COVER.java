// Stands in for the vendor network SDK's privacy-mask struct.
package com.company.NetSDK;

/**
 * Holds 16 block slots, all allocated.
 */
public class CFG_VIDEO_COVER {
    public int nTotalBlocks;
    public int nCurBlocks;
    public CFG_COVER_INFO[] stuCoverBlock = new CFG_COVER_INFO[16];

    public CFG_VIDEO_COVER() {
        for (int i = 0; i < stuCoverBlock.length; i++) {
            stuCoverBlock[i] = new CFG_COVER_INFO();
        }
    }
}
