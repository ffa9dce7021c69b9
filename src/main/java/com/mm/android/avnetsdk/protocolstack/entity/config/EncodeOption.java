/*
 * Plain holder for one encoding option. It covers the channels it applies to, a region, and video
 * and audio enable flags, rates, sizes, compression and packing. It has no logic, and only
 * Channels starts non-null, as an empty list, so callers can add to it directly.
 */
package com.mm.android.avnetsdk.protocolstack.entity.config;

import java.util.ArrayList;
import java.util.List;

public class EncodeOption
{

    public List<Integer> Channels = new ArrayList();
    public Rect Region;
    public boolean VideoEnable;
    public String VideoBitRateControl;
    public int VideoBitRate;
    public int VideoFPS;
    public int VideoGOP;
    public int VideoSize;
    public int VideoWidth;
    public int VideoHeight;
    public int VideoQuality;
    public int VideoQualityRange;
    public String VideoProfile;
    public String VideoCompression;
    public String VideoCustomResolutionName;
    public boolean AudioEnable;
    public int AudioFrequency;
    public String AudioCompression;
    public int AudioDepth;
    public int AudioMode;
    public int AudioBitRate;
    public String VideoPack;
    public String AudioPack;
    public int AudioPacketPeriod;

}
